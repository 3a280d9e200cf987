package com.tordenex.bookshelf.command;

import android.app.Activity;

import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.main.ResultCallback;

import f.a.a.a.b.d_2;

/**
 * "INITIALIZE_BOOKSHELF": gives the bookshelf screen (the notification body, an Activity and a
 * ResultCallback) its mediator, "BookshelfViewMediator". A registered mediator is pointed at the
 * new screen and run again; otherwise one is created and registered.
 */
public class BookshelfInitializer extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2 {

    @Override
    public void w3(d_2 notification) {
        f.a.a.a.c.b.a_2 facade = y3();
        Activity activity = (Activity) notification.getBody();
        BookshelfMediator mediator;
        if (facade.y3("BookshelfViewMediator")) {
            mediator = (BookshelfMediator) facade.N3("BookshelfViewMediator");
            mediator.setViewComponent(activity);
            mediator.C3("BookshelfViewMediator", activity);
            mediator.h();
        } else {
            mediator = new BookshelfMediator(activity);
            facade.H3(mediator);
        }
        ((ResultCallback) notification.getBody()).onResult(mediator);
    }
}
