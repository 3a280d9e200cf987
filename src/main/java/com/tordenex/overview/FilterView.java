/*
 * Operations an overview mediator offers: attaching and detaching the hosting activity, and
 * handling download, overview and cover actions identified by integer codes.
 */
package com.tordenex.overview;

import android.app.Activity;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

public interface FilterView extends c_2 {
    void detachActivity();

    void handleAssetDownloadAction(int action, JSONObject data);

    void handleOverviewAction(int action, String data);

    void loadRedeemCover(String bookId, String url);

    void attachActivity(Activity activity);

    void handleBookDownloadAction(int action, String bookId);
}
