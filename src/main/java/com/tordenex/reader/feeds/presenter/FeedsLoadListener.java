package com.tordenex.reader.feeds.presenter;

import com.tordenex.main.ResultCallback;

import f.a.a.a.b.c_2;

/**
 * Result callback that receives the loaded model when a feeds load finishes.
 */
public interface FeedsLoadListener extends ResultCallback {

    public void onLoaded(c_2 baseModel);
}
