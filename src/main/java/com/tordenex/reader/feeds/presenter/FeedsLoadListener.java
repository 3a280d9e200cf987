package com.tordenex.reader.feeds.presenter;

import com.tordenex.main.ResultCallback;

import f.a.a.a.b.c_2;

/**
 * Result callback of the feeds screen: onResult receives the feeds mediator, setAnnotationController the annotations mediator.
 */
public interface FeedsLoadListener extends ResultCallback {

    public void setAnnotationController(c_2 baseModel);
}
