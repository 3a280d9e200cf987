/*
 * Runs the forgot-password screen in one of two modes, picked by the "resetPassword" intent extra:
 * asking for a recovery mail for a user name, or setting a new password with a recovery code.
 * onCreate builds the ForgotPasswordScreen and sets its layout. initViews takes the OpenPageFacade
 * singleton, then the extras are read, and registerPresenter sends INITIALIZE_LOGIN so that
 * onResult stores the LoginView presenter. The two submit methods wrap the input in a JSONObject
 * and pass it to that presenter. Going back also tells the DataSchemeMediator, when one is
 * registered.
 */
package com.tordenex.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tordenex.datascheme.mediator.DataSchemeMediator;
import com.tordenex.login.controller.LoginScreenMediatorHandler;
import com.tordenex.login.view.LoginView;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultCallback;
import com.tordenex.main.mediator.OpenPageFacade;

import f.a.a.a.b.c_2;

import app.ui.dialog.LoadingDialog;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements ResultCallback {

    private LoginView presenter;
    private String recoveryCode = null;
    private OpenPageFacade registry;
    private ForgotPasswordScreen screen;

    private void registerPresenter() {
        // The handler is registered only when the command is missing, so a second instance of this
        // screen reuses the one already there.
        if (!registry.hasCommand("INITIALIZE_LOGIN")) {
            registry.registerCommand("INITIALIZE_LOGIN", new LoginScreenMediatorHandler());
        }
        registry.sendNotification("INITIALIZE_LOGIN", this);

        // presenter is set only by onResult, so this line needs the notification above to have
        // called back into this activity by now; otherwise presenter is still null here.
        presenter.setActivity(this);
    }

    private void readIntentExtras() {
        // Read extras for the Intent
        Intent i = getIntent();
        // With no extra this is false, so the screen opens in mail-request mode and recoveryCode
        // stays null.
        boolean flowType = i.getBooleanExtra("resetPassword", false);

        screen.setResetMode(flowType);

        //if reset password flow
        if (flowType) {
            recoveryCode = i.getStringExtra("recoveryCode");
        }
    }

    /**
     * Returns null if put throws, and that null is handed on to presenter.forgotPassword.
     */
    private JSONObject buildUserNameJson(String username) {
        JSONObject userInput = null;
        try {
            userInput = new JSONObject();
            userInput.put("userName", username);
        } catch (Exception e) {
            e.printStackTrace();
            userInput = null;
        }
        return userInput;

    }

    /**
     * In request mode recoveryCode is null, and org.json's put with a null value leaves that key
     * out.
     */
    private JSONObject buildResetPasswordJson(String password, String recoveryCode) {

        JSONObject userInput = null;
        try {
            userInput = new JSONObject();
            userInput.put("recoveryCode", recoveryCode);
            userInput.put("newPassword", password);
        } catch (Exception e) {
            e.printStackTrace();
            userInput = null;
        }
        return userInput;
    }

    public void showScreen() {
        screen.clearEmail();
    }

    public void notifyDataScheme() {
        DataSchemeMediator dataSchemeMediator = (DataSchemeMediator) registry.retrieveMediator("DataSchemeMediator");
        if (dataSchemeMediator != null)
            dataSchemeMediator.handleBackNavigation();
    }

    public void initViews() {
        // registry has to be set here, before registerPresenter uses it.
        registry = OpenPageFacade.getInstance();
        screen.initViews();
    }

    public void requestPasswordRecovery(String emailStr) {
        JSONObject userInputParams = buildUserNameJson(emailStr);
        presenter.forgotPassword(userInputParams);
    }

    public void submitNewPassword(String password) {
        JSONObject userInputParams = buildResetPasswordJson(password, recoveryCode);
        presenter.resetPassword(userInputParams);
    }

    @Override
    public void onResult(c_2 presenterObject) {
        presenter = (LoginView) presenterObject;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The mediator is told only after the base class has handled the back press.
        notifyDataScheme();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        screen = new ForgotPasswordScreen(this);
        setContentView(screen.getLayoutResId());
        LoadingDialog.init(this);

        // The order matters: initViews sets registry, readIntentExtras needs screen, and
        // registerPresenter uses both.
        initViews();
        // Read extras of Intent
        readIntentExtras();
        registerPresenter();
    }

}
