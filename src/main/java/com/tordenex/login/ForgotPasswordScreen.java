/*
 * Drives the two-mode password screen of ForgotPasswordActivity: one layout asks for an email
 * address, the other for a new password entered twice. initViews must run after the activity shows
 * the layout from getLayoutResId, because it finds every view and binds the listeners that all
 * other methods rely on. setResetMode picks the visible layout and decides what the
 * return-to-sign-in link does. Buttons and the Enter key lead to submitEmail or submitNewPassword,
 * which check the input, show a toast on failure and otherwise pass the value to the activity's
 * requestPasswordRecovery or submitNewPassword.
 */
package com.tordenex.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;

public class ForgotPasswordScreen {
    private final ForgotPasswordActivity activity;
    private final Resources resources;
    private final AppUtils emailValidator;
    public Button forgotPasswordButton;
    public Button saveNewPasswordButton;
    private EditText emailField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView returnToSignInView;
    private RelativeLayout forgotPasswordLayout;
    private RelativeLayout resetPasswordLayout;
    /**
     * Chooses which layout is visible and what the return link does; it changes only through
     * setResetMode, so the flag and the layouts stay in step.
     */
    private boolean resetMode = false;
    /**
     * One listener serves both buttons and the return link, telling them apart by view id; any
     * other view id is ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnForgotPassword:
                submitEmail();
                break;
            case R.id.btnSaveNewPassword:
                submitNewPassword();
                break;
            case R.id.txtReturnToSignIn:
                // In reset mode the link restarts login from a cleared task; in forgot mode it
                // only closes this activity, returning to whatever screen opened it.
                if (resetMode) {
                    returnToSignIn();
                } else {
                    activity.finish();
                }
                break;
        }
        }
    };

    public ForgotPasswordScreen(ForgotPasswordActivity activity) {
        this.activity = activity;
        this.resources = activity.getResources();
        // AppUtils.initialize runs before getInstance so the email validator exists when this
        // screen first uses it.
        AppUtils.initialize();
        this.emailValidator = AppUtils.getInstance();
    }

    private void hideKeyboard() {
        // The email field's window token also serves reset mode, because every field sits in the
        // same window.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

    }

    private void bindListeners() {
        forgotPasswordButton.setOnClickListener(clickListener);
        saveNewPasswordButton.setOnClickListener(clickListener);
        returnToSignInView.setOnClickListener(clickListener);
        emailField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter submits the form of the field it was typed in: the email field submits the
                // email and the confirm field submits the new password.
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    // Only the key-up half of Enter submits and is consumed, so one press triggers
                    // one submission; the key-down event returns false and passes on.
                    if(KeyEvent.ACTION_UP == event.getAction()){
                        submitEmail();
                        return true;
                    }
                }
                return false;
            }
        });

        confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(KeyEvent.KEYCODE_ENTER == keyCode){
                    if(KeyEvent.ACTION_UP == event.getAction()){
                        submitNewPassword();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void returnToSignIn() {
        // notifyDataScheme is called on the activity before LoginActivity starts.
        activity.notifyDataScheme();
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK drops the existing back stack, so LoginActivity becomes the
        // only screen and back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private void setForgotLayoutVisibility(int visibility){
        forgotPasswordLayout.setVisibility(visibility);

    }

    private void setResetLayoutVisibility(int visibility){
        resetPasswordLayout.setVisibility(visibility);
    }

    private void showToast(String message){
        AppUtils.showToast(activity, message, Toast.LENGTH_SHORT);
    }

    private void submitEmail() {
        hideKeyboard();
        final String email = emailField.getText().toString().trim();
        if (emailValidator.isValidEmail(email)){
            activity.requestPasswordRecovery(email);
        }else{
            showToast(resources.getString(R.string.COMMON_INVALID_EMAIL));
        }
    }

    private void submitNewPassword(){
        hideKeyboard();
        // Both entries are trimmed first, so a field holding only spaces counts as empty and shows
        // the provide-all-inputs toast.
        final String password = newPasswordField.getText().toString().trim();
        final String confirmPassword = confirmPasswordField.getText().toString().trim();
        if (!password.equals("") && !confirmPassword.equals("")) {
            // The match is checked before the length, so "abc" against "abd" shows the mismatch
            // toast, not the length toast.
            if (!password.equals(confirmPassword)) {
               showToast(resources.getString(R.string.COMMON_PASSWORD_DOESNT_MATCH));
               return;
            }else if (password.length() < 6){
               showToast(resources.getString(R.string.COMMON_PASSWORD_NOT_VALID));
               return;
            }

            activity.submitNewPassword(password);
        }else{
           showToast(resources.getString(R.string.COMMON_PLEASE_PROVIDE_ALL_INPUTS));
        }
    }

    public void clearEmail(){
        emailField.setText("");
    }

    /**
     * Every later method uses the views found here, so this must be called once the activity's
     * content is set to the layout from getLayoutResId.
     */
    public void initViews(){
        forgotPasswordButton = (Button)activity.findViewById(R.id.btnForgotPassword);
        emailField = (EditText)activity.findViewById(R.id.edtEmailAddress);
        newPasswordField = (EditText)activity.findViewById(R.id.edtNewPassword);
        confirmPasswordField = (EditText)activity.findViewById(R.id.edtConfirmPassword);
        saveNewPasswordButton = (Button)activity.findViewById(R.id.btnSaveNewPassword);
        returnToSignInView = (TextView)activity.findViewById(R.id.txtReturnToSignIn);
        forgotPasswordLayout = (RelativeLayout)activity.findViewById(R.id.forgotPasswordLayout);
        resetPasswordLayout = (RelativeLayout)activity.findViewById(R.id.resetPasswordLayout);

        String forgotSignInText = resources.getString(R.string.FORGOT_SIGNIN_TEXT);
        // The link text comes from an HTML string resource, and LinkMovementMethod makes the links
        // inside it respond to taps.
        returnToSignInView.setText(Html.fromHtml(forgotSignInText));
        returnToSignInView.setMovementMethod(LinkMovementMethod.getInstance());

        bindListeners();
    }

    /**
     * Exactly one of the two layouts stays visible: true shows the reset layout, false shows the
     * forgot layout.
     */
    public void setResetMode(boolean resetMode) {
        this.resetMode = resetMode;
        if(this.resetMode){
            setForgotLayoutVisibility(View.GONE);
            setResetLayoutVisibility(View.VISIBLE);
        }else{
            setForgotLayoutVisibility(View.VISIBLE);
            setResetLayoutVisibility(View.GONE);
        }
    }

    public int getLayoutResId() {
        return R.layout.forgot_password;
    }
}
