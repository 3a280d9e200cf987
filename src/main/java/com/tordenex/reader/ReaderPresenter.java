package com.tordenex.reader;

import com.tordenex.main.ResultCallback;

import f.a.a.a.b.c_2;

/**
 * Receives the reader view mediator via ResultCallback; setAnnotationsController supplies the annotations mediator.
 */
public interface ReaderPresenter extends ResultCallback {

	void setAnnotationsController(c_2 view);

}
