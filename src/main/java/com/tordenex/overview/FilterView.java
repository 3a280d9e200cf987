package com.tordenex.overview;

import android.app.Activity;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

/**
 * Obtained from ApplicationMediator.getOverviewMediator.
 */
public interface FilterView extends c_2 {
    void refreshList();

    void handleAssetDownloadAction(int action, JSONObject data);

    void handleOverviewAction(int action, String data);

    void showFilterMessage(String title, String message);

    void attachActivity(Activity activity);

    void showTabTitle(int index, String title);
}
