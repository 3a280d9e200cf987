package com.tordenex.reader;

import com.tordenex.main.ResultCallback;

import f.a.a.a.b.c_2;

/**
 * Receives results via ResultCallback; setView supplies the c_2 view.
 */
public interface ReaderPresenter extends ResultCallback {

	void setView(c_2 view);

}
