/*
 * Lists the operations a reader screen has to provide, so callers can hold it only as ReaderView
 * and never depend on the implementing class. The contract covers navigation, dialogs, assessment
 * and report screens, text-to-speech and page styling.
 */
package com.tordenex.reader;

import android.webkit.WebView;

import com.taldatra.util.ArchiveReader;
import com.tordenex.bookshelf.model.Book;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

/**
 * Reader screen contract, typed as c_2: the reader menu's screens, the page's bridge calls, back
 * history, search, assessments, text-to-speech, highlights and settings.
 */
public interface ReaderView extends c_2 {

	String requestAjax(String input);

	void handleLongTap();

	void moveToBookmark(String targetSpine);

	void handleOverviewAction(int action, String data);
	
	void navigateFromSearch(String targetSpine);

	void swipeLeft();

	ArchiveReader getBookArchive();

	void createGotoPageDialog();

	void openAssessmentResults();

	void openFeeds();

	void openQuizResults();

	boolean isTtsAvailable();

	void attachWebView(WebView wv);

	void navigateBack();

	void clearBackHistory();

	String getBookStyle();

	void openGlossary();

	void swipeRight();

	Book getBook();

	String getHighlightColorClass();

	String getEnrichmentsJson();

	void openEnrichment(JSONObject options);

	void launchPersonalAssessment();

	void showHighlightColorPopup();

	/**
	 * The size arrives as a String, so any parsing or unit handling belongs to the implementation.
	 */
	void setSpacerHeight(String size);

	void sendXapiEvent(int eventType);

	void generatePersonalAssessment();

	boolean hasPersonalAssessmentResults();

	/**
	 * The append flag is passed through with targetSpine; its meaning is left to the
	 * implementation.
	 */
	void navigateToTopic(String targetSpine, boolean append);

	void checkSelectionOverlapped();

	void initBackHistory();

	boolean hasChapterAssessments();

	void startTextToSpeech();

	void renderBookmark();

	void notifyWindowResized();

	/**
	 * ReaderActions declares the same removeSelection(), so a class implementing both interfaces
	 * supplies a single method for both.
	 */
	void removeSelection();

	void openPsp();

	void handleBackPress();

	void sendTtsCommand(String chapter);

	void saveXapiSnapshot();

	/**
	 * Both the target and the fullscreen value are passed as strings rather than typed values.
	 */
	void setSpineData(String target, String fullscreen);

	void openXapiReport();

	boolean isGlossaryDefined();

	/**
	 * Takes a boxed Boolean, so callers may pass null and implementations must allow for it.
	 */
	void notifyNativeBarsStatus(Boolean b);

	void hideHighlightColorPopup();

	void showSettingsDialog();

}
