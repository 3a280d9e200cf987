package com.tordenex.reader.bridge;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

public interface ReaderMediator extends c_2 {
    void showProgress();

    void setMenuVisibility(Boolean visible);

    void resetSelection();

    void openUrlInTab(JSONObject urlJson);

    String getBookTitle();

    void openContentWithScheme(String scheme, JSONObject params);

    void startSearch();

    void setPropertyValue(String value);

    void refreshLayout();

    void closeBook();

    String getBookPathPrefix();

    void showContents();

    JSONObject getPageSettings();

    void showBookmarks();

    Boolean isLocked();

    String getCurrentPage();

    void showSettings();

    String getBookAuthor();

    void requestNavigation(String data, int indexPath, boolean show);

    Boolean isPageBookmarked();

    void showSearchResults(JSONObject params);

    void hideBookmarks();

    void onResultReceived(int requestId, JSONObject result);

    boolean logGAEvent(JSONObject data);

    void setHighlightStyle(JSONObject params);

    void setSpineId(String data);

    void createGotoPageDialog();

    void showNotes();

    void prepareNavigation();

    void setPageAttributes(JSONObject data);

    void openLink(String url, String data, boolean languageChanged);

    void setSpacerVisible(Boolean show);

    void setFontSetting(String value);

    Boolean isNetworkAvailable();

    String getSelectedText();

    String getTestResult(String testId);

    void openTest(String testId);

    String getBookId();

    String getBookVersion();

    void trackEvent(String action, String label);

    void setSearchOptions(JSONObject params);

    void updateViewSettings(JSONObject params);

    void setStyleOptions(JSONObject params);

    void setNotes(String data);

    void clearAnnotationMenu();

    void showError(String message);

    void closeReader();

    void showToast(String message);

    void saveReaderState();

    void setReaderSettings(JSONObject params);
}
