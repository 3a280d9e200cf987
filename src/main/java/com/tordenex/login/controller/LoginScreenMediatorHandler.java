/*
 * Answers a notification whose body is both the Activity and a ResultCallback: it takes the
 * already registered LoginViewMediator and calls its h(), or builds one for that activity and
 * passes it to H3, then hands the result to the body's onResult.
 */
package com.tordenex.login.controller;

import android.app.Activity;

import com.tordenex.login.view.LoginView;
import com.tordenex.login.view.LoginViewMediator;
import com.tordenex.main.ResultCallback;

import f.a.a.a.b.c_2;
import f.a.a.a.b.d_2;

public class LoginScreenMediatorHandler extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2 {
    @Override
    public void l0(String moduleName) {
        this.b_4 = moduleName;
    }

    @Override
    public void w3(d_2 notification) {
        f.a.a.a.c.b.a_2 mediator = y3();
        c_2 proxy;
        // Reuse the registered login mediator, otherwise register a new one for the activity
        if (mediator.y3("LoginViewMediator")) {
            proxy = (LoginView) mediator.N3("LoginViewMediator");
            proxy.h();
        } else {
            proxy = new LoginViewMediator((Activity)notification.getBody());
            mediator.H3(proxy);
        }

        ((ResultCallback)notification.getBody()).onResult(proxy);
    }
}
