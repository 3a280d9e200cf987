/*
 * Reacts to application-level notifications for the Android activity it holds: s1 dispatches on
 * the notification name, and b0 returns a fixed array of those names. Depending on the name, s1
 * routes the login result to the bookshelf or login screen, updates the user proxy on logout,
 * starts analytics sync and informs the web bridges on a connectivity change, shows error alerts,
 * toasts or a store upgrade dialog, or wipes stored sort or filter preferences. C3 prepares the
 * state the handlers rely on: it calls OpenPageDatabaseHelper.createInstance2, configures a
 * UserProxy from boolean resources and sizes a PageHistory from an integer resource. Alerts,
 * toasts and the upgrade dialog are posted through runOnUiThread, so they reach the main thread
 * whichever thread delivers the notification.
 */
package com.tordenex.main.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import app.download2.AnalyticsTracker;
import app.webview.bridge.JsBridge;
import app.upload.AnnotationUploader;
import app.ui.dialog.LoadingDialog;
import app.ui.dialog.ReaderHelper;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.login.LoginActivity;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.bookshelf.PageHistory;
import com.tordenex.main.bookshelf.StatementSender;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.overview.FilterView;
import com.tordenex.reader.bridge.ReaderWebBridge;

import f.a.a.a.b.c_2;
import f.a.a.a.b.d_2;

public class ApplicationMediator extends f.a.a.a.c.c.a_2 implements c_2 {

    /**
     * Created in C3 and used by h, the login and logout branches and launchNextScreen; null before
     * C3 runs.
     */
    private UserProxy userProxy;
    private Activity activity;
    /**
     * Only set through setOverviewMediator; getOverviewMediator returns null until then.
     */
    private FilterView overviewMediator;
    /**
     * Bounded history built in C3; getBackHistory returns null before that.
     */
    private PageHistory backHistory;

    public ApplicationMediator(Activity activity) {
        super("ApplicationMediator", activity);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void C3(String mediatorName, Object viewComponent) {
        super.C3(mediatorName, viewComponent);
        // The view component must be an Activity, otherwise this cast throws ClassCastException;
        // every later resource lookup in this method goes through it.
        activity = (Activity) viewComponent;
        OpenPageDatabaseHelper.createInstance2(this.activity);
        Boolean useAltService = activity.getResources().getBoolean(R.bool.useAltServiceURL);
        userProxy = new UserProxy("USER_PROXY");
        userProxy.setAltServiceEnabled(useAltService);
        boolean isRapplesReader = activity.getResources().getBoolean(R.bool.isRapplesModel);
        userProxy.setModelTypeCheckEnabled(isRapplesReader);
        Log.d("reader", "application mediator initiated");

        //Initialize back history
        backHistory = new PageHistory();
        // The maximum size comes from an integer resource, so changing the limit needs no code
        // change.
        int historySizeLimit = activity.getResources().getInteger(R.integer.backHistorySizeLimit);
        backHistory.setMaxSize(historySizeLimit);
    }

    public PageHistory getBackHistory() {
        return backHistory;
    }

    public FilterView getOverviewMediator() {
        return overviewMediator;
    }

    public void setOverviewMediator(FilterView overviewMediatorArg) {
        overviewMediator = overviewMediatorArg;
    }

    @Override
    public String[] b0() {
        return new String[]{
                "LOGIN_STATE_FETCHED",
                "USER_LOGGED_OUT",
                "USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED",
                "UPLOAD_STATUS_CHANGE",
                "NETWORK_CONNECTIVITY_CHANGE",
                "APPLICATION_VERSION_NOT_SUPPORTED",
                "clearSubjectFilter",
                "HANDLE_ERROR_CODES",
                "showCustomErrorAlert",
                "clearBookshelfSort"
        };
    }

    @Override
    public void h() {
        // Only when z3 answers false for USER_PROXY is the existing proxy passed to I3;
        // resetController runs in both cases.
        if (!Boolean.valueOf(y3().z3("USER_PROXY"))) {
            y3().I3(userProxy);
        }
        userProxy.resetController();
    }

    @Override
    public void l0(String keyRef) {
        this.b_4 = keyRef;
    }

    @Override
    public void s1(d_2 notification) {

        Log.d("Logout", "Application Mediator---" + notification.getName());
        String msg = notification.getName();

        // A standalone if rather than part of the else-if chain below, so it is checked in
        // addition to that chain; the body is cast to String for the analytics label.
        if (msg.equals("BOOK_UPDATED")) {
            Log.d("Logout", "Application Mediator--checkUserLoginState--" + notification
                    .getBody());
            AnalyticsTracker.trackEvent((OpenPageApplication) activity.getApplication(),
                    "Bookshelf",
                    "Book Updated",
                    (String) notification.getBody());
        }
        if (msg.equals("LOGIN_STATE_FETCHED")) {
            Log.d("Logout", "Application Mediator--checkUserLoginState--" + notification
                    .getBody());
            // When the facade's y3 answers false for DataSchemeMediator, the normal screen launch
            // runs with the body as the login status; otherwise launchWithDataScheme is passed to
            // z3 instead.
            if (!y3().y3("DataSchemeMediator")) {
                Log.d("Deeplinking", "ApplicationMediator--LoginStateFetched--if");
                launchNextScreen((Boolean) notification.getBody());
            } else {
                Log.d("Deeplinking", "ApplicationMediator--LoginStateFetched--else");
                z3("launchWithDataScheme");
            }

        } else if (msg.equals("USER_LOGGED_OUT")) {
            // The body must be a non-null Boolean, since unboxing null here throws
            // NullPointerException; its value is stored as the proxy's logged-in status.
            boolean allSynced = (Boolean) notification.getBody();
            Log.d("deeplinking", "userLoggedOut notification, userStatus: " + allSynced);
            userProxy.setLoggedInStatus(allSynced);
            AnalyticsTracker.trackScreen((OpenPageApplication) activity.getApplication(),
                    "Application",
                    "Logged Out");
        } else if (msg.equals("USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED")) {
            // An expired token always marks the user logged out, regardless of the body.
            userProxy.setLoggedInStatus(false);
        } else if (msg.equals("UPLOAD_STATUS_CHANGE")) {
            ((AnnotationUploader) y3().O3("UPLOAD_PROXY")).handleServiceResult(notification
                    .getBody());
        } else if (msg.equals("NETWORK_CONNECTIVITY_CHANGE")) {
            if (activity != null) {
                ReaderWebBridge readerWebBridge = ReaderWebBridge.getInstance();
                JsBridge jsBridge = ((JsBridge) null).getInstance();

                // One connectivity reading drives both the analytics sync decision and what each
                // bridge is told, so they cannot disagree.
                Boolean isNetConnected = NetworkUtil.isNetworkAvailable(activity
                        .getApplicationContext()) ? true : false;
                //Start sync if network available
                if (isNetConnected) {
                    f.a.a.a.c.b.a_2 facade = y3();
                    // Sync starts only when online and only when z3 answers true for
                    // ANALYTICS_PROXY; going offline just notifies the bridges.
                    if (facade.z3("ANALYTICS_PROXY")) {
                        ((StatementSender) facade.O3("ANALYTICS_PROXY"))
                                .startSync();
                    }
                }

                // Each bridge is notified only if its instance is non-null.
                if (readerWebBridge != null) {
                    readerWebBridge.sendNetworkStatusChange(isNetConnected);
                }
                if (jsBridge != null) {
                    jsBridge.notifyConnectionChange(isNetConnected);
                }
            }
        } else if (msg.equals("showCustomErrorAlert")) {
            String errorMsg = null;
            // A null or empty-string body falls back to the generic connection-problem text; any
            // other body is cast to String, so it must be one.
            if (notification.getBody() == null || notification.getBody().equals("")) {
                errorMsg = activity.getResources().getString(R.string.SERVICE_ERROR_CONNECTION_PROBLEM);
            } else {
                errorMsg = (String) notification.getBody();
            }

            if (activity != null) {
                ReaderHelper readerHelper = ((ReaderHelper) null).getInstance();
                // Copied into a second variable because errorMsg is assigned twice and so cannot
                // be captured by the anonymous Runnable, which needs an effectively final local.
                String msgText = errorMsg;
                Runnable displayErrorMsg = new Runnable() {
                    @Override
                    public void run() {
                        readerHelper.showAlert(activity, msgText, "");
                    }
                };
                activity.runOnUiThread(displayErrorMsg);
            }
        } else if (msg.equals("APPLICATION_VERSION_NOT_SUPPORTED")) {
            // Any existing loading dialog instance is dismissed before the upgrade prompt is
            // built.
            if (((LoadingDialog) null).getInstance() != null) {
                ((LoadingDialog) null).getInstance().dismiss();
            }
            String errorMsg = activity.getResources().getString(R.string.SERVICE_ERROR_APP_UPGRADE);
            // The body's text replaces the default upgrade message only when it is non-null and
            // non-empty; for example a null body keeps SERVICE_ERROR_APP_UPGRADE.
            if (notification.getBody() != null && notification.getBody().toString().length() > 0) {
                errorMsg = notification.getBody().toString();
            }
            Log.d("VERSION_NOT_SUPPORTED", "APPLICATION_VERSION_NOT_SUPPORTED");
            final String url = notification.a();
            // Final copies so the Runnable posted below can capture them.
            final String msg1 = errorMsg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpgradeDialog("", msg1, url);
                }
            });
        } else if (msg.equals("clearSubjectFilter")) {
            clearSubjectFilterPreferences();
        } else if (msg.equals("HANDLE_ERROR_CODES")) {
            showErrorCode((String) notification.getBody());
        } else if (msg.equals("clearBookshelfSort")) {
            clearSortPreferences();
        }
    }

    /**
     * code must be non-null, because a switch on a null String throws NullPointerException, here
     * inside the posted Runnable on the UI thread. Each listed code selects a string resource; for
     * example "120" shows COMMON_REVOKED_MSG, while an unlisted code such as "999" leaves msg
     * empty and no toast appears.
     */
    public void showErrorCode(final String code) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = "";
                switch (code) {
                    case "-1":
                        msg = activity.getResources().getString(R.string.SERVICE_ERROR_SESSION_EXPIRED);
                        break;
                    case "9":
                        msg = activity.getString(R.string.SERVICE_ERROR_INVALID_GROUP_ID);
                        break;
                    case "56":
                        msg = activity.getString(R.string.SERVICE_ERROR_INVALID_GROUP_CODE);
                        break;
                    case "62":
                        msg = activity.getString(R.string.SERVICE_ERROR_INVALID_USER);
                        break;
                    case "60":
                        msg = activity.getString(R.string.SERVICE_ERROR_INVALID_GROUP);
                        break;
                    case "53":
                        msg = activity.getString(R.string.SERVICE_ERROR_INVALID_INVITE);
                        break;
                    case "6":
                        msg = activity.getString(R.string.SERVICE_ERROR_NO_GROUP_DETAIL_FETCHED);
                        break;
                    case "120":
                        msg = activity.getString(R.string.COMMON_REVOKED_MSG);
                        break;
                    case "61":
                        msg = activity.getString(R.string.SERVICE_ERROR_INVITE_EMAIL_NOT_FOUND);
                        break;
                    case "7":
                        msg = activity.getString(R.string.SERVICE_ERROR_GROUP_NOT_JOINED);
                        break;
                    case "59":
                        msg = activity.getString(R.string.SERVICE_ERROR_EMAIL_DOESNT_MATCH);
                        break;
                    case "55":
                        msg = activity.getString(R.string.SERVICE_ERROR_GROUP_ALREADY_JOINED);
                        break;
                    case "138":
                        msg = activity.getString(R.string.SERVICE_ERROR_INVALID_OPERATION);
                        break;
                    case "28":
                        msg = activity.getString(R.string.SERVICE_ERROR_INVALID_SUBSCRIPTION);
                        break;
                    case "58":
                        msg = activity.getString(R.string.SERVICE_ERROR_SUBSCRIPTION_NOT_FOUND);
                        break;
                    case "57":
                        msg = activity.getString(R.string.SERVICE_ERROR_ACCESS_LEVEL_NOT_FOUND);
                        break;

                }
                if (msg.length() > 0)
                    AppUtils.showToast(activity, msg, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * A status of true opens the bookshelf and false opens login; the current activity is then
     * finished so it leaves the back stack. A null status fails on unboxing at the first check,
     * the exception is caught and printed, and no screen is launched.
     */
    private void launchNextScreen(Boolean status) {
        Intent intent;
        try {
            if (status) {
                Log.d("DataScheme", "ApplicationMediator--launch bookshelf");
                // The bookshelf id is set to the logged-in user's own id before the bookshelf
                // opens.
                AppGlobals.currentBookshelfId = userProxy.getProfile().userId;
                intent = new Intent(activity, BookshelfActivity.class);
                BookshelfMediator mediator = (BookshelfMediator) y3().N3("BookshelfViewMediator");
                // If N3 returns a non-null BookshelfMediator, REORDER_TO_FRONT brings an existing
                // BookshelfActivity forward instead of starting a new one, and the previous-user
                // cleanup below does not run.
                if (mediator != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else {
                    Boolean hadDeletePreviousUser = userProxy.getHadPreviousUser();
                    // The flag is both passed to the new activity and, when true, acted on here by
                    // deleting downloaded content before launch.
                    intent.putExtra("deleteDownloadContent", hadDeletePreviousUser);
                    if (hadDeletePreviousUser) {
                        AppUtils.deleteDownloadedContent(activity, false);
                    }

                }
            } else {
                Log.d("Logout", "launch login");
                intent = new Intent(activity, LoginActivity.class);


            }
            activity.startActivity(intent);
            activity.finish();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void clearSortPreferences() {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences("sortType", activity.MODE_PRIVATE);
        // Removes every key in the sortType preferences file; commit writes synchronously before
        // returning.
        sharedPreferences.edit().clear()
                .commit();
    }

    private void clearSubjectFilterPreferences() {
        SharedPreferences sharedPreferences = activity
                .getSharedPreferences("subjectFilter", activity.MODE_PRIVATE);
        // Same as clearSortPreferences but for the subjectFilter file.
        sharedPreferences.edit().clear()
                .commit();
    }

    private void showUpgradeDialog(String title, String msg, String upgradeUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg).setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.COMMON_OK_CAPS), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String appPackageName = activity.getPackageName();
                try {
                    // Opens the store listing for this app's own package through the market
                    // scheme; if no activity handles that scheme, ActivityNotFoundException
                    // triggers the fallback to the web store page.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        builder.show();
    }
}
