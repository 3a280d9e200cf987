/*
 * Drives the login screen end to end against the server the rule runs. Each test builds the login
 * activity from the screen the splash start opens, fills the form through AppRun and checks where
 * control goes next: the bookshelf on success, an alert or a toast on a server error, and a local
 * toast for an empty field. A successful sign-in passes through the terms-of-use screen, and its
 * result has to be handed back to login before the login goes on.
 */
package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;

import app.download2.SessionState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in on the login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * Its url() is the address that every login form here is pointed at.
     */
    @Rule
    public final StandInServer server = new StandInServer();
    private LoginActivity login;

    @Before
    public void openLoginScreen() {
        // AppRun.start runs the splash screen until it opens its next screen, with up to 60 s
        // since waits of 5 s or more are tripled, and that intent launches login as a real start
        // would.
        login = Robolectric.buildActivity(LoginActivity.class, AppRun.start()).setup().get();
    }

    /**
     * submitLogin has to come first, because agreeToTerms takes the terms screen that the sign-in
     * press started for a result.
     */
    private void logIn(String user, String password) {
        AppRun.submitLogin(login, server.url(), user, password);
        AppRun.agreeToTerms(login);
    }

    @Test
    public void rightPasswordOpensTheUsersBookshelf() {
        logIn("alice@example.com", "alice-pass");

        // Polls for up to 20000 ms, tripled to 60000, and then clears the started list so later
        // look-ups see only new screens.
        Intent next = AppRun.nextStarted(login, 20000);
        assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
        BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class, next).setup().get();
        // The shelf loads its books in the background, so this polls until the "organization" tab
        // holds exactly two; the null check covers the time before any list exists.
        assertTrue(AppRun.waitFor(() -> shelf.getBooksForTab("organization") != null
                && shelf.getBooksForTab("organization").size() == 2, 20000));
        assertEquals("b100", shelf.getBooksForTab("organization").get(0).getBookId());
        // The loaded login gives the session its user id.
        assertEquals("u1001", SessionState.getInstance().getUserId());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() {
        logIn("alice@example.com", "wrong");

        // The server answers error 1, which the login screen shows as an alert.
        assertTrue(alertShown(login.getString(R.string.SERVICE_ERROR_INVALID_USERNAME_OR_PASSWORD)));
        // agreeToTerms cleared the started list, so null here means no screen opened after the
        // terms: the user stays on login.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void unknownUserIsToldSo() {
        logIn("nobody@example.com", "x");

        // Error 23 is shown as a toast rather than an alert.
        String expected = login.getString(R.string.SERVICE_ERROR_USERNAME_DOESNT_EXIST);
        assertTrue(AppRun.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        // This calls submitLogin without agreeToTerms, since no terms screen is expected for a
        // refused form.
        AppRun.submitLogin(login, server.url(), "alice@example.com", "");

        // Read at once with no wait: the refusal happens within the click.
        assertEquals(login.getString(R.string.COMMON_PLEASE_PROVIDE_ALL_INPUTS), ShadowToast.getTextOfLatestToast());
        // Every other sign-in press here starts the terms screen for a result; none here shows no
        // request went ahead.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void termsOfUseShowTheirLinkThatOpensTheTerms() {
        // The terms screen is opened without agreeing, so only its own link is exercised.
        AppRun.submitLogin(login, server.url(), "alice@example.com", "alice-pass");
        Intent terms = shadowOf(login).getNextStartedActivityForResult().intent;
        TermsOfUseActivity screen = Robolectric.buildActivity(TermsOfUseActivity.class, terms).setup().get();

        assertEquals(screen.getString(R.string.SIGNUP_TERMS_AND_CONDITIONS), screen.linkText.getText().toString());
        screen.linkText.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
    }

    private boolean alertShown(String message) {
        // All shown dialogs are searched, not only the latest, in case another dialog is shown
        // after the alert. String.valueOf compares the CharSequence message as text, and a missing
        // message becomes "null" rather than throwing.
        return AppRun.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))), 20000);
    }
}
