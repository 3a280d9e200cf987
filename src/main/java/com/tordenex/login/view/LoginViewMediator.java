/*
 * Mediates between the login, sign-up and password screens and UserProxy. Request methods check
 * what they check, show the LoadingDialog and call the matching UserProxy method; replies arrive
 * in s1 as named notifications that close the dialog and become toasts, alerts, dialogs or calls
 * on the current activity. That activity is shared state read by nearly every method. Service
 * error codes from several kinds of reply all go through handleErrorCode, and h() must run before
 * s1 handles LOGIN_FAILED, because h() is what assigns mediatorHost.
 */
package com.tordenex.login.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.taldatra.util.RsaEncryptor;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.SignUpActivity;
import com.tordenex.login.TermsOfUseActivity;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.bookshelf.UserProfile;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.application.ApplicationMediator;

import app.download2.AnalyticsTracker;

import app.ui.dialog.LoadingDialog;

import f.a.a.a.b.d_2;

import org.json.JSONObject;

public class LoginViewMediator extends f.a.a.a.c.c.a_2 implements LoginView {
    /**
     * Set only by setActivity and C3; the constructor passes its activity to the superclass but
     * leaves this field unassigned, so one of those must run before any other method.
     */
    private Activity activity;
    /**
     * Created by the first showMessage call and reused for every later message.
     */
    private Toast toast;

    /**
     * Each request method reads this again from y3().O3 with the USER_PROXY key; only
     * loginWithJsonAlt keeps a value that is already held.
     */
    private UserProxy userProxy;
    private ApplicationMediator applicationMediator;
    /**
     * Assigned only in h(); s1 reads it in the LOGIN_FAILED branch.
     */
    private f.a.a.a.c.b.a_2 mediatorHost;

    public LoginViewMediator(Activity activity){
        super("LoginViewMediator", activity);
    }

    /**
     * Replaces the profile's password in place, so it must run before the profile reaches
     * UserProxy. If the passwordEncryption resource is NONE, the password is left as entered; any
     * other value goes to RsaEncryptor together with the publicKeyPath resource and UTF-8. If
     * encryption throws, the trace is printed and the profile keeps the password it had.
     */
    private void encryptPassword(UserProfile profile) {
        final UserProfile userProfile = profile;
        String password = userProfile.getPassword();
        String passwordEncryption = activity.getResources().getString(R.string.passwordEncryption);

        if (!passwordEncryption.equals("NONE")){
            String publicKeyPath = activity.getResources().getString(R.string.publicKeyPath);

            try {
                String encryptedPassword = RsaEncryptor.encrypt(password, publicKeyPath, passwordEncryption, "UTF-8", activity);
                userProfile.setPassword(encryptedPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private View createSuccessDialogView() {
        // Creates inflater and gets inflated view for the dialog.
        LayoutInflater inflater = activity.getLayoutInflater();

        View dialogView;
        // Tablets and phones get different layouts; both are inflated without a parent view
        // because the dialog hosts them.
        if (AppUtils.isTablet(activity)){
            dialogView = inflater.inflate(R.layout.login_success_dialog, null);
        }else{
            dialogView = inflater.inflate(R.layout.smartphone_login_success_dialog, null);
        }

        return dialogView;
    }

    /**
     * Maps a service error code string to a long toast, to a modal alert for codes 1 and 2, or to
     * an A3 call with a custom message for code 52. Several codes share one message, and a code
     * that is not listed shows nothing.
     */
    private void handleErrorCode(String errorMessageType) {

        switch (errorMessageType){

            case "32":
            case "002":
                showToast(activity.getString(R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION_TRY_AGAIN));
                break;
            case "36":
                showToast(activity.getString(R.string.SERVICE_ERROR_ORGANIZATIONCODE_INVALID));
                break;
            case "1":
                showAlert(
                        activity.getString(R.string.SERVICE_ERROR_LOGIN),
                    activity.getString(R.string.SERVICE_ERROR_INVALID_USERNAME_OR_PASSWORD));
                break;
            case "0":
                showToast(activity.getString(R.string.SERVICE_ERROR_LOGIN_FAILED));
                break;
            case "30":
                showToast(activity.getString(R.string.SERVICE_ERROR_MAIL_FAILURE));
                break;
            case "2":
                showAlert(activity.getString(R.string.LOGIN_ALERT_BTN_CONFIRM),
                    activity.getString(R.string.SERVICE_ERROR_MAX_DEVICES_ALREADY_REGISTERED));
                break;
            case "31":
                showToast(activity.getString(R.string.SERVICE_ERROR_RECOVERYCODE_INVALID));
                break;
            case "29":
                showToast(activity.getString(R.string.SERVICE_ERROR));
                break;
            case "51":
                showToast(activity.getString(R.string.SERVICE_ERROR_TERMS_AND_CONDITION_ERROR));
                break;
            case "35":
                showToast(activity.getString(R.string.SERVICE_ERROR_USERNAME_ALREADY_EXISTS));
                break;
            case "23":
                showToast(activity.getString(R.string.SERVICE_ERROR_USERNAME_DOESNT_EXIST));
                break;
            case "52":
                A3("showCustomErrorAlert",
                        activity.getResources().getString(R.string.SERVICE_ERROR_MAXIMUM_ATTEMPT_FAILED));
                break;
        }
    }

    private void hideKeyboard() {
        // Only LoginActivity provides the password field's window token, so on any other activity
        // the keyboard is left as it is.
        if(activity instanceof LoginActivity){
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(((LoginActivity)activity).getPasswordWindowToken(), 0);
        }
    }

    private void showAlert(String title, String message){
        // A single OK button closes the alert, and nothing else happens on that press.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(activity.getString(R.string.COMMON_OK_CAPS),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
    }

    /**
     * Used after sign-up when the showLoginSuccessDialog flag is set. The dialog cannot be
     * dismissed with back or an outside tap, so the login link is the way out: on a
     * SignUpActivity, tapping it finishes that activity.
     */
    private void showLoginSuccessDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setCancelable(false);

        View dialogView = createSuccessDialogView();
        TextView loginLinkView = ((TextView) dialogView.findViewById(R.id.login_link));
        String loginText = activity.getString(R.string.LOGIN_COLLINS_LOGIN_TEXT);

        loginLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if(activity instanceof SignUpActivity){
                     ((SignUpActivity)activity).finish();
                 }
            }
        });

        // The login text is an HTML string resource, rendered through Html.fromHtml.
        loginLinkView.setText(Html.fromHtml(loginText));
        dialogBuilder.setView(dialogView);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void showToast(String message){
        AppUtils.showToast(activity, message, Toast.LENGTH_LONG);
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * After the superclass handling, the body is cast to Activity and becomes the current
     * activity; a body of any other type throws ClassCastException.
     */
    @Override
    public void C3(String name, Object body) {
        super.C3(name, body);
        activity = ((Activity) body);
    }

    /**
     * The first call falls into the catch and builds a short toast. After that, the same Toast
     * object is reused: its text is replaced before it is shown again.
     */
    public void showMessage(String message) {
        try {
            // Throws while no toast has been created yet
            toast.getView().isShown();

            toast.setText(message);
        }
        catch (Exception e) {
            toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Starts TermsOfUseActivity with request code 1 only when the native terms flag is set;
     * otherwise the call does nothing.
     */
    public void openTermsOfUse() {
        if (activity.getResources().getBoolean(R.bool.useNativeTermsOfServiceInBookshelf) ) {
            PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

            Intent intentToSettings = new Intent(activity, TermsOfUseActivity.class);
            activity.startActivityForResult(intentToSettings, 1);
        }
    }

    /**
     * Each of these ten names has its own branch in s1, so a name added here also needs a branch
     * there. The strings must match exactly, including the space in SUCCESSFUL LOGIN.
     */
    @Override
    public String[] b0() {
        return new String[]{"LOGIN_FAILED", "SUCCESSFUL LOGIN",
                "LOGIN_SERVICE_ERROR", "SIGNUP_FAILED",
                "SIGNUP_SUCCESSFUL", "SHOW_PASSWORD_RECOVERY_FAILED_MESSAGE",
                "SHOW_RESET_PASSWORD_FAILED_MESSAGE", "PASSWORD_RECOVERY_SUCCESSFUL",
                "RESET_PASSWORD_SUCCESSFUL", "HANDLE_ERROR_CODES"};
    }

    /**
     * Checks the input first, then the Terms of Use, then the network, and only then shows the
     * loading dialog, encrypts and logs in. Any exception along the way is printed and otherwise
     * ignored.
     */
    @Override
    public void performLogin(final UserProfile profile) {
        userProxy = (UserProxy) y3().O3("USER_PROXY");

        try{
            //hide the keyboard to view loading screen
            hideKeyboard();

            final Boolean showOrganization = activity.getResources().getBoolean(R.bool.showOrganization);
            final Boolean sendDeviceInfoInLogin = activity.getResources().getBoolean(R.bool.sendDeviceInfoInLogin);

            // The organization counts only when showOrganization is true. With it false, an empty
            // organization passes; with it true, an empty organization stops here and shows
            // LOGIN_ENTER_ORGANISATION instead of the generic message.
            if(!profile.getUserName().equals("") && !profile.getPassword().equals("") && !(profile.getOrganization().equals("") && showOrganization)){
                // Acceptance is read from the TermsOfService preferences file under the same key
                // and defaults to false, so with the native terms flag on, a user who has not
                // accepted is sent to the terms and no login starts.
                SharedPreferences tos_prefs = activity.getSharedPreferences("TermsOfService", 0);
                boolean tos_status = tos_prefs.getBoolean("TermsOfService", false);


                // Show the Terms of Use first if they have not been accepted yet.
                if (activity.getResources().getBoolean(R.bool.useNativeTermsOfServiceInBookshelf) && tos_status != true) {
                    openTermsOfUse();
                } else {
                    // check the internet connection
                    if (!NetworkUtil.isNetworkAvailable(activity.getApplicationContext())) {
                        showAlert(activity.getString(R.string.LOGIN_ALERT_TITLE_ERROR), activity.getString(R.string.COMMON_INTERNET_ACCESS_IS_REQUIRED));
                        return;
                    }

                    String displayString = activity.getString(R.string.COMMON_AUTHENTICATING_LOGIN);

                    // LoadingDialog must already be initialized here, because this path calls
                    // getInstance without the null check that the JSON logins make.
                    LoadingDialog.getInstance().show(displayString, "", false);
                    // Encryption comes after the network check, so an offline attempt returns
                    // early and leaves the profile's password unchanged.
                    encryptPassword(profile);

                    userProxy.login(profile, showOrganization, sendDeviceInfoInLogin);
                }

            }else{
                if (profile.getOrganization().equals("") && showOrganization) {
                    showMessage(activity.getString(R.string.LOGIN_ENTER_ORGANISATION));
                } else {
                    showMessage(activity.getString(R.string.COMMON_PLEASE_PROVIDE_ALL_INPUTS));
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void h() {
        // Reuses the ApplicationMediator registered under that name, or creates one and passes it
        // to H3, and in both cases points it at the current activity. LoginScreenMediatorHandler
        // calls this when it reuses this mediator.
        mediatorHost = y3();
        if(mediatorHost.y3("ApplicationMediator")){
            applicationMediator = (ApplicationMediator)mediatorHost.N3("ApplicationMediator");
        }else{

            applicationMediator = new ApplicationMediator(activity);
            mediatorHost.H3(applicationMediator);
        }
        applicationMediator.setActivity(activity);
    }

    @Override
    public void l0(String moduleName) {
        this.b_4 = moduleName;
    }

    @Override
    public void loginWithJson(JSONObject login) {
        // Unlike the other login paths, this one neither hides the keyboard nor checks the
        // network, and it has no try/catch.
        userProxy = (UserProxy) y3().O3("USER_PROXY");
        // The dialog is created on demand, so this path also works when LoadingDialog was never
        // initialized.
        if(LoadingDialog.getInstance() == null){
            LoadingDialog.init(activity);
        }

        String displayString = activity.getString(R.string.COMMON_AUTHENTICATING_LOGIN);
        LoadingDialog.getInstance().show(displayString, "", false);
        userProxy.loginWithJson(login, "jbl");
    }

    @Override
    public void q3() {
        y3().J3("VALIDATE_LOGIN");
    }

    @Override
    public void s1(d_2 notification) {
        final String notificationName = notification.getName();

        // Every notification first closes any LoadingDialog, so a request's dialog ends whatever
        // the outcome. The name then selects one branch, and a name with no branch does nothing
        // more.
        if(LoadingDialog.getInstance() != null){
            LoadingDialog.getInstance().dismiss();
        }


        if(notificationName.equals("LOGIN_FAILED")){
            try{
                LoadingDialog.getInstance().dismiss();
                // The body's string form is passed to mediatorHost.Q3 with the
                // INITIALIZE_EXCEPTION_HANLDER name, which needs h() to have run; any exception in
                // this branch is printed.
                String message = notification.getBody().toString();
                mediatorHost.Q3("INITIALIZE_EXCEPTION_HANLDER", message);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else if (notificationName.equals("SUCCESSFUL LOGIN")) {
            // The application must be an OpenPageApplication, as the cast for AnalyticsTracker
            // requires.
            AnalyticsTracker.trackScreen((OpenPageApplication)activity.getApplication(),
                    "Application", "Successful Login");
        }
        else if(notificationName.equals("LOGIN_SERVICE_ERROR")){
            LoadingDialog.getInstance().dismiss();
            // The body of this branch and of the three failure branches below must be a String,
            // because each is cast before it reaches handleErrorCode.
            handleErrorCode((String)notification.getBody());

        }
        else if (notificationName.equals("SIGNUP_FAILED")) {
            showToast(activity.getString(R.string.COMMON_SIGNUP_FAIL));
        }
        else if (notificationName.equals("SIGNUP_SUCCESSFUL")) {
            // With the flag set, the modal success dialog is shown; without it, a long toast
            // appears and a SignUpActivity has its fields cleared.
            if(activity.getResources().getBoolean(R.bool.showLoginSuccessDialog)){
                showLoginSuccessDialog();
            }else{
                String message = activity.getString(R.string.SIGNUP_ACCOUNT_REGISTER_SUCCESS);
                showToast(message);
                if(activity instanceof SignUpActivity){
                    ((SignUpActivity)activity).clearFields();
                }
            }
        }
        else if(notificationName.equals("PASSWORD_RECOVERY_SUCCESSFUL")) {
            showToast(activity.getResources().getString(
                    R.string.FORGOT_PASSWORD_RECOVERY_SUCCESSFUL));
            // The toast comes first, and then showScreen is called, but only when the activity is
            // a ForgotPasswordActivity.
            if(activity instanceof ForgotPasswordActivity){
                ((ForgotPasswordActivity)activity).showScreen();
            }

        } else if (notificationName.equals("RESET_PASSWORD_SUCCESSFUL")) {
            // z3 receives LAUNCH_LOGIN before the success toast is shown, and the toast uses the
            // activity still held.
            z3("LAUNCH_LOGIN");
            showToast(activity.getResources().getString(
                    R.string.RESET_PASSWORD_SUCCESSFUL));
        }else if (notificationName.equals("SHOW_PASSWORD_RECOVERY_FAILED_MESSAGE")) {
            handleErrorCode((String) notification.getBody());

        }else if (notificationName.equals("SHOW_RESET_PASSWORD_FAILED_MESSAGE")) {
            handleErrorCode((String) notification.getBody());

        }else if(notificationName.equals("HANDLE_ERROR_CODES"))
        {
            handleErrorCode((String)notification.getBody());

        }
    }

    @Override
    public void loginWithDeviceJson(JSONObject login) {
        userProxy = (UserProxy) y3().O3("USER_PROXY");
        try{
            //hide the keyboard to view loading screen
            hideKeyboard();

            //check for internet connection
            if (!NetworkUtil.isNetworkAvailable(activity.getApplicationContext())) {
                showAlert(activity.getString(R.string.LOGIN_ALERT_TITLE_ERROR), activity.getString(R.string.COMMON_INTERNET_ACCESS_IS_REQUIRED));
                return;
            }

            String displayString = activity.getString(R.string.COMMON_AUTHENTICATING_LOGIN);
            if(LoadingDialog.getInstance() == null){
                LoadingDialog.init(activity);
            }
            LoadingDialog.getInstance().show(displayString, "", false);

            userProxy.loginWithDeviceJson(login);


        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loginWithJsonAlt(JSONObject login) {
        // Keeps an existing userProxy and looks one up only when none is held, unlike the other
        // request methods, which always fetch it again.
        if(userProxy == null){
            userProxy = (UserProxy) y3().O3("USER_PROXY");
        }

        try{
            //hide the keyboard to view loading screen
            hideKeyboard();

            //check for internet connection
            if (!NetworkUtil.isNetworkAvailable(activity.getApplicationContext())) {
                showAlert(activity.getString(R.string.LOGIN_ALERT_TITLE_ERROR), activity.getString(R.string.COMMON_INTERNET_ACCESS_IS_REQUIRED));
                return;
            }

            String displayString = activity.getString(R.string.COMMON_AUTHENTICATING_LOGIN);
            if(LoadingDialog.getInstance() == null){
                LoadingDialog.init(activity);
            }
            LoadingDialog.getInstance().show(displayString, "", false);

            userProxy.loginWithJsonAlt(login);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void signUp(JSONObject userInput) {
        userProxy = (UserProxy) y3().O3("USER_PROXY");
        LoadingDialog.getInstance().show(activity.getString(R.string.PLEASE_WAIT), "", false);
        // The tenantCode string resource is sent along with the user's input.
        userProxy.register(userInput, activity.getString(R.string.tenantCode));
    }

    @Override
    public void forgotPassword(JSONObject userInput) {
        userProxy = (UserProxy) y3().O3("USER_PROXY");
        LoadingDialog.getInstance().show(activity.getString(R.string.PLEASE_WAIT), "", false);
        userProxy.recoverPassword(userInput);
    }

    @Override
    public void resetPassword(JSONObject userInput) {
        userProxy = (UserProxy) y3().O3("USER_PROXY");
        LoadingDialog.getInstance().show(activity.getString(R.string.PLEASE_WAIT), "", false);
        userProxy.resetPassword(userInput);
    }
}
