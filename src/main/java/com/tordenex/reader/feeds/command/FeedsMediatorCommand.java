/*
 * Connects the feeds screen to a feeds view mediator and an annotations mediator. For each one, an
 * instance the host already holds under its key is reused after h() is called on it. Otherwise a
 * new one is built from the message body and given to H3.
 */
package com.tordenex.reader.feeds.command;

import android.app.Activity;

import com.tordenex.reader.ReaderActions;
import com.tordenex.reader.annotation.mediator.AnnotationsMediator;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.mediator.FeedsMediator;
import com.tordenex.reader.feeds.mediator.FeedsViewMediator;
import com.tordenex.reader.feeds.presenter.FeedsLoadListener;

import f.a.a.a.b.c_2;
import f.a.a.a.b.d_2;

public class FeedsMediatorCommand extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2 {

    @Override
    public void l0(String key) {
        this.b_4 = key;
    }

    @Override
    public void w3(d_2 message) {
        f.a.a.a.c.b.a_2 mediatorHost = y3();
        FeedsMediator mediator = null;

        // Same key string as the name FeedsViewMediator passes to its superclass constructor.
        if(mediatorHost.y3("FeedsViewMediator")) {

            mediator = (FeedsMediator)mediatorHost.N3("FeedsViewMediator");
            mediator.h();
        } else {

            mediator = new FeedsViewMediator((Activity)message.getBody());
            mediatorHost.H3(mediator);
        }
        // The body is cast to Activity, FeedsActivity and FeedsLoadListener, so it must be all
        // three or a ClassCastException ends the call before onResult or setAnnotationController
        // runs.
        mediator.attachActivity( (FeedsActivity)message.getBody() );

        FeedsLoadListener presenter = (FeedsLoadListener)message.getBody();
        presenter.onResult(mediator);



        c_2 annotations = null;
        if(mediatorHost.y3("AnnotationsMediator")) {

            annotations = (ReaderActions)mediatorHost.N3("AnnotationsMediator");
            annotations.h();
        } else {

            annotations = new AnnotationsMediator((Activity)message.getBody());
            mediatorHost.H3(annotations);
        }
        presenter.setAnnotationController( annotations );
    }
}
