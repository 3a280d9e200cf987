/*
 * Manages the signed-in user's session by sending login, registration and password requests to the
 * reading service, storing the results in the local database, and publishing outcomes as named
 * notifications. Each request runs on an AsyncTask: the background step sends the HTTP call and
 * parses the reply, and onPostExecute dismisses the loading dialog and sends the notification. A
 * successful login goes through handleLoginResponse, which compares the reply with
 * previousUserData (the record last read from the database) to choose between wiping and inserting
 * a new user or updating the stored one. Database results come back asynchronously through
 * update(), so most database calls are preceded by addObserver(this), and update() removes that
 * registration before acting on the event's name. The altServiceEnabled and modelTypeCheckEnabled
 * flags decide whether the base URL may move to the profile's client id and whether a changed
 * model type counts as a user change.
 */
package com.tordenex.main.bookshelf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.download2.AnalyticsTracker;
import app.download2.AppConstants;
import app.download2.ServiceManager;
import app.download2.SessionState;
import app.download2.StoragePaths;

import app.ui.dialog.LoadingDialog;
import app.core.event.AppEvent;
import app.common.net.HttpClient2;

import com.taldatra.util.FileDownloader;
import com.taldatra.util.ImageCacheLoader;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.ReaderSettings;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.mediator.OpenPageFacade;

import framework.mvc.core.base.interfaces.UserIdAware;
import framework.mvc.core.base.patterns.proxy.BaseBridge;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as an observer of both the database helper and the file downloader; their events arrive in
 * update() as AppEvent objects.
 */
public class UserProxy extends BaseBridge implements Observer, UserIdAware {
    /**
     * In-memory profile, filled from the stored record in update() and read by login() for the
     * client id and user name.
     */
    private UserProfile profile;
    /**
     * Database helper whose results are delivered back through update().
     */
    private OpenPageDatabaseHelper mainController;
    private FileDownloader fileDownloader;
    /**
     * Most recent login task; login() cancels it if still running, while loginWithJson replaces it
     * without cancelling.
     */
    private AsyncTask<Void, Void, Void> loginTask;
    /**
     * Stored user record from the last LOGIN_DATA_FETCHED event; it is set to null on a user
     * switch and on LOGIN_NO_DATA, so null means no known earlier user.
     */
    private JSONObject previousUserData = null;
    /**
     * Set to true when a login replaces an earlier stored user and false on a same-user login;
     * when the switch branch runs with no earlier id, it keeps its previous value.
     */
    private Boolean hadPreviousUser = false;
    /**
     * Gates switching the base URL to the client id and, together with modelTypeCheckEnabled, the
     * model-type comparison.
     */
    private boolean altServiceEnabled = false;
    private Boolean modelTypeCheckEnabled = false;

    /**
     * The database helper and file downloader are assigned here, not in the constructors, so they
     * stay null until initialize has run.
     */
    @Override
    protected void initialize(String name) {
        super.initialize(name);
        this.profile = new UserProfile();
        this.mainController = OpenPageDatabaseHelper.getInstance();
        this.fileDownloader = FileDownloader.getInstance();
    }

    public UserProxy() {
    }

    public UserProxy(String reference) {
        super(reference);
    }

    /**
     * Sends the logout call in the background without waiting for it; failures are only printed,
     * and the reply is ignored.
     */
    private void sendLogoutRequest() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient2 client = new HttpClient2();
                try {
                    client.request(ApiUrls.getLogoutUrl(), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    // Check if user modelType is changed
    private Boolean isModelTypeChanged(JSONObject jsonObject, JSONObject savedObject) {
        if (altServiceEnabled && modelTypeCheckEnabled) {
            try {
                int savedModelType = savedObject.getInt("rapplesModelType");
                int loginModelType = jsonObject.getInt("rapplesModelType");
                return savedModelType != loginModelType;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Wipes the user's files under the base path, sparing any OpenPageDatabase.db file and any
     * directory that still had entries (see deleteRecursively).
     */
    private void clearUserData() {
        String basePath = StoragePaths.getInstance().getBasePath();
        File basePathFile = new File(basePath);
        deleteRecursively(basePathFile);
    }

    /**
     * Removes the cached user image so that the next loadUserImage call downloads it again; the
     * result of delete is ignored.
     */
    private void deleteCachedImage() {
        String userImage = StoragePaths.getInstance().getUserImagePath();
        File file = new File(userImage);
        file.delete();
    }

    /**
     * A reply with an "error" key goes to the exception handler with its error and message; a
     * reply that isn't JSON reports LOGIN_FAILED with "0".
     */
    private void handlePasswordRecoverResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("error")) {
                String error = jsonObject.optString("error");
                String message = jsonObject.optString("message");
                this.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
                return;
            }
            this.sendNotification("PASSWORD_RECOVERY_SUCCESSFUL");
        } catch (Exception e) {
            e.printStackTrace();
            this.sendNotification("LOGIN_FAILED", "0");
        }
    }

    /**
     * Same handling as the recovery reply, but success is reported as RESET_PASSWORD_SUCCESSFUL.
     */
    private void handlePasswordResetResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("error")) {
                String error = jsonObject.optString("error");
                String message = jsonObject.optString("message");
                this.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
                return;
            }
            this.sendNotification("RESET_PASSWORD_SUCCESSFUL");
        } catch (Exception e) {
            e.printStackTrace();
            this.sendNotification("LOGIN_FAILED", "0");
        }
    }

    /**
     * Registers for the downloader's events before starting, so that completion reaches update();
     * the final argument is the event name that update() routes to onUserImageDownloaded.
     */
    private void downloadUserImage() {
        this.fileDownloader.addObserver(this);
        String userImagePath = StoragePaths.getInstance().getBasePath();
        String imageName = "user" + AppConstants.pngExtension;
        String imageUrl = profile.getImageUrl();
        this.fileDownloader.download(imageUrl, userImagePath, imageName, "successLoadingUserImage");
    }

    /**
     * Resets the base URL to the fixed default; used after failed logins and whenever the
     * alternate service is disabled.
     */
    private void useDefaultServer() {
        ApiUrls.setBaseUrl("https://ops.reader-service.example/ops");
    }

    /**
     * After this, the profile's imageUrl holds the local file path instead of the remote URL.
     */
    private void onUserImageDownloaded(String imagePath) {
        profile.setImageUrl(imagePath);
        this.sendNotification("USER_IMAGE_DOWNLOADED", imagePath);
    }

    /**
     * Decides whether a login belongs to the stored user or to a different one, and either
     * replaces all stored data or updates the stored record.
     */
    public void handleLoginResponse(JSONObject loginResponse) {

        // optInt gives 0 when the error value isn't numeric; nothing is stored on this path.
        if (loginResponse.has("error")) {
            int error = loginResponse.optInt("error");
            String message = loginResponse.optString("message");
            this.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
            return;
        }

        String bookshelfId;
        String previousBookshelfId;
        try {
            // A missing userId throws and returns early, but AppGlobals.currentBookshelfId is
            // already set if only the earlier record's lookup fails.
            bookshelfId = loginResponse.getString("userId");
            AppGlobals.currentBookshelfId = bookshelfId;

            Log.d("Deeplinking", "previousUSerLoginData---" + (previousUserData != null));
            // An empty string here means no earlier user was loaded from the database.
            previousBookshelfId =
                    previousUserData != null ? previousUserData.getString("userId") : "";
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // With no earlier record, this is always false, because the null savedObject is caught
        // inside isModelTypeChanged.
        Boolean isModelTypeChanged = isModelTypeChanged(loginResponse, previousUserData);

        // Example: stored userId "a1" with login "a1" and the same model type takes the update
        // branch; login "b2", or a changed model type, takes the switch branch.
        if (!bookshelfId.equals(previousBookshelfId) || previousBookshelfId == ""
                || bookshelfId == ""
                || isModelTypeChanged) {
            //User has changed
            if (ImageCacheLoader.getExistingInstance() != null) {
                // The image cache is reset only if it has already been created, so that the new
                // user never sees the old user's images.
                ImageCacheLoader.getExistingInstance().reset();
            }
            sendNotification("clearBookshelfSort");
            sendNotification("clearSubjectFilter");

            DownloadManagerProxy dlmp;
            // Pending asset downloads are dropped when the download proxy is registered.
            dlmp = (DownloadManagerProxy) OpenPageFacade.getInstance()
                    .retrieveProxy("DOWNLOAD_PROXY");
            if (dlmp != null) dlmp.clearAssetQueue();

            // The backup receiver, when one is set, is sent code 130 with an empty bundle.
            if (ServiceManager.getInstance().backupReceiver != null) {
                Bundle bundle = new Bundle();
                ServiceManager.getInstance().backupReceiver.send(130, bundle);
            }

            // Table contents are wiped before the new user's record is inserted.
            this.mainController.deleteTablesContent(true);

            // Reference comparison: it is false only when previousBookshelfId is the literal ""
            // assigned above, that is, when no earlier record existed.
            if (previousBookshelfId != "") {
                hadPreviousUser = true;
            }
            // Cleared so that the next LOGIN_DATA_FETCHED event repopulates it with the new user's
            // record.
            previousUserData = null;
            // Registered before the insert so the helper's resulting event reaches update(), which
            // then unregisters.
            this.mainController.addObserver(this);


            try {
                // Stored with the record and read back as the logged-in state in update().
                loginResponse.put("loggedIn", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Files are deleted only when switching away from an earlier user, not on a first
            // login.
            if (hadPreviousUser) { // Clear all user data.
                clearUserData();
            }
            this.mainController.insertUserInfo(loginResponse);
        } else {
            // Same user and same model type: the stored record is updated in place.
            hadPreviousUser = false;
            // This is treated as an update of the stored fields.
            try {
                // Defaults to "" when the reply has no token, which clears the session token
                // below.
                String accessToken = "";
                if (loginResponse.has("accessToken"))
                    accessToken = loginResponse.getString("accessToken");
                loginResponse.put("loggedIn", true);
                // The cached image is dropped so that a changed image URL is fetched again.
                deleteCachedImage();
                this.mainController.addObserver(this);
                this.mainController.updateUserInfo(loginResponse);

                SessionState.getInstance().setToken(accessToken);
                // login() adds this key only when the alternate service is enabled; loginWithJson
                // never adds it.
                if (loginResponse.has("altServiceURL")) {
                    String altServiceURL = loginResponse.getString("altServiceURL");
                    mainController.updateAltServiceUrl(altServiceURL);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only this branch calls notifyLoggedIn; the switch branch ends with the insert.
            this.notifyLoggedIn();
        }
    }

    /**
     * Reloads the stored user record; the helper's answer arrives in update().
     */
    public void resetController() {
        this.mainController.addObserver(this);
        this.mainController.loadUserInfo();
    }

    /**
     * Rewrites role as "2" for teacher or "2", "1" for student or "1", and "3" for anything else,
     * ignoring case: "Teacher" becomes "2", "admin" becomes "3". If role is missing, getString
     * throws and the reply is left unchanged.
     */
    public void normalizeRole(JSONObject loginResponse) {
        try {
            String role = loginResponse.getString("role");
            role = role.toLowerCase();
            if (role.equals("teacher") || role.equals("2"))
                loginResponse.put("role", "2");
            else if (role.equals("student") || role.equals("1"))
                loginResponse.put("role", "1");
            else loginResponse.put("role", "3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works depth first. A directory is deleted only if it had no entries when listed, so
     * directories that held files remain as empty shells. Files named OpenPageDatabase.db are
     * always kept.
     */
    public void deleteRecursively(File path) {
        if (path == null) return;
        if (path.isDirectory()) {
            String[] children = path.list();
            for (int i = 0; i < children.length; i++) {
                deleteRecursively(new File(path, children[i]));
            }
            // The directory is deleted only if it had no entries
            if (children.length == 0)
                path.delete();
        } else {
            if (!path.getName().equals("OpenPageDatabase.db"))
                path.delete();
        }
    }

    /**
     * Like normalizeRole, but it returns "" for unknown roles instead of "3" and does not modify
     * anything. Role names are matched ignoring case, numeric codes exactly: "STUDENT" gives "1",
     * "3" gives "".
     */
    public String mapRoleToCode(String role) {
        String rl = "";
        Log.d("", "inside of chk role ********* role=" + role);
        if (role.equalsIgnoreCase("teacher") || role.equals("2"))
            rl = "2";
        else if (role.equalsIgnoreCase("student") || role.equals("1"))
            rl = "1";
        return rl;
    }

    /**
     * Uses the cached user image if present, otherwise downloads it.
     */
    public void loadUserImage() {
        // An existing local copy is reported straight away and no network request is made.
        String userImagePath = StoragePaths.getInstance().getUserImagePath();
        File userImage = new File(userImagePath);
        if (userImage.exists()) {
            onUserImageDownloaded(userImagePath);
        } else {
            downloadUserImage();
        }
    }

    public UserProfile getProfile() {
        return this.profile;
    }

    /**
     * Registers first so that the helper's reply to the logged-in write reaches update().
     */
    public void notifyLoggedIn() {
        this.mainController.addObserver(this);
        this.mainController.setUserLoggedIn(true);
    }

    /**
     * Sends body as JSON text to the recovery endpoint in the background; onPostExecute runs on
     * the main thread, hides the loading dialog and reports the outcome.
     */
    public void recoverPassword(final JSONObject body) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Carries the raw reply from the background step to onPostExecute; null means the
            // request failed.
            String response = null;

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient2 client = new HttpClient2();
                try {
                    // baseUrl is read at request time, so any alternate URL set by an earlier
                    // login applies.
                    String url = ApiUrls.baseUrl + "/user/password/recover";

                    response = client.request(url, body.toString(), null);
                } catch (Exception ex) {
                    response = null;
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                LoadingDialog p = LoadingDialog.getInstance();
                if (p != null) {
                    p.hideLoading();
                }

                // A null reply means the HTTP call threw; it is reported as LOGIN_FAILED with "0",
                // the same as a login communication error.
                if (response != null) {
                    handlePasswordRecoverResponse(response);
                } else {
                    // communication error
                    sendNotification("LOGIN_FAILED", "0");
                }
                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    /**
     * Same flow as recoverPassword, but it targets the reset endpoint and uses the reset reply
     * handler.
     */
    public void resetPassword(final JSONObject body) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            String response = null;

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient2 client = new HttpClient2();
                try {
                    String url = ApiUrls.baseUrl + "/user/password/reset";
                    response = client.request(url, body.toString(), null);
                } catch (Exception ex) {
                    response = null;
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                LoadingDialog p = LoadingDialog.getInstance();
                if (p != null) {
                    p.hideLoading();
                }

                if (response != null) {
                    handlePasswordResetResponse(response);
                } else {
                    // communication error
                    sendNotification("LOGIN_FAILED", "0");
                }
                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    public void setAltServiceEnabled(boolean enabled) {
        this.altServiceEnabled = enabled;
    }

    public void setModelTypeCheckEnabled(Boolean enabled) {
        this.modelTypeCheckEnabled = enabled;
    }

    /**
     * Applies the status and then always sends the logout request, whatever the argument.
     */
    public void setLoggedInStatus(Boolean isUserLoggedIn) {
        Log.d("Deeplinking", "UserProxy - SetUserLoggedInStatus---" + isUserLoggedIn);
        applyLoggedInStatus(isUserLoggedIn);
        sendLogoutRequest();
    }

    /**
     * Both branches store logged-in as false. Only the false branch registers for the helper's
     * reply; the true branch clears the profile's flag directly.
     */
    public void applyLoggedInStatus(Boolean isUserLoggedIn) {
        Log.d("Deeplinking", "UserProxy - setUserStatus--" + isUserLoggedIn);
        if (isUserLoggedIn) {
            this.mainController.setUserLoggedIn(false);
            this.profile.setLoggedIn(false);
        } else {
            this.mainController.addObserver(this);
            this.mainController.setUserLoggedIn(false);
        }
    }

    /**
     * True after a login that replaced an earlier stored user; see the switch branch in
     * handleLoginResponse.
     */
    public Boolean getHadPreviousUser() {
        return hadPreviousUser;
    }

    /**
     * Builds the request body from the profile, sends it to the login endpoint, and on success
     * normalizes the reply and passes it to handleLoginResponse.
     */
    public void login(final UserProfile profile,
                      final Boolean includeOrganizationCode, final Boolean includeDeviceInfo) {
        // A running login is cancelled with interruption; a cancelled AsyncTask skips
        // onPostExecute, so only the newest login reports a result.
        if (loginTask != null) {
            if (loginTask.getStatus() != AsyncTask.Status.FINISHED) {
                Log.d("logintask", "asynctask canceled");
                loginTask.cancel(true);
            }
        }

        loginTask = new AsyncTask<Void, Void, Void>() {
            JSONObject response = null;

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient2 client = new HttpClient2();

                // The client id doubles as the alternate service URL; it replaces the base URL
                // only when the feature is on and the id is non-empty.
                String altServiceURL = profile.getClientId();
                if (altServiceEnabled && !altServiceURL.equals("")) {
                    ApiUrls.setBaseUrl(altServiceURL);
                }
                JSONObject jsonOBject = null;

                try {
                    jsonOBject = new JSONObject(profile.toJson());
                    // The comparison runs before rapplesModelType is stripped from the request
                    // body.
                    Boolean isModelTypeChanged = isModelTypeChanged(jsonOBject, previousUserData);
                    if (jsonOBject.has("rapplesModelType")) {
                        // Remove modelType from requesting body
                        jsonOBject.remove("rapplesModelType");
                    }
                    // A model-type change clears the session token, so the old token is not kept.
                    if (isModelTypeChanged) {
                        // Clear access token when the model type changed.
                        SessionState.getInstance().setToken("");
                    }
                    // The two flags drop optional fields from the body.
                    if (!includeOrganizationCode) {
                        jsonOBject.remove("organizationCode");
                    }
                    if (!includeDeviceInfo) {
                        jsonOBject.remove("deviceInfo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If building the body failed, jsonOBject is null; the resulting exception is
                // caught below, leaving response null.
                try {
                    String results = client.request(ApiUrls.baseUrl + "/user/login/",
                            jsonOBject.toString(), null);

                    try {
                        // keep only the outermost JSON object of the response
                        int indexStart = results.indexOf("{");
                        int indexEnd = results.lastIndexOf("}");
                        String cleanResults = results.substring(indexStart, indexEnd + 1);
                        response = new JSONObject(cleanResults);
                    } catch (JSONException e) {
                        response = null;
                        // Any parse or transport failure falls back to the default server and is
                        // recorded in Crashlytics.
                        useDefaultServer();
                        e.printStackTrace();

                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } catch (Exception ex) {
                    response = null;
                    useDefaultServer();
                    ex.printStackTrace();

                    FirebaseCrashlytics.getInstance().recordException(ex);
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (response != null) {

                    // A reply with an error is reported and the dialog dismissed; nothing is
                    // stored.
                    if (response.has("error")) {
                        String error = response.optString("error");
                        String message = response.optString("message");
                        sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
                        LoadingDialog.getInstance().dismiss();
                        return;
                    }

                    // Tags the reply with the service used: model type 1 and an empty URL for the
                    // default service, or 2 with the client id, which also becomes the base URL.
                    // The next login compares these tags.
                    if (altServiceEnabled) {
                        try {
                            String altServiceURL = profile.getClientId();
                            response.put("altServiceURL", altServiceURL);
                            if (altServiceURL.equals("")) {
                                response.put("rapplesModelType", 1);
                            } else {
                                ApiUrls.setBaseUrl(altServiceURL);
                                response.put("rapplesModelType", 2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        useDefaultServer();
                    }

                    // The role is normalized before handleLoginResponse stores the record.
                    normalizeRole(response);

                    try {
                        // Unless ReaderSettings.active is set, the stored email is overwritten
                        // with the login user name.
                        if (!ReaderSettings.active)
                            response.put("email", profile.getUserName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handleLoginResponse(response);
                    sendNotification("SUCCESSFUL LOGIN");
                } else {
                    useDefaultServer();

                    // communication error
                    sendNotification("LOGIN_FAILED", "0");
                }
                // Reached on both success and communication failure; only the error-reply path
                // returns earlier.
                LoadingDialog.getInstance().dismiss();
                super.onPostExecute(result);

            }
        };
        loginTask.execute();
    }

    /**
     * Logs in with a request body built by the caller; platform, when given, is sent with it. The
     * response is handled as in login.
     */
    public void loginWithJson(final JSONObject login, final String platform) {
        // Unlike login(), this neither cancels a running login nor handles the alternate service
        // or the email override; platform is added to the caller's own object.
        loginTask = new AsyncTask<Void, Void, Void>() {
            JSONObject response = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (platform != null) login.put("platform", platform);
                    String results = new HttpClient2().request(ApiUrls.baseUrl + "/user/login/",
                            login.toString(), null);
                    // Applies the same outermost-brace trimming as login(); any failure, including
                    // a missing brace, leaves response null.
                    response = new JSONObject(results.substring(results.indexOf("{"),
                            results.lastIndexOf("}") + 1));
                } catch (Exception ex) {
                    response = null;
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The dialog is dismissed first, so every outcome below leaves it closed.
                LoadingDialog.getInstance().dismiss();
                if (response == null) {
                    sendNotification("LOGIN_FAILED", "0");
                } else if (response.has("error")) {
                    sendNotification("INITIALIZE_EXCEPTION_HANLDER", response.optString("error"),
                            response.optString("message"));
                } else {
                    normalizeRole(response);
                    handleLoginResponse(response);
                    sendNotification("SUCCESSFUL LOGIN");
                }
            }
        };
        loginTask.execute();
    }

    /**
     * Both this and the next wrapper pass a null platform, so no platform key is added.
     */
    public void loginWithDeviceJson(JSONObject login) {
        loginWithJson(login, null);
    }

    public void loginWithJsonAlt(JSONObject login) {
        loginWithJson(login, null);
    }

    /**
     * Adds orgCode to the caller's body and posts it to the registration endpoint; the result is
     * reported as SIGNUP_SUCCESSFUL, SIGNUP_FAILED or the exception handler.
     */
    public void register(final JSONObject body, final String orgCode) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            JSONObject response = null;

            @Override
            protected Void doInBackground(Void... params) {
                HttpClient2 client = new HttpClient2();

                try {
                    body.put("orgCode", orgCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String results = client.request(ApiUrls.baseUrl + "/user/register/",
                            body.toString(), null);
                    // Applies the same outermost-brace trimming as login(); a failure in either
                    // catch leaves response null and ends as SIGNUP_FAILED.
                    try {
                        // keep only the outermost JSON object of the response
                        int indexStart = results.indexOf("{");
                        int indexEnd = results.lastIndexOf("}");
                        String cleanResults = results.substring(indexStart, indexEnd + 1);

                        response = new JSONObject(cleanResults);
                    } catch (JSONException e) {
                        response = null;
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    response = null;
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // Loading is hidden at the start; the error path returns before the dismiss at the
                // end.
                LoadingDialog loadingDialog = LoadingDialog.getInstance();
                if (loadingDialog != null) {
                    loadingDialog.hideLoading();
                }

                if (response != null) {
                    // communication ok
                    if (response.has("error")) {
                        String error = response.optString("error");
                        String message = response.optString("message");
                        sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
                        return;
                    }

                    sendNotification("SIGNUP_SUCCESSFUL");
                } else {
                    // communication error
                    sendNotification("SIGNUP_FAILED");
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    /**
     * Unregisters from the helper first, so each addObserver call receives exactly one event; the
     * file downloader's registration is not removed here.
     */
    @Override
    public void update(Observable observable, Object data) {
        this.mainController.removeObserver(this);
        AppEvent de = (AppEvent) data;

        // No stored user: the earlier record is forgotten and the state is reported as logged out.
        if (de.name.equals("LOGIN_NO_DATA")) {
            previousUserData = null;
            profile.setLoggedIn(false);
            this.sendNotification("LOGIN_STATE_FETCHED", false);
        } else if (de.name.equals("LOGIN_FAILED")) {
            this.sendNotification("LOGIN_FAILED", de.data);
        } else if (de.name.equals("LOGIN_STATE_FETCHED")) {
            // For this event, data is the stored Boolean logged-in state.
            profile.setLoggedIn((Boolean) de.data);

            this.sendNotification("LOGIN_STATE_FETCHED", de.data);
        } else if (de.name.equals("successLoadingUserImage")) {
            this.onUserImageDownloaded((String) de.data);
        } else if (de.name.equals("LOGIN_DATA_FETCHED")) {
            Log.d("Deeplinking", "UserProxy-- LoginDataFetched");
            JSONObject jsonOBject = (JSONObject) de.data;
            try {
                String bookshelfId = jsonOBject.getString("userId");
                // An empty stored id counts as logged out, and previousUserData is left as it was.
                if (bookshelfId.equals("")) {
                    this.sendNotification("LOGIN_STATE_FETCHED", false);
                } else {
                    // Kept for handleLoginResponse to compare against the next login.
                    previousUserData = jsonOBject;
                    String userName = jsonOBject.has("name") ? jsonOBject.getString("name") : "";
                    profile.setUserName(userName);
                    String userId = jsonOBject.has("userId") ? jsonOBject.getString("userId") : "";
                    profile.setUserId(userId);
                    ApiUrls.setUserId(userId);
                    SessionState.getInstance().setUserId(userId);
                    boolean loggedIn =
                            jsonOBject.has("loggedIn") ? jsonOBject.getBoolean("loggedIn") : false;
                    profile.setLoggedIn(loggedIn);

                    String organizationCode =
                            jsonOBject.has("organizationCode") ? jsonOBject.getString("organizationCode") : "";
                    // The display name receives organizationCode, while the organization code
                    // receives orgId (optString gives "" when absent).
                    profile.setDisplayName(organizationCode);
                    String role = jsonOBject.has("role") ? jsonOBject.getString("role") : "";

                    String orgId = jsonOBject.optString("orgId");
                    profile.setOrganizationCode(orgId);
                    AnalyticsTracker.setCustomDimension4(orgId);

                    // Codes that mapRoleToCode doesn't recognize are stored unchanged: "3",
                    // written by normalizeRole for other roles, maps to "" here and is therefore
                    // stored as "3".
                    String roleCode = mapRoleToCode(role);

                    if (!roleCode.equals("")) {
                        profile.setRole(roleCode);
                        AppGlobals.userRoleCode = roleCode;
                    } else {
                        profile.setRole(role);
                        AppGlobals.userRoleCode = role;
                    }

                    if (jsonOBject.has("userReference"))
                        profile.setUserReference(jsonOBject.getString("userReference"));

                    // Analytics uses the email, else userName, else "undefined"; the profile email
                    // stays "" when the record has none.
                    String email = "";
                    if (jsonOBject.has("email")) {
                        email = jsonOBject.getString("email");
                        // set email for analytics
                        AnalyticsTracker.userId = email;
                    } else {
                        if (jsonOBject.has("userName")) {
                            AnalyticsTracker.userId = jsonOBject.getString("userName");
                        } else {
                            AnalyticsTracker.userId = "undefined";
                        }
                    }
                    profile.setEmail(email);

                    String imageUrl =
                            jsonOBject.has("imageUrl") ? jsonOBject.getString("imageUrl") : "";
                    profile.setImageUrl(imageUrl);

                    // Restores the session token from the stored record; it is "" when absent.
                    String accessToken =
                            jsonOBject.has("accessToken") ? jsonOBject.getString("accessToken") : "";
                    SessionState.getInstance().setToken(accessToken);

                    // Not always available
                    String uaId =
                            jsonOBject.has("userReference_ua_id") ? jsonOBject.getString("userReference_ua_id") : "";
                    profile.setUserReferenceUaId(uaId);

                    String altServiceURL = "";
                    // The stored alternate URL is applied only when the feature is on and the URL
                    // is non-empty.
                    if (jsonOBject.has("altServiceURL") && altServiceEnabled) {
                        altServiceURL = jsonOBject.getString("altServiceURL");
                        if (!altServiceURL.equals("")) {
                            ApiUrls.setBaseUrl(altServiceURL);
                        }
                    }

                    // The model type is copied into the profile only when the alternate service is
                    // enabled.
                    if (altServiceEnabled && jsonOBject.has("rapplesModelType")) {
                        int rapplesModelType = jsonOBject.getInt("rapplesModelType");
                        profile.setRapplesModelType(rapplesModelType);
                    }

                    this.sendNotification("LOGIN_STATE_FETCHED", loggedIn);
                }
                // Runs for empty and non-empty stored ids alike; a JSONException above skips it
                // and leaves the profile partly filled.
                this.loadUserImage();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores into the userId field declared outside this class, separate from the profile's user
     * id.
     */
    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

}
