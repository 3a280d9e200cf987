/*
 * Declares every call the screen and the page make on the mediator, in four groups marked by the
 * section comments, with no behaviour of its own; a concrete implementation must supply all of
 * them as well as whatever c_2 declares. BookshelfPopup, for one, holds this type and calls only
 * logout on it.
 */
package com.tordenex.bookshelf.mediator;

import android.os.Bundle;

import com.tordenex.bookshelf.model.Membership;
import com.tordenex.reader.bridge.BookshelfWebBridge;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

/**
 * What the bookshelf screen (BookshelfActivity) and its web page (BookshelfWebBridge) ask of the
 * bookshelf mediator (BookshelfMediator, "BookshelfViewMediator").
 */
public interface BookshelfMediator2 extends c_2 {

	// ---- screen and activity life cycle ----

	void onResume();

	void onLoginSuccess(JSONObject response);

	void handleDataSchemeLaunch();

	boolean hasNoDeeplink();

	void setBookKey(String key);

	/**
	 * BookshelfPopup calls this after dismissing itself and before finishing the activity, and
	 * skips it when no listener was set.
	 */
	void logout();

	// ---- drawer and menus ----

	Bundle buildNavigationBundle();

	boolean showTabsEnabled();

	void showPopupMenu(int xOffset);

	String getUserImageUrl();

	void showLanguageSetting();

	void changeLanguage(String langName);

	void openHelp();

	void showHelpOverlay();

	void openRaiseTicket();

	void openXapiReport();

	void openWebLink(String url, String params);

	void openMyGroups(String bookId, boolean flag);

	// ---- books ----

	int getBookCount();

	boolean hasBooks();

	boolean hasEReaderBooks();

	Membership getBookDetailModel(String bookType);

	String getSearchText();

	void applySearch(String searchText);

	void clearSearch();

	void showSortOptions();

	void sortBooks(String sortingValue);

	/**
	 * Unlike sortBooks, which returns nothing, this hands an int back to the caller for the same
	 * kind of sorting value.
	 */
	int applySortOrder(String sortingValue);

	void clearSubjectFilter();

	void refreshSubscription();

	void loadCoverImage(String bookId);

	void openBook(String bookId);

	void openBookFromState(JSONObject jsonObject);

	void resumeLastBook();

	void addBookForDownload(String bookId);

	void confirmCancel(String bookId);

	void deleteBook(String bookId);

	void deleteBookAndRefresh(String bookId);

	/**
	 * removeFiles is a boxed Boolean, so a caller can pass null as well as true or false.
	 */
	void redownloadBook(String bookId, Boolean removeFiles);

	void borrowBook();

	void buyBook(String bookId);

	void extendBook(String bookId);

	void returnBook(String bookId);

	// ---- the bookshelf web page (xAPI statements and analytics) ----

	void setJavascriptBridge(BookshelfWebBridge bridge);

	boolean hasXapiData();

	String getUserInfoJson();

	void onReaderClosed();

	void trackAnalyticsEvent(String category, String action);
}
