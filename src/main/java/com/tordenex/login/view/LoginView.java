/*
 * Declares the login actions that screens call on their mediator: binding the current Activity,
 * login from a UserProfile or from JSON in three forms, and the sign-up, password-recovery and
 * password-reset requests built from user JSON.
 */
package com.tordenex.login.view;

import android.app.Activity;

import com.tordenex.main.bookshelf.UserProfile;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

public interface LoginView extends c_2 {

    public void setActivity(Activity activity);
    public void performLogin(UserProfile profile);
    public void loginWithJson(JSONObject login);
    public void loginWithDeviceJson(JSONObject login);
    public void loginWithJsonAlt(JSONObject login);
    public void signUp(JSONObject userInput);
    public void forgotPassword(JSONObject userInput);
    public void resetPassword(JSONObject userInput);
}
