/*
 * Narrows ResultCallback so that onResult receives a c_2 object.
 */
package com.tordenex.reader.annotation;

import com.tordenex.main.ResultCallback;

import f.a.a.a.b.c_2;

public interface AnnotationPresenter extends ResultCallback {
	@Override
	void onResult(c_2 controller);
}
