package com.tordenex.reader.controller;

import android.app.Activity;

import com.tordenex.reader.ReaderActions;
import com.tordenex.reader.ReaderPresenter;
import com.tordenex.reader.ReaderView;
import com.tordenex.reader.annotation.mediator.AnnotationsMediator;
import com.tordenex.reader.mediator.ReaderViewMediator;

import f.a.a.a.b.c_2;
import f.a.a.a.b.d_2;

/**
 * @description : Sets up the reader view and annotations mediators
 */
public class MediatorInstaller extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2 {

	@Override
	public void l0(String title) {
		this.b_4 = title;
	}

	/**
	 * @desc Reuses the registered ReaderViewMediator and AnnotationsMediator or
	 *       creates and registers them, then hands both to the body of the
	 *       container
	 */
	@Override
	public void w3(d_2 container) {
		// container.getBody() must be both an Activity and a ReaderPresenter; the casts in both
		// branches throw ClassCastException otherwise.
		f.a.a.a.c.b.a_2 mediator = y3();
		c_2 readerView;
		c_2 annotationsMediator;
		
		if (mediator.y3("ReaderViewMediator")) {
			readerView = mediator
					.N3("ReaderViewMediator");
			((ReaderView) readerView).h();
		} else {
			readerView = new ReaderViewMediator(
					(Activity) container.getBody());
			mediator.H3(readerView);
		}
		((ReaderPresenter)container.getBody()).onResult(readerView);
		if (mediator.y3("AnnotationsMediator")) {
			// Whatever is stored as "AnnotationsMediator" must implement ReaderActions, because it
			// is cast to it here.
			annotationsMediator = (ReaderActions) mediator
					.N3("AnnotationsMediator");
			((ReaderActions) annotationsMediator).h();
		} else {
			annotationsMediator = new AnnotationsMediator(
					(Activity) container.getBody());
			mediator.H3(annotationsMediator);
		}
		((ReaderPresenter)container.getBody()).setAnnotationsController(annotationsMediator);
	}
}
