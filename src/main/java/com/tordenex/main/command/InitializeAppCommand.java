/*
 * Prepares the application mediator when w3 receives a notification whose body is an Activity that
 * also implements ResultCallback. It creates a BookshelfController named LIBRARY_PROXY when z3
 * answers false for that name, then either reuses the ApplicationMediator from N3 and calls its h,
 * or builds a new one and passes it to H3. In both cases it binds the activity and hands the
 * mediator to the callback.
 */
package com.tordenex.main.command;

import android.app.Activity;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.ResultCallback;
import com.tordenex.main.application.ApplicationMediator;
import com.tordenex.main.bookshelf.BookshelfController;

import f.a.a.a.b.d_2;

public class InitializeAppCommand extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2 {

    @Override
    public void l0(String s) {
        this.b_4 = s;
    }

    @Override
    public void w3(d_2 notification) {
        final ResultCallback callback = (ResultCallback) notification.getBody();
        f.a.a.a.c.b.a_2 facade = y3();

        if (!facade.z3("LIBRARY_PROXY")) {
            BookshelfController bookshelfController = new BookshelfController("LIBRARY_PROXY");

            //Check whether secured enrichment is shown
            boolean bool = ((Activity) notification.getBody()).getResources().getBoolean(R.bool.showSecuredEnrichment);
            bookshelfController.setShowSecuredEnrichment(bool);

            facade.I3(bookshelfController);
        }

        ApplicationMediator mediator;
        if (facade.y3("ApplicationMediator")) {
            mediator = (ApplicationMediator) facade.N3("ApplicationMediator");
            bindMediator(mediator, callback);
            mediator.h();
        } else {
            mediator = new ApplicationMediator((Activity) callback);
            bindMediator(mediator, callback);
            facade.H3(mediator);
        }
        callback.onResult(mediator);
    }


    private void bindMediator(ApplicationMediator mediator, final ResultCallback callback) {
        mediator.setActivity((Activity) callback);
    }

}
