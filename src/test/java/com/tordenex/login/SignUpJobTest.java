/*
 * Signs up a new account from the login screen's link and then logs in with it, and checks that a
 * password mismatch and a taken address are refused. Setup builds the login screen, types the
 * server address, taps the sign-up link and pauses login while the sign-up screen is on top. fill
 * types the fields, sets the birth date through the date picker and ticks the acceptance box.
 * After a success, login is resumed and used again with its server field still filled in.
 */
package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing up from the login screen's link, then logging in with the new account. */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest {

    @Rule
    public final StandInServer server = new StandInServer();
    /**
     * The controller is kept so that login can be paused while sign-up covers it and resumed once
     * sign-up finishes.
     */
    private ActivityController<LoginActivity> loginScreen;
    private LoginActivity login;
    private SignUpActivity signUp;

    @Before
    public void openSignUpScreen() {
        loginScreen = Robolectric.buildActivity(LoginActivity.class, AppRun.start()).setup();
        login = loginScreen.get();
        // Sign-up goes to the server typed into the login screen's field, as login does.
        ((EditText) login.findViewById(R.id.edt_server_add)).setText(server.url());
        login.findViewById(R.id.txtSignUp).performClick();
        // Waits for the sign-up screen that the link opens, clearing the started list.
        Intent next = AppRun.nextStarted(login, 5000);
        loginScreen.pause();
        signUp = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
    }

    private void fill(String email, String password, String confirm) {
        text(R.id.edt_username, "Nora");
        text(R.id.edt_lastname, "Newcomer");
        text(R.id.edt_email, email);
        text(R.id.edt_password, password);
        text(R.id.edt_confirm_password, confirm);
        // The birth date comes from the date picker that a tap on the field opens.
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at (0, 0) is sent, as the end of a tap, with the current uptime as
        // both down and event time.
        signUp.findViewById(R.id.edt_dob).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so 4 is May: the field then reads 17/05/2001.
        picker.updateDate(2001, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker's callback write the date before the box is
        // ticked.
        shadowOf(Looper.getMainLooper()).idle();
        signUp.findViewById(R.id.cb_acceptance).performClick();
    }

    private void text(int id, String value) {
        ((EditText) signUp.findViewById(id)).setText(value);
    }

    @Test
    public void newAccountIsRegisteredAndCanLogIn() {
        fill("new.reader@example.com", "nora-pass", "nora-pass");
        assertEquals("17/05/2001", ((EditText) signUp.findViewById(R.id.edt_dob)).getText().toString());
        signUp.findViewById(R.id.btn_signup).performClick();

        // The server answers with success: the success dialog's link leads back to login.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.login_link) != null, 20000));
        // The wait above made sure the latest dialog is the success alert holding the login link.
        Dialog success = ShadowDialog.getLatestDialog();
        success.findViewById(R.id.login_link).performClick();
        // The link closes sign-up, and resuming login mirrors returning to it.
        assertTrue(signUp.isFinishing());
        loginScreen.resume();
        // The welcome mail goes to the new address only on a successful sign-up.
        assertTrue(stubserver.StubServer.mailTo("new.reader@example.com").get(0).startsWith("Welcome"));

        ((EditText) login.findViewById(R.id.edt_organization)).setText(login.getString(R.string.tenantCode));
        ((EditText) login.findViewById(R.id.edt_username)).setText("new.reader@example.com");
        ((EditText) login.findViewById(R.id.edt_password)).setText("nora-pass");
        login.findViewById(R.id.btn_login).performClick();
        // A new account also meets the terms screen on its first login.
        AppRun.agreeToTerms(login);
        assertEquals(BookshelfActivity.class.getName(), AppRun.nextStarted(login, 20000).getComponent().getClassName());
    }

    @Test
    public void takenAddressAndBadInputAreRefused() {
        // Differing passwords are refused on the screen, so the toast is read at once without
        // waiting.
        fill("alice@example.com", "secret1", "secret2");
        signUp.findViewById(R.id.btn_signup).performClick();
        assertEquals(signUp.getString(R.string.COMMON_PASSWORD_DOESNT_MATCH), ShadowToast.getTextOfLatestToast());

        // Matching passwords now let the request reach the server.
        text(R.id.edt_confirm_password, "secret1");
        signUp.findViewById(R.id.btn_signup).performClick();
        // The server answers error 35: the address is already someone's user name.
        String taken = signUp.getString(R.string.SERVICE_ERROR_USERNAME_ALREADY_EXISTS);
        assertTrue(AppRun.waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // No mail goes to an address that is refused, so no welcome mail is sent to its owner.
        assertEquals(0, stubserver.StubServer.mailTo("alice@example.com").size());
    }
}
