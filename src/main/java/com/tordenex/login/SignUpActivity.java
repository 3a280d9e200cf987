/*
 * Sign-up screen that checks user name, mail, password and its confirmation, plus last name, date
 * of birth and the acceptance box when resources ask for them. It then builds a JSONObject for
 * presenter.signUp when a network is present. The calendar field is shared state: the date picker
 * writes it, and formatDate reads it both for the shown date of birth and for the "dateOfBirth"
 * value sent. onCreate wires the listeners, then sends INITIALIZE_LOGIN without registering it, so
 * the command must already be registered for onResult to set presenter before setActivity runs.
 */
package com.tordenex.login;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.login.view.LoginView;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultCallback;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.webview.WebviewActivity;

import f.a.a.a.b.c_2;

import app.ui.dialog.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements ResultCallback {
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping Sign in only finishes this screen, which returns to whatever screen opened
            // it.
            if (v.getId() == R.id.btn_signup) {
                submitSignUp();

            } else if (v.getId() == R.id.txtSignIn) {
                finish();

            } else if (v.getId() == R.id.acceptance_text) {
                openTermsPage();
            } else if (v.getId() == R.id.cb_acceptance) {
                // A tap on the acceptance box recomputes the button's opacity.
                updateSignUpButtonState();
            }
        }
    };

    private void updateSignUpButtonState() {
        // Full opacity needs both a checked box and a filled date; otherwise the button is dimmed
        // to 0.5. It stays clickable, and submitSignUp checks the box again itself.
        if (acceptanceCheckBox.isChecked() && dobField.getText().length() > 0) {
            signUpButton.setAlpha((float) 1.0);
        } else {
            signUpButton.setAlpha((float) 0.5);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the confirm-password field's window token from getPasswordWindowToken.
        inputMgr.hideSoftInputFromWindow(getPasswordWindowToken(), 0);
    }


    private EditText usernameField;
    private EditText passwordField;
    private EditText lastNameField;
    private EditText confirmPasswordField;
    private EditText emailField;
    private EditText dobField;
    private Button signUpButton;
    private TextView signInLink;
    private TextView acceptanceText;
    private LoginView presenter;
    private CheckBox acceptanceCheckBox;
    private CheckBox promotionCheckBox;

    private void initViews() {
        usernameField = (EditText) findViewById(R.id.edt_username);
        emailField = (EditText) findViewById(R.id.edt_email);
        passwordField = (EditText) findViewById(R.id.edt_password);
        passwordField.setTypeface(usernameField.getTypeface());
        confirmPasswordField = (EditText) findViewById(R.id.edt_confirm_password);
        confirmPasswordField.setTypeface(usernameField.getTypeface());
        lastNameField = (EditText) findViewById(R.id.edt_lastname);

        dobField = (EditText) findViewById(R.id.edt_dob);

        signUpButton = (Button) findViewById(R.id.btn_signup);
        signInLink = (TextView) findViewById(R.id.txtSignIn);

        acceptanceText = (TextView) findViewById(R.id.acceptance_text);
        acceptanceCheckBox = (CheckBox) findViewById(R.id.cb_acceptance);
        promotionCheckBox = (CheckBox) findViewById(R.id.cb_promotion);

    }

    /**
     * Shows the empty-fields toast and returns true for null or empty text, so the caller just
     * returns.
     */
    private boolean isEmptyField(String fieldStr) {
        if (TextUtils.isEmpty(fieldStr)) {
            showToast(getResources().getString(R.string.SIGNUP_EMPTY_FIELDS_MSG));
            return true;
        }
        return false;
    }

    private void openTermsPage() {
        String collinsTermLink = getString(R.string.SIGNUP_COLLINS_TERMS_CONDITION_LINK);
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", collinsTermLink);
        intent.putExtra("isEnrichmentSecured", false);
        intent.putExtra("title", getString(R.string.SIGNUP_TERMS_AND_CONDITIONS));
        startActivity(intent);
    }

    /**
     * Stores the picked date in calendar, whose months are zero-based as in DatePicker, then
     * refreshes the field and the button.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            updateDobField();
        }

    };


    private void showDobPicker() {
        Calendar c2 = Calendar.getInstance();
        // calendar starts at now, so on first opening the default year is capped at the present
        // year minus DOB_validation. Later openings keep an older picked year.
        int defaultYear = calendar.get(Calendar.YEAR);
        int presentYear = c2.get(Calendar.YEAR);
        if (defaultYear >= (presentYear - getResources().getInteger(R.integer.DOB_validation))) {
            defaultYear = presentYear - getResources().getInteger(R.integer.DOB_validation);
        }

        DatePickerDialog dateDailog = new DatePickerDialog(SignUpActivity.this, dateSetListener, defaultYear, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) {
            private final boolean mInitialized = true;

            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                int showAlertAt = getContext().getResources().getInteger(R.integer.DOB_validation);
                Calendar c2 = Calendar.getInstance();
                int presentYear = c2.get(Calendar.YEAR);
                // keep the picked date at least DOB_validation years before today
                if ((dayOfMonth > c2.get(Calendar.DAY_OF_MONTH) && monthOfYear >= c2.get(Calendar.MONTH)) && year >= (presentYear - showAlertAt)) {
                    updateDate(presentYear - showAlertAt, c2.get(Calendar.MONTH), c2.get(Calendar.DAY_OF_MONTH));
                } else if (monthOfYear > c2.get(Calendar.MONTH) && year >= (presentYear - showAlertAt)) {
                    updateDate(presentYear - showAlertAt, c2.get(Calendar.MONTH), dayOfMonth);
                } else if (year > (presentYear - showAlertAt)) {
                    updateDate(presentYear - showAlertAt, monthOfYear, dayOfMonth);
                } else {
                    super.onDateChanged(view, year, monthOfYear, dayOfMonth);
                }
            }
        };
        dateDailog.show();

    }

    private void showToast(String msg) {
        AppUtils.showToast(SignUpActivity.this, msg, Toast.LENGTH_LONG);
    }

    /**
     * Holds the current moment until a date is picked. It is read by formatDate and written by
     * dateSetListener.
     */
    Calendar calendar = Calendar.getInstance();

    private String formatDate(String String_Date) {


        // Locale.US keeps the digits and separators the same on every device locale, and the
        // pattern is applied to calendar and not to the field text.
        SimpleDateFormat sdf = new SimpleDateFormat(String_Date, Locale.US);

        return sdf.format(calendar.getTime());


    }

    private void updateDobField() {
        // Shown as day, month and four-digit year separated by slashes.
        String formattedDate = formatDate("dd/MM/yyyy");
        dobField.setText(formattedDate);
        updateSignUpButtonState();
    }

    private void submitSignUp() {
        hideKeyboard();
        // A visible but unchecked acceptance box stops sign-up silently, with no toast.
        if (acceptanceCheckBox != null && (acceptanceCheckBox.getVisibility() != View.GONE)) {
            if (!acceptanceCheckBox.isChecked()) {
                return;
            }
        }
        String usernameStr = usernameField.getText().toString().trim();
        String emailStr = emailField.getText().toString().trim();
        // Both passwords are trimmed, so spaces at either end play no part in the match or the
        // length check.
        String passwordStr = passwordField.getText().toString().trim();
        String confirmPasswordStr = confirmPasswordField.getText().toString().trim();
        String lastNameStr = null;
        // These resource flags decide whether last name and date of birth are required and whether
        // they are sent.
        boolean containsLastNameField = getResources().getBoolean(R.bool.sendLastNameField);
        boolean containsDobField = getResources().getBoolean(R.bool.sendDOBField);
        if (containsLastNameField) {
            lastNameStr = lastNameField.getText().toString().trim();
            if (isEmptyField(lastNameStr))
                return;
        }
        if (containsDobField) {
            String dobStr = dobField.getText().toString().trim();
            if (isEmptyField(dobStr))
                return;
        }

        // The checks run in order: empty fields, mismatch, mail pattern, then length. Only the
        // first that fails shows its toast.
        if (usernameStr.equals("") || emailStr.equals("")
                || passwordStr.equals("") || confirmPasswordStr.equals("")) {
            showToast(getResources().getString(R.string.SIGNUP_EMPTY_FIELDS_MSG));

        } else if (!passwordStr.equals(confirmPasswordStr)) {
            showToast(getResources().getString(R.string.COMMON_PASSWORD_DOESNT_MATCH));

        } else if (!Boolean.valueOf(Patterns.EMAIL_ADDRESS.matcher(emailStr).matches())) {

            showToast(getResources().getString(R.string.COMMON_INVALID_EMAIL));
            // On a bad mail address the field takes focus with its text selected for retyping, and
            // the keyboard is asked to show.
            emailField.setSelectAllOnFocus(true);
            emailField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);

        } else if (passwordStr.length() < 6) {
            showToast(getResources().getString(R.string.COMMON_PASSWORD_NOT_VALID));

        } else {
            JSONObject userInputParams = new JSONObject();
            try {
                if (containsLastNameField) {
                    // With last names on, "name" becomes the first name and last name joined by
                    // one space.
                    usernameStr = usernameStr + " " + lastNameStr;
                }
                if (containsDobField)
                    userInputParams.put("dateOfBirth", formatDate("ddMMyyyy"));
                userInputParams.put("name", usernameStr);
                if (containsLastNameField) {
                    userInputParams.put("firstName", usernameField.getText().toString().trim());
                    userInputParams.put("lastName", lastNameField.getText().toString().trim());
                }
                // The promotion box is read whenever the acceptance box is shown; its own
                // visibility is not checked here.
                if (acceptanceCheckBox != null && (acceptanceCheckBox.getVisibility() != View.GONE)) {
                    userInputParams.put("ageConditionAccepted", acceptanceCheckBox.isChecked());
                    userInputParams.put("interestedInPromotions", promotionCheckBox.isChecked());
                }
                // The mail address is sent as the user name.
                userInputParams.put("userName", emailField.getText().toString().trim());
                userInputParams.put("password", passwordField.getText().toString().trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A network type below 1 is treated as no connection, and then nothing is sent.
            if (NetworkUtil.getNetworkType(this) < 1) {
                showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
            } else {
                presenter.signUp(userInputParams);
            }
        }
    }

    public void clearFields() {
        usernameField.setText("");
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");
        lastNameField.setText("");
        dobField.setText("");
    }

    public IBinder getPasswordWindowToken() {
        return confirmPasswordField.getWindowToken();
    }

    @Override
    public void onResult(c_2 presenterObject) {
        presenter = (LoginView) presenterObject;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        initViews();
        // Sets the starting opacity only when the acceptance box is shown.
        if (acceptanceCheckBox != null && (acceptanceCheckBox.getVisibility() != View.GONE)) {
            updateSignUpButtonState();
        }
        if (promotionCheckBox != null && (promotionCheckBox.getVisibility() != View.GONE)) {
            // Promotions start opted in whenever that box is shown.
            promotionCheckBox.setChecked(true);
        }

        signUpButton.setOnClickListener(clickListener);
        String signin_link_text = getString(R.string.FORGOT_SIGNIN_TEXT_REGISTER);
        signInLink.setText(Html.fromHtml(signin_link_text));
        // LinkMovementMethod makes links inside the HTML text clickable, while the click listener
        // also finishes the screen.
        signInLink.setMovementMethod(LinkMovementMethod.getInstance());
        signInLink.setOnClickListener(clickListener);

        if (acceptanceText != null) {
            String acceptanceMsg = getString(R.string.SIGNUP_COLLINS_ACCEPTANCE_MESSAGE);
            acceptanceText.setText(Html.fromHtml(acceptanceMsg));
            acceptanceText.setMovementMethod(LinkMovementMethod.getInstance());
            acceptanceText.setOnClickListener(clickListener);
        }
        if (acceptanceCheckBox != null && (acceptanceCheckBox.getVisibility() != View.GONE)) {
            acceptanceCheckBox.setOnClickListener(clickListener);
        }
        // listen to the request submission, by pressing the enter after
        // filling password field
        confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    submitSignUp();
                    return true;
                }
                return false;
            }
        });

        // Opens the picker on ACTION_UP and returns true for every touch, so the date field never
        // gets the default touch handling and is not typed into.
        dobField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDobPicker();
                }
                return true;
            }
        });

        OpenPageFacade.getInstance().sendNotification("INITIALIZE_LOGIN", this);
        // Needs presenter to have been set by onResult during the notification above.
        presenter.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds the loading dialog to this activity on every resume.
        LoadingDialog.init(this);
    }

}
