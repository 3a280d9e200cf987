/*
 * Declares the reader-side operations that ReaderWebBridge calls in response to page script.
 * Several getters supply the replies to getData requests, and the void methods carry out actions
 * such as TTS control, navigation, downloads and settings. Most parameters arrive as the
 * JSONObject or raw string the script sent.
 */
package com.tordenex.reader.bridge;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

public interface ReaderMediator extends c_2 {
    void stopTtsPlayback();

    /**
     * The bridge passes null when the script's parameters have no visibility key.
     */
    void setMenuVisibility(Boolean visible);

    void openPspActivity();

    void openUrlInTab(JSONObject urlJson);

    String getLocaleCookieJson();

    void openContentWithScheme(String scheme, JSONObject params);

    void reshowTtsPlayer();

    void setPropertyValue(String value);

    void refreshLayout();

    void closeBook();

    String getBookPathPrefix();

    void setLoggedOutResult();

    /**
     * The bridge treats null as "no page settings yet" and only then applies a font size sent by
     * script.
     */
    JSONObject getPageSettings();

    void startWebViewActionMode();

    /**
     * getData dataType 25 reports the negation of this value.
     */
    Boolean isTablet();

    String getAjaxConfigJson();

    void setTtsPlaying();

    String getBookAuthor();

    /**
     * Receives the raw stringParams text, the request's callbackId and false from performAction
     * action 135.
     */
    void runNativeRequest(String data, int indexPath, boolean show);

    Boolean isNativeFeedsEnabled();

    void requestPersonalAssessment(JSONObject params);

    void finishPersonalAssessment();

    /**
     * The bridge uses action codes 4, 5 and 6 for script actions 118, 120 and 125.
     */
    void handleAssetDownloadAction(int action, JSONObject data);

    boolean logGAEvent(JSONObject data);

    void openWidget(JSONObject params);

    void setSpineId(String data);

    void createGotoPageDialog();

    void restoreTtsPlayer();

    void showReaderChrome();

    void searchTextInDb(JSONObject data);

    void runSubscribedRequest(String payload, String type, boolean isDeeplinking);

    void setSystemUiVisible(Boolean show);

    void updateCurrentPage(String value);

    Boolean isNetworkAvailable();

    String getSearchDbStatus();

    String getTestResult(String testId);

    void openTest(String testId);

    String getBookId();

    String getSessionToken();

    void trackEvent(String action, String label);

    void setBookStyle(JSONObject params);

    void onSelectionOverlapChecked(JSONObject params);

    void pushBackHistory(JSONObject params);

    void setPageList(String data);

    void pauseWebView();

    void setBookmarkTitle(String title);

    void onBookLaunched();

    void showToast(String message);

    void enablePspRendering();

    void setReaderSettings(JSONObject params);
}
