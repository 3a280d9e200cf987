/*
 * View helpers bound to one activity. setButtonStyle posts its change to the UI thread of the
 * activity passed in rather than the stored one. findTabView returns null, so callers use text tab
 * indicators.
 */
package com.tordenex.overview;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

/**
 * Common view functionality
 */
public class ViewHelper {
    private final Activity activity;

    public ViewHelper(Activity activity) {
        this.activity = activity;
    }

    public void setButtonStyle(final Button button, Activity activity, final String text, final int backgroundColor) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                button.setText(text);
                // The colour argument is used as a background resource id.
                button.setBackgroundResource(backgroundColor);
            }
        });
    }

    public View findTabView(String title) {
        return null;
    }
}
