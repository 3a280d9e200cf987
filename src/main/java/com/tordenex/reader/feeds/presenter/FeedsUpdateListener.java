package com.tordenex.reader.feeds.presenter;

import com.tordenex.main.ResultCallback;

import f.a.a.a.b.c_2;

/**
 * Result callback of the re-tag screen: onResult receives the re-tag mediator, setAnnotationStore the annotations mediator.
 */
public interface FeedsUpdateListener extends ResultCallback {
    public void setAnnotationStore(c_2 baseModel);
}
