package com.tordenex.login;

import android.app.Activity;

/**
 * Holds one Activity, fixed at construction and never replaced.
 */
public class ActivityHolder {
    private final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }

    public void release(){

    }
}
