package com.tordenex.reader.feeds.presenter;

import com.tordenex.main.ResultCallback;

import f.a.a.a.b.c_2;

/**
 * Result callback that receives the updated model when a feeds update finishes.
 */
public interface FeedsUpdateListener extends ResultCallback {
    public void onUpdated(c_2 baseModel);
}
