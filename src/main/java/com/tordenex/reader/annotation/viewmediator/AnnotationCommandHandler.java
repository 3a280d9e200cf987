/*
 * Handles a note by handing an annotations mediator to the note body's onResult. If y3 on the
 * object from y3() accepts "AnnotationsMediator", the object from N3 is reused after h() is
 * called. Otherwise a new AnnotationsMediator is built and passed to H3.
 */
package com.tordenex.reader.annotation.viewmediator;

import android.app.Activity;

import com.tordenex.reader.annotation.AnnotationPresenter;
import com.tordenex.reader.annotation.mediator.AnnotationMediator;
import com.tordenex.reader.annotation.mediator.AnnotationsMediator;

import f.a.a.a.b.c_2;
import f.a.a.a.b.d_2;

public class AnnotationCommandHandler extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2 {

	@Override
	public void w3(d_2 note) {
		c_2 model;
		f.a.a.a.c.b.a_2 mediator = y3();
		AnnotationPresenter callback = (AnnotationPresenter) note.getBody();
		if (mediator.y3("AnnotationsMediator")) {
			model = (AnnotationMediator) mediator.N3("AnnotationsMediator");
			model.h();
		} else {
			// The body is cast to Activity here and to AnnotationPresenter above, so it must be
			// both.
			model = new AnnotationsMediator((Activity) note.getBody());
			mediator.H3(model);
		}
		callback.onResult(model);
	}

}
