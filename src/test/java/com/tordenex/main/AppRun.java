package com.tordenex.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.TermsOfUseActivity;

import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.splash.SplashActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as a user would: starts the stand-in server, launches SplashActivity and follows
 * the screens it opens. The app keeps its state in process-wide singletons, so a fresh run (a
 * new process) clears them first; the database file itself stays, as on a device.
 */
public final class AppRun {

    private AppRun() {
    }

    /** A new process: the app's singletons are dropped; stored files and preferences stay. */
    public static void newProcess() {
        if (OpenPageFacade.getInstance() != null) {
            OpenPageFacade.getInstance().release();
        }
        clearStatic(OpenPageDatabaseHelper.class, "instance");
        clearStatic(app.ui.dialog.LoadingDialog.class, "instance");
        clearStatic(com.tordenex.bookshelf.BookshelfFragment.class, "sInstance");
        clearStatic(com.taldatra.util.FileDownloader.class, "instance");
        // No page bridge is left from a reader opened before.
        clearStatic(com.tordenex.reader.bridge.ReaderWebBridge.class, "instance");
        ApiUrls.setUserId("");
    }

    /** Starts the stand-in server on a free port and returns its base URL. */
    public static String startServer() {
        return stubserver.StubServer.start(0);
    }

    public static void stopServer() {
        stubserver.StubServer.stop();
    }

    /** Launches the app from its launcher activity and returns the screen the start leads to. */
    public static Intent start() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        return nextStarted(splash.get(), 20000);
    }

    /** Forgets the screens opened so far, so the next look-up sees only new ones. */
    public static void clearStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Runs the main looper (and the app's background work) until the activity opens another one. */
    public static Intent nextStarted(Activity from, long timeoutMs) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        clearStarted();
        return next[0];
    }

    /**
     * Runs the main looper until the condition holds. Its clock moves on with real time, so
     * delayed posts run too, and background threads get to run in between. A wait of 5 s or more
     * (a server answer, a next screen, a download) gets three times as long, so a slow machine
     * still finishes a working job; it ends as soon as the condition holds. Shorter ones are the
     * tests' fixed pauses (a condition that never holds) and keep their length.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + (timeoutMs >= 5000 ? 3 * timeoutMs : timeoutMs);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Fills in the login screen (the server field pointed at the stand-in) and presses sign-in. */
    public static void submitLogin(Activity login, String server, String user, String password) {
        ((EditText) login.findViewById(R.id.edt_server_add)).setText(server);
        ((EditText) login.findViewById(R.id.edt_organization)).setText("SCHOOL1");
        ((EditText) login.findViewById(R.id.edt_username)).setText(user);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** The first login opens the terms of use; agreeing there hands the result back to login. */
    public static void agreeToTerms(Activity login) {
        Intent terms = shadowOf(login).getNextStartedActivityForResult().intent;
        clearStarted();
        TermsOfUseActivity termsScreen = Robolectric.buildActivity(TermsOfUseActivity.class, terms).setup().get();
        termsScreen.agreeButton.performClick();
        shadowOf(login).receiveResult(terms, shadowOf(termsScreen).getResultCode(), shadowOf(termsScreen).getResultIntent());
    }

    /** Starts the app, logs in on its login screen and returns the bookshelf once its books are in. */
    public static BookshelfActivity logIn(String server, String user, String password) {
        return openShelf(server, user, password, true, false).get();
    }

    /**
     * As logIn for a default-server user (model type 1): the server field stays blank, and the
     * default address, which the login screen sets when it is created, is pointed at the stand-in.
     */
    public static BookshelfActivity logInDefaultServer(String server, String user, String password) {
        return openShelf(server, user, password, true, true).get();
    }

    /** As logIn, but returns the shelf's controller, so a test can pause and resume it around a dialog. */
    public static ActivityController<BookshelfActivity> logInController(String server, String user, String password) {
        return openShelf(server, user, password, true, false);
    }

    /**
     * Taps a link to the app (the manifest's scheme): DeeplinkingActivity shows its splash for two
     * seconds, then hands the link on; returns the screen it opens.
     */
    public static Intent openLink(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri));
        Activity link = Robolectric.buildActivity(com.tordenex.datascheme.DeeplinkingActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return nextStarted(link, 20000);
    }

    /** Logs in again on this device after a logout: the terms were agreed to at the first login. */
    public static BookshelfActivity logInAgain(String server, String user, String password) {
        return openShelf(server, user, password, false, false).get();
    }

    /**
     * Starts the app, logs in on its login screen (agreeing to the terms on a first login) and
     * returns the bookshelf's controller once its books are in.
     */
    private static ActivityController<BookshelfActivity> openShelf(String server, String user, String password,
            boolean firstLogin, boolean defaultServer) {
        Activity login = Robolectric.buildActivity(LoginActivity.class, start()).setup().get();
        if (defaultServer) {
            ApiUrls.setBaseUrl(server);
        }
        submitLogin(login, defaultServer ? "" : server, user, password);
        if (firstLogin) {
            agreeToTerms(login);
        }
        Intent next = nextStarted(login, 20000);
        ActivityController<BookshelfActivity> shelf = Robolectric.buildActivity(BookshelfActivity.class, next).setup();
        waitFor(() -> shelf.get().getBooksForTab("organization") != null
                && shelf.get().getBooksForTab("organization").size() > 0, 20000);
        return shelf;
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
