/*
 * Login screen that collects organization, user name, password and an optional server address,
 * builds a UserProfile and passes it to the LoginView presenter's performLogin. onCreate sets up
 * AppUtils and the language, sets the layout and the default base URL. It then calls initViews,
 * which finds the widgets, reads resource flags and calls initLoginForm. initLoginForm sends
 * INITIALIZE_LOGIN so that onResult stores the presenter. The forgot-password and sign-up links
 * apply the typed server address, open their screens and remove DEEPLINKING_PROXY. The field
 * contents, and whether the loading dialog was showing, are saved across recreation, and login is
 * sent again if the dialog was up.
 */
package com.tordenex.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.login.controller.LoginScreenMediatorHandler;
import com.tordenex.login.view.LoginView;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultCallback;
import com.tordenex.main.bookshelf.UserProfile;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.mediator.OpenPageFacade;

import f.a.a.a.b.c_2;

import app.ui.dialog.LoadingDialog;

public class LoginActivity extends BaseActivity implements ResultCallback {

    /**
     * A single listener serves the login button, the show-password box, the alternate-service
     * button and both links, and chooses the action by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_login:
                    attemptLogin();
                    break;
                case R.id.cb_show_password:
                    togglePasswordVisibility(v);
                    break;
                case R.id.altServiceURLSetting:
                    // Switches between VISIBLE and INVISIBLE, so the hidden server row still keeps
                    // its space in the layout.
                    if (serverAddressLayout.getVisibility() == View.VISIBLE)
                        serverAddressLayout.setVisibility(View.INVISIBLE);
                    else
                        serverAddressLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.txtForgotPassword:
                    // Both links remove the deep-linking proxy after starting their screen.
                    openForgotPassword();
                    destroyDeepLinkingProxy();
                    break;
                case R.id.txtSignUp:
                    openSignUp();
                    destroyDeepLinkingProxy();
                    break;
            }
        }
    };
    private Resources resources;
    public Button loginButton;
    private EditText usernameField;
    private EditText organizationField;
    private EditText passwordField;
    private EditText serverAddressField;
    private TextView forgotPasswordLink;
    private TextView signUpLink;
    private CheckBox showPasswordCheckBox;
    private ImageButton altServiceButton;
    private LinearLayout serverAddressLayout;
    private LoginView presenter;
    /**
     * Copied from the useAltServiceURL resource in initViews. It decides whether the settings
     * button shows and whether the server field is read.
     */
    private boolean useAltServiceUrl = false;
    private AppUtils appHelper;
    /**
     * Stays "" until readServerAddress runs. It is sent as the client id and chooses the Rapples
     * model type.
     */
    private String serverAddress = "";
    private OpenPageFacade registry;

    private void bindListeners() {
        loginButton.setOnClickListener(clickListener);
        showPasswordCheckBox.setOnClickListener(clickListener);
        altServiceButton.setOnClickListener(clickListener);
        // The two links may be missing from the layout, so they are null-checked. The other
        // widgets are used without a check.
        if (forgotPasswordLink != null)
            forgotPasswordLink.setOnClickListener(clickListener);
        if (signUpLink != null)
            signUpLink.setOnClickListener(clickListener);
        // listen to request submission, by pressing enter key after filling password field
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP counts, so one Enter press starts one login and not two for key
                // down and key up.
                if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
    }

    private void readServerAddress() {
        serverAddress = serverAddressField.getText().toString();
    }

    /** Points the requests at the typed server address, as login does; an empty field keeps the built-in one. */
    private void applyServerAddress() {
        // When the flag is off, the base URL stays as onCreate set it.
        if (useAltServiceUrl) {
            readServerAddress();
            ApiUrls.setBaseUrl(serverAddress);
        }
    }

    private void openForgotPassword() {
        applyServerAddress();
        Intent launchActivity = new Intent(this, ForgotPasswordActivity.class);
        launchActivity.putExtra("resetPassword", false);
        startActivity(launchActivity);
    }

    private void openSignUp() {
        applyServerAddress();
        Intent launchActivity = new Intent(this, SignUpActivity.class);
        startActivity(launchActivity);
    }

    private void setAltServiceVisibility(int visibility) {
        // The visibility is changed only when it differs from the current one.
        if (altServiceButton.getVisibility() != visibility) {
            altServiceButton.setVisibility(visibility);
        }
    }

    /**
     * Initialization of view required on screen.
     */
    private void initLoginForm() {
        String buttonText = getResources().getString(R.string.LOGIN_SHOW_PASSWORD);
        showPasswordCheckBox.setText(" " + buttonText);
        String signUp_link_text = getString(R.string.LOGIN_SIGNUP_TEXT);
        if (signUpLink != null) {
            signUpLink.setText(Html.fromHtml(signUp_link_text));
        }
        //Initialize data model mediator
        registry.registerCommand("INITIALIZE_LOGIN", new LoginScreenMediatorHandler());
        // presenter is expected to be set through onResult by this call, because onResume and
        // attemptLogin use it without a null check.
        registry.sendNotification("INITIALIZE_LOGIN", this);
        bindListeners();
    }

    /**
     * Building request model object.
     */
    private UserProfile buildLoginRequest() {

        // The password is not trimmed, while the organization and user name are.
        String password = passwordField.getText().toString();

        String deviceId = appHelper.getDeviceId(this);
        UserProfile profile = new UserProfile();
        profile.setDeviceId(deviceId);
        profile.setTablet(getResources().getBoolean(R.bool.isTablet));
        profile.setAndroidVersion(appHelper.getAndroidVersion());
        profile.setDeviceName(appHelper.getDeviceName());
        profile.setAuthenticationMode("2");
        profile.setOrganizationCode(organizationField.getText().toString().trim());
        profile.setUserName(usernameField.getText().toString().trim());
        profile.setPassword(password);
        profile.setClientId(serverAddress);
        // Only for the Rapples model: type 1 when serverAddress is empty, else type 2. Without the
        // alternate-URL flag serverAddress is never read from the field, so it stays "" and the
        // type is 1.
        if (getResources().getBoolean(R.bool.isRapplesModel)) {
            if (serverAddress.equals("")) {
                profile.setRapplesModelType(1);
            } else {
                profile.setRapplesModelType(2);
            }
        }

        return profile;
    }


    private void togglePasswordVisibility(View v) {

        // v must be a CheckBox; every caller passes showPasswordCheckBox.
        CheckBox checkbox = (CheckBox) v;
        if (checkbox.isChecked()) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
            // The typeface is set again after each input-type change, so the password keeps the
            // user-name field's font whether it is shown or masked.
            passwordField.setTypeface(usernameField.getTypeface());
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setTypeface(usernameField.getTypeface());
        }
        // Moves the cursor to the end of the text after the input type changes.
        passwordField.setSelection(passwordField.getText().length());
    }

    private void updateAltServiceVisibility() {
        if (useAltServiceUrl) {
            setAltServiceVisibility(View.VISIBLE);
        } else {
            setAltServiceVisibility(View.GONE);
        }
    }

    /**
     * Populate login request and fire login api call.
     * **/
    private void attemptLogin() {
        // Without the flag, serverAddress keeps its earlier value, which starts as "".
        if (useAltServiceUrl) {
            // update the serverAddress from URL field
            readServerAddress();
        }
        UserProfile request = buildLoginRequest();
        presenter.performLogin(request);
    }

    /** Removes the deep linking proxy if it is registered. */
    public void destroyDeepLinkingProxy() {
        // Does nothing when no proxy is registered under that name.
        if (registry.hasProxy("DEEPLINKING_PROXY")) {
            Log.d("Deep", "destroyDataSchemeInstance--Mediator");
            registry.removeProxy("DEEPLINKING_PROXY");
        }
    }

    /*
     * Get window token to coordinate with Password field
     */
    public IBinder getPasswordWindowToken() {
        return passwordField.getWindowToken();
    }

    /**
     * Initialization of views on screen
     */
    public void initViews() {
        registry = OpenPageFacade.getInstance();
        loginButton = (Button) findViewById(R.id.btn_login);

        usernameField = (EditText) findViewById(R.id.edt_username);
        organizationField = (EditText) findViewById(R.id.edt_organization);
        passwordField = (EditText) findViewById(R.id.edt_password);
        passwordField.setTypeface(usernameField.getTypeface());
        serverAddressField = (EditText) findViewById(R.id.edt_server_add);
        showPasswordCheckBox = (CheckBox) findViewById(R.id.cb_show_password);
        altServiceButton = (ImageButton) findViewById(R.id.altServiceURLSetting);
        serverAddressLayout = (LinearLayout) findViewById(R.id.rl_server_add);
        forgotPasswordLink = (TextView) findViewById(R.id.txtForgotPassword);
        signUpLink = (TextView) findViewById(R.id.txtSignUp);

        // The organization field is hidden when showOrganization is false, but buildLoginRequest
        // still reads it.
        if (!Boolean.valueOf(getResources().getBoolean(R.bool.showOrganization))) {
            organizationField.setVisibility(View.GONE);
        }

        useAltServiceUrl = getResources().getBoolean(R.bool.useAltServiceURL);

        updateAltServiceVisibility();

        /**
         * Initialization of view required on screen
         */
        initLoginForm();
    }


    /*
     * Receive result from data model mediator
     */
    @Override
    public void onResult(c_2 presenterObject) {

        presenter = (LoginView) presenterObject;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled. RESULT_OK retries the login, RESULT_CANCELED closes this
        // screen, and any other result code falls through with no action.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                attemptLogin();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppUtils must be initialized before getInstance is called.
        AppUtils.initialize();
        appHelper = AppUtils.getInstance();

        resources = getResources();

        // The language is applied before the layout is set.
        if (resources.getBoolean(R.bool.useLanguageOptionInBookshelf))
            appHelper.applyLanguage(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // Set again on every onCreate, so an address applied by an earlier instance does not carry
        // over.
        ApiUrls.setBaseUrl("https://reader-api.example/api");
        initViews();
        LoadingDialog.init(this);

        if (savedInstanceState != null) {
            organizationField.setText(savedInstanceState.getString("organization"));
            usernameField.setText(savedInstanceState.getString("userName"));
            passwordField.setText(savedInstanceState.getString("password"));
            showPasswordCheckBox.setChecked(savedInstanceState.getBoolean("passwordState"));
            // Applies the restored checkbox state to the restored password's input type.
            togglePasswordVisibility(showPasswordCheckBox);
        }

        if (Boolean.valueOf(getResources().getBoolean(R.bool.showLinksOnLogin)))
            new ActivityHolder(this).showLinks();

        // START_LOGIN was saved as true when LoadingDialog.getInstance() reported it was showing. This re-sends the
        // login after recreation, which needs presenter from initViews.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("START_LOGIN"))
                attemptLogin();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("DeepLinking", "LoginActivity---onDestroy()");
    }

    @Override
    protected void onPause() {
        // Applies the password input type that matches the checkbox state before pausing.
        togglePasswordVisibility(showPasswordCheckBox);
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Relies on presenter having been set during onCreate.
        presenter.setActivity(this);

        // Re-binds the dialog to this activity only when an instance exists and is not showing, so
        // a dialog that is showing is left alone.
        if (LoadingDialog.getInstance() != null && !LoadingDialog.getInstance().isShowing())
            LoadingDialog.init(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("organization", organizationField.getText().toString().trim());
        outState.putString("userName", usernameField.getText().toString().trim());
        // Saved untrimmed, the same way buildLoginRequest reads it.
        outState.putString("password", passwordField.getText().toString());
        outState.putBoolean("passwordState", showPasswordCheckBox.isChecked());
        // START_LOGIN is written only when LoadingDialog.getInstance() is non-null. Otherwise getBoolean reads false
        // on restore.
        if (LoadingDialog.getInstance() != null) {
            outState.putBoolean("START_LOGIN", LoadingDialog.getInstance().isShowing());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        Log.d("onTouchEvent", "-----onTouchEvent----");

        // A touch that no child view consumes hides the soft keyboard of the focused view.
        // Returning true marks the event as handled.
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (this.getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        return true;
    }


}
