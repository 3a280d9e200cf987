/*
 * Connects the retag screen to a retag view mediator and an annotations mediator. Each one the
 * host already holds under its key is reused after h() is called on it; otherwise it is built from
 * the message body and given to H3. The listener then gets the mediator through onResult and the
 * annotations object through setAnnotationStore.
 */
package com.tordenex.reader.feeds.command;

import android.app.Activity;

import com.tordenex.reader.ReaderActions;
import com.tordenex.reader.annotation.mediator.AnnotationsMediator;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.feeds.mediator.ReTagMediator;
import com.tordenex.reader.feeds.mediator.ReTagViewMediator;
import com.tordenex.reader.feeds.presenter.FeedsUpdateListener;

import f.a.a.a.b.c_2;
import f.a.a.a.b.d_2;

public class ReTagMediatorCommand extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2 {

    @Override
    public void l0(String key) {
        this.b_4 = key;
    }

    @Override
    public void w3(d_2 message) {
        f.a.a.a.c.b.a_2 mediatorHost = y3();
        ReTagMediator mediator = null;

        // Same key string as the name ReTagViewMediator passes to its superclass constructor.
        if(mediatorHost.y3("ReTagViewMediator")) {

            mediator = (ReTagMediator)mediatorHost.N3("ReTagViewMediator");
            mediator.h();
        } else {

            mediator = new ReTagViewMediator((Activity)message.getBody());
            mediatorHost.H3(mediator);
        }
        // The body is cast to Activity, ReTagAnnotationActivity and FeedsUpdateListener, so it
        // must be all three or a ClassCastException ends the call.
        mediator.attachActivity( (ReTagAnnotationActivity)message.getBody() );

        FeedsUpdateListener presenter = (FeedsUpdateListener)message.getBody();
        presenter.onResult(mediator);



        c_2 annotations = null;
        if(mediatorHost.y3("AnnotationsMediator")) {

            annotations = (ReaderActions)mediatorHost.N3("AnnotationsMediator");
            annotations.h();
        } else {

            annotations = new AnnotationsMediator((Activity)message.getBody());
            mediatorHost.H3(annotations);
        }
        presenter.setAnnotationStore( annotations );
    }
}
