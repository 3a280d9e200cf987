/*
 * Covers password recovery, from asking for a recovery mail to a bad recovery code. One test asks
 * for the mail on the forgot-password screen. One opens the mailed ereader link through the
 * deep-link screen to reach the reset screen, saves a new password and logs in with it. The last
 * refuses a made-up code. The helpers keep one order: the login screen with the server typed in, a
 * tap on its forgot-password link, then the link. Sent mails are read back through
 * StubServer.mailTo, keyed by address.
 */
package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;

import app.common.net.HttpClient2;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Forgotten password: the server mails a recovery link; the link opens the reset screen. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /** The login screen with the stand-in's address typed into its server field; its forgot-password link applies it. */
    private LoginActivity loginScreen() {
        // Launched from the screen the splash start opens, as a user would reach it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, AppRun.start()).setup().get();
        ((EditText) login.findViewById(R.id.edt_server_add)).setText(server.url());
        return login;
    }

    private String recoveryLink(String mail) {
        Matcher link = Pattern.compile("ereader://\\S+").matcher(mail);
        // The whole mail is the failure message, so a missing link shows what was sent.
        assertTrue(mail, link.find());
        return link.group();
    }

    /** The user asked for recovery on the login screen (with the server typed in), then taps the mailed link. */
    private ForgotPasswordActivity openResetScreen(String link) {
        // The tap opens the forgot-password screen, which clearStarted then drops, so openLink's
        // look-up finds only the screen the link opens.
        loginScreen().findViewById(R.id.txtForgotPassword).performClick();
        AppRun.clearStarted();
        // openLink builds the deep-link activity, moves the main looper on 2 s for its splash and
        // then waits for the screen it hands on to.
        Intent next = AppRun.openLink(link);
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
    }

    /**
     * Both fields get the same value, so the outcome depends on the server's answer to the code.
     */
    private void saveNewPassword(ForgotPasswordActivity reset, String password) {
        ((EditText) reset.findViewById(R.id.edtNewPassword)).setText(password);
        ((EditText) reset.findViewById(R.id.edtConfirmPassword)).setText(password);
        reset.findViewById(R.id.btnSaveNewPassword).performClick();
    }

    @Test
    public void forgotPasswordMailsARecoveryLink() {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.txtForgotPassword).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                AppRun.nextStarted(login, 5000)).setup().get();
        EditText email = forgot.findViewById(R.id.edtEmailAddress);
        // The mailbox checked below is the trimmed address, so the screen is expected to trim the
        // spaces before sending.
        email.setText(" bob@example.com ");
        forgot.findViewById(R.id.btnForgotPassword).performClick();

        String sent = forgot.getString(R.string.FORGOT_PASSWORD_RECOVERY_SUCCESSFUL);
        assertTrue(AppRun.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 20000));
        // A successful request empties the field.
        assertEquals("", email.getText().toString());
        List<String> mails = stubserver.StubServer.mailTo("bob@example.com");
        // Exactly one mail: a second send would be a duplicate recovery.
        assertEquals(1, mails.size());
        assertTrue(recoveryLink(mails.get(0)).contains("recoveryCode="));
    }

    @Test
    public void recoveryLinkSetsANewPasswordThatLogsIn() throws Exception {
        // The recovery is requested by posting straight to the server, without the screens, so a
        // mail with a real code exists for the link.
        new HttpClient2().post(server.url() + "/user/password/recover", "{\"userName\":\"bob@example.com\"}", (JSONArray) null);
        ForgotPasswordActivity reset = openResetScreen(recoveryLink(stubserver.StubServer.mailTo("bob@example.com").get(0)));
        // A link that carries a code opens the screen with its reset part shown.
        assertEquals(android.view.View.VISIBLE, reset.findViewById(R.id.resetPasswordLayout).getVisibility());

        saveNewPassword(reset, "bob-new-pass");

        // A saved password leads back to the login screen, with a success toast.
        Intent next = AppRun.nextStarted(reset, 20000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(reset.getString(R.string.RESET_PASSWORD_SUCCESSFUL), ShadowToast.getTextOfLatestToast());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The new password only works if the reset reached the server; the terms come again on
        // this login, so they are agreed to.
        AppRun.submitLogin(login, server.url(), "bob@example.com", "bob-new-pass");
        AppRun.agreeToTerms(login);
        assertEquals(BookshelfActivity.class.getName(), AppRun.nextStarted(login, 20000).getComponent().getClassName());
    }

    @Test
    public void wrongRecoveryCodeIsRefusedAndTheScreenStays() {
        // A hand-made link whose code the server never issued; the address is a real user's, so
        // only the code can be refused.
        ForgotPasswordActivity reset = openResetScreen("ereader://reset?recoveryCode=NOTACODE&useremail=bob@example.com");

        saveNewPassword(reset, "bob-new-pass");

        String invalid = reset.getString(R.string.SERVICE_ERROR_RECOVERYCODE_INVALID);
        assertTrue(AppRun.waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(reset.isFinishing());
        // No screen opened: the user stays on the reset screen to try again.
        assertEquals(null, shadowOf(reset).getNextStartedActivity());
    }
}
