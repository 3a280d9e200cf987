package com.tordenex.reader;

import android.webkit.WebView;

import com.taldatra.util.ArchiveReader;
import com.tordenex.bookshelf.model.Book;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

/**
 * Reader screen contract, typed as c_2, covering paging, audio, annotations, bookmarks, dialogs,
 * fullscreen and toolbar state.
 */
public interface ReaderView extends c_2 {

	String formatText(String input);

	void showNotes2();

	void showMessage(String message);

	void showError(int errorCode, String message);
	
	void showError2(String message);

	void enterEditMode();

	ArchiveReader getPreferences();

	void reload();

	void clearSelection();

	void openFeeds();

	void openQuizResults();

	boolean isBookmarked();

	/**
	 * The WebView is passed in rather than created by the view.
	 */
	void attachWebView(WebView wv);

	void playAudio();

	void pauseAudio();

	String getCurrentSelection();

	void saveState();

	void closeMenu();

	Book getBook();

	String getBookTitle2();

	String getPageTitle();

	void renderAnnotations(JSONObject annotations);

	void showHighlights();

	void stopAudio();

	void showToast2(String message);

	void setTextSize(int fontSize);

	void showSettings2();

	boolean isAudioPlaying();

	void setPageState(String string, boolean show);

	void hideNotes();

	void nextPage();

	boolean hasNextPage();

	void startTextToSpeech();

	void renderBookmark();

	void updateProgress();

	void finishReading();

	void openPsp();

	void showTableOfContents();

	void sendTtsCommand(String chapter);

	void toggleBookmark();

	void showDialog(String title, String message);

	void dismissDialog();

	boolean isFullscreen();

	/**
	 * Boxed parameter, so callers can pass null.
	 */
	void setFullscreen(Boolean b);

	void hideToolbar();

	void refreshView();

}
