package com.tordenex.datascheme.mediator;

import android.app.Activity;
import android.content.Intent;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.datascheme.DeeplinkData;
import com.tordenex.datascheme.proxy.DeeplinkingProxy;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.main.bookshelf.UserProxy;

import app.bridge.errors.ResponseErrorHandler;

import f.a.a.a.b.d_2;

import org.json.JSONObject;

/**
 * "DataSchemeMediator": starts the app for a deep link (the JSON that DeeplinkHandler parsed, or
 * null for an empty link). The link is kept in "DEEPLINKING_PROXY" and the app is initialised as
 * from the splash screen; once the login state is known, ApplicationMediator sends
 * "launchWithDataScheme" and this mediator opens the screen: the password reset for a recovery
 * link, else the bookshelf (which opens the linked screen) or, logged out, the login. After a
 * successful reset ("LAUNCH_LOGIN") it opens the login.
 */
public class DataSchemeMediator extends f.a.a.a.c.c.a_2 {

    private JSONObject params;

    public DataSchemeMediator(Activity activity, JSONObject params) {
        super("DataSchemeMediator", activity);
        this.params = params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    @Override
    public void h() {
        processParams();
    }

    public void processParams() {
        f.a.a.a.c.b.a_2 facade = y3();
        if (facade.z3("DEEPLINKING_PROXY")) {
            facade.M3("DEEPLINKING_PROXY");
        }
        if (params != null) {
            DeeplinkData dataScheme = new DeeplinkData();
            dataScheme.parseJson(params);
            facade.I3(new DeeplinkingProxy(dataScheme));
        }
        if (!facade.v3("INITIALIZE_EXCEPTION_HANLDER")) {
            facade.G3("INITIALIZE_EXCEPTION_HANLDER", new ResponseErrorHandler());
        }
        facade.Q3("INITIALIZE_APP", getViewComponent());
    }

    /**
     * Leaving the password reset opened by a link ends the link.
     */
    public void handleBackNavigation() {
        y3().L3("DataSchemeMediator");
    }

    @Override
    public String[] b0() {
        return new String[] { "launchWithDataScheme", "LAUNCH_LOGIN" };
    }

    @Override
    public void s1(d_2 notification) {
        if (notification.getName().equals("launchWithDataScheme")) {
            launchScreen();
        } else if (notification.getName().equals("LAUNCH_LOGIN")) {
            launchLogin();
        }
    }

    /**
     * The password was reset (LoginViewMediator sends "LAUNCH_LOGIN"): sign-in starts afresh as
     * the only screen, as the reset screen's return link does, and the link is done.
     */
    private void launchLogin() {
        Activity activity = (Activity) getViewComponent();
        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.getApplicationContext().startActivity(intent);
        handleBackNavigation();
    }

    /**
     * The mediator stays registered only for the password reset, until handleBackNavigation; for
     * the other screens "DEEPLINKING_PROXY" keeps the link for the bookshelf.
     */
    private void launchScreen() {
        f.a.a.a.c.b.a_2 facade = y3();
        Activity activity = (Activity) getViewComponent();
        DeeplinkData dataScheme = facade.z3("DEEPLINKING_PROXY")
                ? ((DeeplinkingProxy) facade.O3("DEEPLINKING_PROXY")).getDataScheme() : null;
        UserProxy userProxy = (UserProxy) facade.O3("USER_PROXY");
        boolean loggedIn = userProxy != null && Boolean.TRUE.equals(userProxy.getProfile().getLoggedIn());
        boolean resetPassword = dataScheme != null && dataScheme.getScreenName().equals("regenerate");

        Intent intent;
        if (resetPassword) {
            // The recovery code travels with the intent; the link needs nothing more.
            facade.M3("DEEPLINKING_PROXY");
            intent = new Intent(activity, ForgotPasswordActivity.class);
            intent.putExtra("resetPassword", true);
            intent.putExtra("recoveryCode", dataScheme.getRecoveryCode());
        } else if (loggedIn) {
            intent = new Intent(activity, BookshelfActivity.class);
            intent.putExtra("loadedFromDataScheme", dataScheme != null);
            if (dataScheme != null) {
                intent.putExtra("bookId", dataScheme.getBookId());
                intent.putExtra("isbn", dataScheme.getIsbn());
            }
            if (facade.y3("BookshelfViewMediator")) {
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
        } else {
            intent = new Intent(activity, LoginActivity.class);
        }
        activity.startActivity(intent);
        activity.finish();
        if (!resetPassword) {
            facade.L3("DataSchemeMediator");
        }
    }
}
