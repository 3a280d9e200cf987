/*
 * Hands a caller the groups mediator. If the "MyGroupsMediator" check succeeds, it reuses that
 * mediator and re-runs its h(). Otherwise it builds a new one from the note body. Either way it
 * returns the mediator through that same body.
 */
package com.tordenex.groups.command;

import android.app.Activity;

import com.tordenex.groups.mediator.MyGroupsMediatorContract;
import com.tordenex.groups.mediator.MyGroupsMediatorImpl;
import com.tordenex.main.ResultCallback;

import f.a.a.a.b.d_2;

/**
 * Command to create and fetch group mediator
 */
public class MyGroupsCommand extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2 {

    @Override
    public void l0(String name) {
        this.b_4 = name;
    }

    @Override
    public void w3(d_2 note) {

        f.a.a.a.c.b.a_2 facade = y3();
        MyGroupsMediatorContract mediator;

        if(facade.y3("MyGroupsMediator")) {
            mediator = (MyGroupsMediatorContract) facade.N3("MyGroupsMediator");
            mediator.h();
        }else {
            // The note body must be both an Activity and a ResultCallback, or one of the casts
            // throws ClassCastException.
            mediator = new MyGroupsMediatorImpl((Activity)note.getBody());
            facade.H3(mediator);
        }
        ((ResultCallback)note.getBody()).onResult(mediator);
    }
}
