package com.tordenex.login;

import android.app.Activity;
import android.view.View;

import com.ascendlearning.navigate2ereader.R;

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

    /**
     * Shows the forgot-password and sign-up links of the login screen, where the layout has them.
     */
    public void showLinks() {
        View forgotPassword = activity.findViewById(R.id.txtForgotPassword);
        View signUp = activity.findViewById(R.id.txtSignUp);
        if (forgotPassword != null)
            forgotPassword.setVisibility(View.VISIBLE);
        if (signUp != null)
            signUp.setVisibility(View.VISIBLE);
    }
}
