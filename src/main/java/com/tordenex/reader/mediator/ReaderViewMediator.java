/*
 * Connects one open book's reader activity, its WebView script bridge and the shared proxies held
 * by the facade. C3 stores the activity, then h looks up or registers the proxies, loads the
 * current book, opens its archive and starts the local media server; attachWebView creates the
 * bridge, which most other methods forward to and which is null until then. Named notifications
 * arrive through s1, which sends book-detail, download, assessment and toast events on to the
 * activity or the page script. setPageList builds the page tables (pageMaps, pageLinks, pageArray,
 * pageTotal) that the slider, the go-to-page flow and the page counter read. q3 stops the server,
 * clears the activity, book and proxy references and removes the reader proxy.
 */
package com.tordenex.reader.mediator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.ArchiveReader;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.ReaderSettings;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.main.application.ApplicationMediator;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.ContentItem;
import com.tordenex.main.bookshelf.PageHistory;
import com.tordenex.main.bookshelf.StatementSender;
import com.tordenex.main.bookshelf.UserProfile;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.FilterView;
import com.tordenex.reader.PSPActivity;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderView;
import com.tordenex.reader.assessment.AssessmentBridge;
import com.tordenex.reader.bridge.ReaderMediator;
import com.tordenex.reader.bridge.ReaderWebBridge;
import com.tordenex.reader.page.PageNumberDialog;
import com.tordenex.reader.page.PageNumberListener;
import com.tordenex.reader.page.PageSlider;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.l.SettingsCallback;
import com.tordenex.reader.l.SettingsDialog;
import com.tordenex.reader.mediaproxy.MediaProxy;
import com.tordenex.reader.annotation.highlight.HighlightColorPopup;
import com.tordenex.reader.search.mediator.SearchMediator;
import com.tordenex.reader.search.mediator.SearchViewMediator;
import com.tordenex.reader.search.results2.SearchEngine;
import com.tordenex.webview.WebviewActivity;
import app.download2.AnalyticsTracker;
import app.download2.AppConstants;
import app.download2.SessionState;
import app.download2.StoragePaths;
import f.a.a.a.b.d_2;
import org.puremvc.java.multicore.patterns.facade.Facade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderViewMediator extends f.a.a.a.c.c.a_2 implements ReaderView, ReaderMediator, PageNumberListener, SettingsCallback, FilterView {
	/**
	 * Archive of the current book: either the one the library proxy already holds or one opened by
	 * openBookArchive. initReaderSession makes it the media server's file source.
	 */
	private ArchiveReader bookArchive;
	/**
	 * Local media server from initReaderSession. getBookPathPrefix and getAjaxConfigJson read its
	 * URL, and q3 shuts it down and clears it.
	 */
	private MediaProxy localServer;
	private Facade mediatorFacade;
	private ReaderWebBridge jsBridge;
	private BookshelfController libraryProxy;
	private AssessmentBridge readerProxy;
	private StatementSender analyticsProxy;
	private OpenPageDatabaseHelper bookshelfService;

	private WebviewActivity webviewActivity;
	private ReaderActivity readerActivity;
	private StoragePaths fileResolver;
	private DownloadManagerProxy downloadProxy;
	private ActivityOverview overview;
	/**
	 * Holds the open SettingsDialog; overlayShowing tells handleBackPress whether this dialog
	 * should take the back press. It is cleared in onSettingsClosed.
	 */
	private SettingsDialog glossaryView;
	private HighlightColorPopup annotationView;
	private Book book;
	/**
	 * Enrichment item last found by updateAssetDownload. onAssetDownloadStatus reads its file size
	 * right after that lookup.
	 */
	private ContentItem assetDownloader;

	/**
	 * One single-entry map per page, keyed by the page index as a string, with the chapter label
	 * as the value, for example {"4": "Chapter 2"}. getPageLink reads entry n under key "n", so
	 * list position and key must match.
	 */
	private ArrayList<HashMap<String, String>> pageMaps;
	/**
	 * Page label in lower case mapped to its link. It is filled only in page-list mode and used by
	 * submitPageNumber for typed labels.
	 */
	private HashMap<String, String> pageLinks;
	private PageSlider pageNavigator;
	private PageHistory navigationHistory;
	private PageNumberDialog gotoPageDialog;
	/**
	 * Raw page-list array as received by setPageList, read by index in updatePageIndicator,
	 * submitPageNumber and findPageIndexByNum.
	 */
	private JSONArray pageArray;
	/**
	 * Next key used by addPageEntry. registerSpinePages resets it to 0 before rebuilding the
	 * spine-based page table.
	 */
	private Integer nextIndex;
	/**
	 * Count of pages: the page-list length in page-list mode, or the number of comma-separated
	 * spines otherwise.
	 */
	private int pageTotal;
	private TextView pageCountView;
	private String bookmarkTitle;
	private String selectedText;
	private String localhostPath;
	private String bookStyle;
	/**
	 * Original-case label of the last page found by findPageIndexByNum, sent back to the script as
	 * pageNumber.
	 */
	private String currentPageNum;
	/**
	 * Last non-empty chapter label seen by loadPageArray. Pages with no chapter of their own
	 * inherit it, and it is not reset between calls.
	 */
	private String lastChapterLabel;
	private boolean pspRemediationsRendered;
	private boolean bookLaunched;
	private Boolean overlayShowing;
	private Boolean useNativeFeeds;

	/**
	 * Strings start as "" so that equals checks, for example in getBookPathPrefix, work before any
	 * setter runs. overlayShowing starts false because handleBackPress unboxes it.
	 */
	public ReaderViewMediator(Activity activity) {
		super("ReaderViewMediator", (Object) activity);
		pageMaps = new ArrayList<HashMap<String, String>>();
		overlayShowing = false;
		selectedText = "";
		localhostPath = "";
		bookStyle = "";
		currentPageNum = "";
		lastChapterLabel = "";
	}

	/**
	 * Casts the body to ReaderActivity and keeps it, so the body must be that activity. h, which
	 * runs after this, reads readerActivity. useNativeFeeds comes from a resource flag and stays
	 * null until this runs.
	 */
	@Override
	public void C3(String notificationName, Object body) {
		super.C3(notificationName, body);
		readerActivity = (ReaderActivity) body;
		fileResolver = StoragePaths.getInstance();
		useNativeFeeds = readerActivity.getResources().getBoolean(
				R.bool.useNativeFeeds);
	}

	/**
	 * Only one search view is kept in the facade. If one is already registered it is retrieved and
	 * reused; otherwise a new one is built for the activity and registered.
	 */
	private void openSearchView() {
		if (mediatorFacade.hasMediator("SearchViewMediator")) {
			SearchMediator searchView = (SearchMediator) mediatorFacade
					.retrieveMediator("SearchViewMediator");
			searchView.h();
		} else {
			SearchViewMediator searchView = new SearchViewMediator(
					readerActivity);
			mediatorFacade.registerMediator(searchView);
		}
	}

	/**
	 * Null before h has looked up the library proxy.
	 */
	@Override
	public JSONObject getPageSettings() {
		return (libraryProxy != null) ? libraryProxy.getReadingState() : null;
	}

	/**
	 * Entries are stored under AppGlobals.openBookId, which h sets. After each push the back
	 * button is enabled, and navigateBack disables it again when one entry or none is left.
	 */
	@Override
	public void pushBackHistory(JSONObject options) {
		// navigationHistory comes from initBackHistory, which must run before this.
		navigationHistory.push(AppGlobals.openBookId, options);
		navigationHistory.size();

		if (readerActivity instanceof ReaderActivity) {
			setStatusBarVisible(true);
		}
	}

	@Override
	public void setBookmarkTitle(String title) {
		bookmarkTitle = title;
	}

	@Override
	public void searchTextInDb(final JSONObject options) {
		sendNotification("searchTextInDB", options);
	}

	@Override
	public String getHighlightColorClass() {
		return selectedText;
	}

	@Override
	public void sendTtsCommand(String target) {
		jsBridge.notifyJSObservers(target, null);
	}

	@Override
	public void openPspActivity() {
		Intent intent = new Intent(readerActivity, PSPActivity.class);
		readerActivity.startActivity(intent);
	}

	/**
	 * Ignored when the bridge is not attached yet, so it is safe to call before attachWebView.
	 */
	@Override
	public void setSpacerHeight(String size) {
		Log.i("Spacer Height", size);
		if (jsBridge != null)
			jsBridge.setSpacerHeight(size);
	}

	@Override
	public void setBookStyle(JSONObject options) {
		bookStyle = options.optString("style");
	}


	/**
	 * Runs setBackButtonEnabled on the UI thread, so it can be called from any thread.
	 */
	private void setStatusBarVisible(final boolean visible) {
		readerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				readerActivity.setBackButtonEnabled(visible);
			}
		});
	}

	/**
	 * The context menu is shown only in fixed-layout or page-list mode. The flags must already be
	 * set, which setPageList and setPropertyValue do.
	 */
	private void updateBookLayoutMode() {
		readerActivity
		.setContextMenuVisible(AppGlobals.isFixedLayout || AppGlobals.isUpgradeRequired);
	}


	private void loadLocalhostPath() {
		localhostPath = localServer.getServerUrl();
		Log.d("JSLog", "localhostpath:" + localhostPath);
	}

	/**
	 * Registers this object with the application mediator as its overview mediator. That mediator
	 * must already be registered in the facade.
	 */
	private void registerWithApplicationMediator() {
		ApplicationMediator applicationView = (ApplicationMediator) mediatorFacade
				.retrieveMediator("ApplicationMediator");
		applicationView.setOverviewMediator(this);
	}


	/**
	 * The counter is shown only in page-list or fixed-layout mode. The slider receives the inverse
	 * of the auto-download flag. pageTotal and pageMaps must already be filled, which setPageList
	 * does.
	 */
	private void setupPageCounter() {
		// This is read once, before the slider is built.
		Boolean isEnabled = book.getAutoDownload();

		pageCountView = (TextView) readerActivity
				.findViewById(R.id.txtPagesCount);

		// The visibility change is posted to the UI thread, while the lookup above runs on the
		// caller's thread.
		readerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (AppGlobals.isUpgradeRequired || AppGlobals.isFixedLayout) {
					pageCountView.setVisibility(View.VISIBLE);
				} else {
					pageCountView.setVisibility(View.GONE);
				}
			}
		});

		ViewGroup mainView = (ViewGroup) readerActivity
				.findViewById(R.id.main_reader);
		isEnabled = !isEnabled;
		// The slider is rebuilt on every setPageList call and gets this object as its page
		// listener.
		pageNavigator = new PageSlider(readerActivity, mainView, isEnabled);

		pageNavigator.setPageListener(this);
		pageNavigator.setPageData(pageTotal, pageMaps);
	}

	/**
	 * Result example: {"hasSearchDB":true,"isSearchDBValid":false}. The validity check needs
	 * SEARCH_PROXY in the facade.
	 */
	@Override
	public String getSearchDbStatus() {
		// hasSearchDB is true only when the search DB download status is 1.
		int accessLevel = book.getSearchDbDownloadStatus();
		JSONObject extSettings;
		extSettings = new JSONObject();
		try {
			extSettings.put("hasSearchDB", accessLevel == 1);
			extSettings.put("isSearchDBValid", isSearchDbValid());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extSettings.toString();
	}

	@Override
	public String requestAjax(String json) {
		return libraryProxy.requestAjax(json);
	}

	/**
	 * Sends {"isShowing":true} or {"isShowing":false} to the script as the nativeBarsStatus event.
	 */
	@Override
	public void notifyNativeBarsStatus(Boolean value) {
		JSONObject options = new JSONObject();
		try {
			options.put("isShowing", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsBridge.notifyJSObservers("nativeBarsStatus", options.toString());
	}

	/**
	 * Gets the shared back history from the application mediator after giving it this activity.
	 * pushBackHistory and navigateBack depend on this having run.
	 */
	@Override
	public void initBackHistory() {
		ApplicationMediator applicationView = (ApplicationMediator) mediatorFacade
				.retrieveMediator("ApplicationMediator");
		applicationView.setActivity(readerActivity);
		navigationHistory = applicationView.getBackHistory();
	}

	/**
	 * A network type below 1 counts as offline, the same test isNetworkAvailable uses. Only when
	 * online is the nav bar hidden, the script told to start, and the player shown.
	 */
	@Override
	public void startTextToSpeech() {
		int connectivityStatus = NetworkUtil.getNetworkType(readerActivity);

		if (connectivityStatus < 1) {
			showToast(readerActivity
					.getString(R.string.READER_TTS_NO_INTERNET_MSG));

		} else {
			readerActivity.setNavBarVisibility(false);
			jsBridge.notifyJSObservers("initializettslaunch", null);
			readerActivity.setTtsPlayerVisibility(View.VISIBLE);
		}
	}

	@Override
	public void notifyWindowResized() {
		jsBridge.windowResized();
	}

	/**
	 * Runs once per initialized state: the flag is cleared first, so repeated calls do nothing
	 * until it is set again. It sends end_read_page and then end_reading_session from the stored
	 * xAPI snapshot before refreshing the toolbars.
	 */
	@Override
	public void refreshLayout() {
		if (readerActivity.isInitialized()) {
			readerActivity.setInitialized(false);
			sendXapiEvent(1);
			sendXapiEvent(3);
			readerActivity.refreshToolbars();
		}
	}

	@Override
	public void removeSelection() {
		jsBridge.removeSelection();
	}

	@Override
	public void renderBookmark() {
		if (jsBridge != null)
			jsBridge.renderBookmark();
	}

	@Override
	public void swipeLeft() {
		jsBridge.swipeLeft();
	}

	/**
	 * For deep links, the first subscription's launchOrgCode is added inside the nested "payload"
	 * object. Any failure, such as a missing nested object, is only logged and the payload goes
	 * out unchanged. The request always uses the first subscription, so the list must not be
	 * empty.
	 */
	@Override
	public void runSubscribedRequest(String payload, String type, boolean isDeeplinking) {
		if (isDeeplinking) {
			try {
				String launchOrgCode = book.getSubscriptions().get(0).getLaunchOrgCode();
				JSONObject payloadobject = new JSONObject(payload);
				JSONObject imagepath = payloadobject.optJSONObject("payload");
				imagepath.put("launchOrgCode", launchOrgCode);
				payload = payloadobject.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		AssessmentBridge proxy = (AssessmentBridge) mediatorFacade
				.retrieveProxy("READER_PROXY");
		proxy.runRequestWithSubscription(payload, type, book.getSubscriptions().get(0).getId());
	}

	/**
	 * Each spine string may be plain or a JSON object with a spineId. Strings that do not parse
	 * are compared as they are. A null array gives false.
	 */
	private Boolean containsSpine(String targetSpine, String[] spines) {
		if (spines != null) {
			for (int s = 0; s < spines.length; s++) {
				String currentSpine = spines[s];
				try {
					JSONObject json = new JSONObject(spines[s]);
					currentSpine = json.getString("spineId");
				} catch (JSONException e) {
				}
				if (currentSpine.equals(targetSpine)) {
					return true;
				}
			}

			return false;
		}
		return false;
	}

	/**
	 * The entry's own spines are checked first, with the same JSON-or-plain handling as
	 * containsSpine. Then the topics are checked, where spine strings are compared only as plain
	 * text. On the first match the entry's or topic's title is added as the next page label, and
	 * the result is true.
	 */
	private Boolean markSpineVisited(com.tordenex.main.bookshelf.Book tocEntry, String targetSpine) {
		String[] spines = tocEntry.getSpines();

		Boolean hasMatch = false;
		for (int s = 0; s < spines.length; s++) {
			String currentSpine = spines[s];
			try {
				JSONObject json = new JSONObject(spines[s]);
				currentSpine = json.getString("spineId");
			} catch (JSONException e) {
			}
			if (targetSpine.equals(currentSpine)) {
				hasMatch = true;
				addPageEntry(tocEntry.getTitle());
				break;
			}
		}

		if (hasMatch) {
			return hasMatch;
		}

		ArrayList<com.tordenex.main.bookshelf.Book.Topic> subTopics = tocEntry.getTopics();
		for (int p = 0; p < subTopics.size(); p++) {
			tocEntry.new Topic();
			com.tordenex.main.bookshelf.Book.Topic aTopic = subTopics.get(p);
			String[] spineList = aTopic.getSpines();
			if (spineList != null) {
				for (int s = 0; s < spineList.length; s++) {
					String currentSpine = spineList[s];
					if (targetSpine.equals(currentSpine)) {
						hasMatch = true;
						addPageEntry(aTopic.getTitle());
						break;
					}
				}
			}

			if (hasMatch) {
				break;
			}
		}

		return hasMatch;
	}

	/**
	 * Uses the default locale's language code, for example {"myAppLocaleCookie":"fr"}. An empty
	 * code becomes "en".
	 */
	@Override
	public String getLocaleCookieJson() {
		JSONObject json = new JSONObject();
		String locale = Locale.getDefault().getLanguage();
		if (locale.equals("")) {
			locale = "en";
		}
		try {
			json.put("myAppLocaleCookie", locale);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	@Override
	public void moveToBookmark(String targetSpine) {
		jsBridge.moveToBookmark(targetSpine);
	}

	@Override
	public void navigateToTopic(String targetSpine, boolean append) {
		jsBridge.navigateToTopic(targetSpine, append, false);
	}

	@Override
	public void navigateFromSearch(String targetSpine) {
		jsBridge.navigateFromSearch(targetSpine);
	}

	/**
	 * Only the target spine and scroll position reach the proxy; appendSearch is not passed on.
	 */
	@Override
	public void runNativeRequest(String targetSpine, int scrollPosition, boolean appendSearch) {
		AssessmentBridge proxy;
		proxy = (AssessmentBridge) mediatorFacade
				.retrieveProxy("READER_PROXY");
		proxy.runRequestAndNotify(targetSpine, scrollPosition);
	}

	/**
	 * Posts the results under the book id and the first subscription's id.
	 */
	@Override
	public void requestPersonalAssessment(JSONObject results) {
		AssessmentBridge proxy;
		proxy = (AssessmentBridge) mediatorFacade
				.retrieveProxy("READER_PROXY");
		proxy.postJsonAndHandle(results, book.getBookId(), book.getSubscriptions().get(0).getId());
	}

	/**
	 * This runs only when xAPI or GA reporting is enabled. It stores a snapshot of the current
	 * spine in the "bookId" preferences under "xapi_data_id", and sendXapiEvent later reads that
	 * snapshot. If book.getGroups() is not JSON, the spine id is "".
	 */
	@Override
	public void saveXapiSnapshot() {
		if (readerActivity == null) {
			return;
		}

		if (!readerActivity.getResources().getBoolean(R.bool.isToSendXapiRequest) && !readerActivity.getResources().getBoolean(R.bool.isToSendGACallRequest) ) {
			return;
		}

		// book.getGroups() is expected to hold a JSON object with the current spineId.
		String curSpine = book.getGroups();
		JSONObject json;
		try {
			json = new JSONObject(curSpine);
			curSpine = json.getString("spineId");
		} catch (JSONException e1) {
			e1.printStackTrace();
			curSpine = "";
		}
		SharedPreferences prefs = readerActivity.getSharedPreferences("bookId",
				Context.MODE_PRIVATE);
		String chapterId;
		String spineLabel = "";
		SharedPreferences.Editor edit = prefs.edit();
		// Returns [title, id] of the matching TOC entry, or two nulls. org.json's put with a null
		// value removes the key, so an unmatched spine leaves spineLabel and chapterId out of the
		// record.
		String[] result = findSpineInfo(curSpine);
		spineLabel = result[0];
		chapterId = result[1];
		JSONObject xapiJsonObject = new JSONObject();
		try {
			xapiJsonObject.put("bookId", book.getBookId());
			xapiJsonObject.put("time", AppUtils.getCurrentTimestamp());
			xapiJsonObject.put("spineId", curSpine);
			xapiJsonObject.put("spineLabel", spineLabel);
			xapiJsonObject.put("bookTitle", book.getTitle());
			xapiJsonObject.put("chapterId", chapterId);
			xapiJsonObject.put("isbn", book.getIsbn());
			xapiJsonObject.put("tpSubscriptionId",
					book.getSubscriptionTpId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		edit.putString("xapi_data_id", xapiJsonObject.toString());
		// commit() writes synchronously, so sendXapiEvent sees the new record at once.
		edit.commit();
	}

	/**
	 * Saves the reading position for the open book, with the book version as an extra parameter.
	 * After that it does the same one-time xAPI and toolbar step as refreshLayout.
	 */
	@Override
	public void setSpineId(String currentSpine) {
		try {
			new JSONObject(currentSpine);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		NetworkUtil.isOnline(readerActivity.getApplicationContext());
		Map<String, String> params = new HashMap<String, String>();
		params.put("bookVersion", book.getVersion());
		libraryProxy.saveReadingPosition(AppGlobals.openBookId, currentSpine,
				true, params);


		if (readerActivity.isInitialized()) {
			readerActivity.setInitialized(false);
			sendXapiEvent(1);
			sendXapiEvent(3);
			readerActivity.refreshToolbars();
		}
	}

	/**
	 * The dialog cannot be cancelled, so the button is the only way out. The button finishes the
	 * context only when it is a ReaderActivity; for any other context it just closes the dialog.
	 */
	public Dialog buildErrorDialog(final Context context, String title,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message).setCancelable(false);
		builder.setPositiveButton(
				context.getResources().getString(R.string.back_to_bookshelf),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ReaderActivity activity = null;
						if (context instanceof ReaderActivity) {
							activity = (ReaderActivity) context;
						}
						if (activity != null) {
							activity.finish();
						}
					}
				});

		return builder.create();
	}


	/**
	 * Throws when SEARCH_PROXY is not registered in the facade.
	 */
	public Boolean isSearchDbValid() {
		SearchEngine searchProxy;
		searchProxy = (SearchEngine) mediatorFacade
				.retrieveProxy("SEARCH_PROXY");
		return searchProxy.isReady();
	}

	private String stripFilePrefix(String urlString) {
		String href;

		href = urlString;
		if (href.startsWith("file://")) {
			href = href.substring(7);
		}

		return href;
	}

	private boolean isStoragePath(String urlString) {
		return urlString.contains("/storage");
	}

	private void refreshOptionsMenu() {
		readerActivity.invalidateOptionsMenu();
	}

	/**
	 * Confirming starts the assessment again through launchPersonalAssessment. s1 shows this
	 * dialog for personalAssessmentDetailsFetchedResume.
	 */
	public void showIncompleteAttemptDialog(){
		AlertDialog.Builder builder;
		String msg = readerActivity.getString(R.string.previous_attempt_incomplete);
		builder = new AlertDialog.Builder(readerActivity);
		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								launchPersonalAssessment();
							}

						}
				).setIcon(
						android.R.drawable.ic_dialog_alert
				).show();
	}

	/**
	 * The MIME type comes from the file extension. When it is unknown, a toast is shown and
	 * nothing is launched. The FileProvider URI carries a read grant so that the viewer app can
	 * open the private file. An ActivityNotFoundException from startActivity is left to the
	 * caller.
	 */
	public void openFileUrl(String urlString) {
		String hrefPath = stripFilePrefix(urlString);

		File file = new File(hrefPath);
		String mimeType = getMimeType(hrefPath);
		if (mimeType != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);

			String authority = "com.example.reader.provider";
			Uri uri = FileProvider.getUriForFile(readerActivity, authority, file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(uri, mimeType);
			readerActivity.startActivity(intent);
		} else {
			showToast(readerActivity
					.getResources()
					.getString(
							R.string.READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION));
		}
	}

	/**
	 * Widgets whose type equals AppConstants.sarasKey open as web widgets. All others open in
	 * WebviewActivity under the media server. Any exception is only logged.
	 */
	@Override
	public void openWidget(JSONObject options) {
		try {
			if (options.has("type")
					&& options.getString("type").equals(AppConstants.sarasKey)) {
				openWebWidget(options);
			} else {
				openWidgetActivity(options);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The local server prefix is removed from launchUrl first. Only a path containing "/storage",
	 * which means a downloaded file, is opened. Otherwise the asset-not-downloaded toast is shown.
	 */
	private void openFileLink(JSONObject options) {
		try {
			String hrefPath = options.getString("launchUrl");
			hrefPath = hrefPath.replace(localhostPath, "");

			if (isStoragePath(hrefPath)) {
				openFileUrl(hrefPath);
			} else {
				showToast(readerActivity.getResources().getString(
						R.string.COMMON_ASSET_NOT_DOWNLOADED));
			}
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
			showToast(readerActivity
					.getResources()
					.getString(
							R.string.READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION));
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Example: widgetLaunchUrl "w/index.html" becomes <server URL>/android_asset/web/w/index.html.
	 * "environment" is added to options before it is serialized into hdlData, so the widget
	 * receives it.
	 */
	private void openWidgetActivity(JSONObject options) {
		try {
			String url;

			if (options.has("widgetLaunchUrl")) {
				url = options.getString("widgetLaunchUrl");
			} else {
				url = "";
			}

			options.put("environment", "ReaderMobile");

			url = MediaProxy.getInstance().getServerUrl() +
					"/android_asset/web/" + url;

			Intent intent;
			intent = new Intent(readerActivity, WebviewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("isEnrichmentSecured",
					book.isEnrichmentSecured());
			intent.putExtra("hdlData", options.toString());
			intent.putExtra("title",
					options.has("title") ? options.getString("title") : "");

			readerActivity.startActivity(intent);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void openWebWidget(JSONObject options) {
		try {
			String widgetUrl;
			String launchMode;
			String initData;

			if (options.has("url")) {
				widgetUrl = options.getString("url");
			} else {
				widgetUrl = "";
			}

			if (options.has("initData")) {
				initData = options.getString("initData");
			} else {
				initData = "";
			}

			if (options.has("launchMode")) {
				launchMode = options.getString("launchMode");
			} else {
				launchMode = "";
			}

			options.put("environment", "ReaderMobile");


			// Example: ".../web/w/index.html" becomes ".../android_asset/web/w/index.html". URLs
			// that already contain "/android_asset" are left as they are.
			if (!widgetUrl.contains("/android_asset")) {
				widgetUrl = widgetUrl.replace("/web/", "/android_asset/web/");
			}

			Intent intent;
			intent = new Intent(readerActivity, WebviewActivity.class);
			intent.putExtra("url", widgetUrl);
			// Missing initData is "", which is not valid JSON, so withOpsUrl returns null and the
			// extra is null.
			intent.putExtra("initData", withOpsUrl(initData));
			intent.putExtra("launchMode", launchMode);
			intent.putExtra("type", AppConstants.sarasKey);
			intent.putExtra("isEnrichmentSecured",
					book.isEnrichmentSecured());
			readerActivity.startActivity(intent);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	// Adds the OPS service config to the widget's init data; null if the data is not valid JSON.
	private String withOpsUrl(String initData) {

		String updatedInitData = null;
		JSONObject data = null;

		try {
			data = new JSONObject(initData);

			JSONObject config = new JSONObject();
			config.put("url", "http://op2.example/ops-app");
			data.put(AppConstants.configKey, config);

			updatedInitData = data.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return updatedInitData;
	}

	/**
	 * Only the file-name part is used, for example "a.pdf" gives "application/pdf". An unknown or
	 * missing extension gives null.
	 */
	private String getMimeType(String fname) {
		File file = new File(fname);
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);

		return mimeType;
	}

	/**
	 * When isPromptUser is set, the intent also gets a MIME type from the URL's extension, which
	 * may be null. When isOpenBrowser is set, the intent is pinned to the stock browser activity,
	 * and startActivity throws ActivityNotFoundException if it is absent.
	 */
	private void openExternalUrl(String url, Boolean isPromptUser,
			Boolean isOpenBrowser) {
		Uri uri;

		uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!isPromptUser) {
			intent.setData(uri);
		} else {
			String mimeType = getMimeType(url);
			intent.setDataAndType(uri, mimeType);
		}
		if (isOpenBrowser) {
			intent.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
		}
		readerActivity.startActivity(intent);
	}

	/**
	 * The library proxy's archive is reused when it is loaded. Otherwise the book file at its ISBN
	 * path is opened, and a non-empty stored key is decrypted with AppConstants.secretKeyBytes
	 * first. If the archive still does not load, the corrupted toast is shown and the activity is
	 * finished.
	 */
	private void openBookArchive() {
		bookArchive = libraryProxy.getBookArchive();
		if (bookArchive == null || !bookArchive.isLoaded()) {
			bookArchive = new ArchiveReader();
			String bookPath = fileResolver.getBookPath(book.getIsbn());
			String password = book.getEncryptionKey();
			if (password != null && !password.equals("")) {
				password = AppUtils.decrypt(password,
						AppConstants.secretKeyBytes);
			} else {
				password = "";
			}
			bookArchive.open(bookPath, password);
			Log.d("reader", "new epub is opened:");
		}
		if (!bookArchive.isLoaded()) {
			readerActivity.showToast(readerActivity.getResources().getString(
					R.string.SEARCH_DB_IS_CORRUPTED));
			readerActivity.finish();
		}
	}

	/**
	 * Builds pageMaps when there is no page list: one label per spine, taken from the first TOC
	 * entry that claims it. A spine that no entry claims gets "", which addPageEntry turns into
	 * the previous label. Example: spines a,b,c where a is in Ch1, b is nowhere and c is in Ch2
	 * give {0:Ch1},{1:Ch1},{2:Ch2}.
	 */
	private void registerSpinePages(String[] spinePages) {
		ArrayList<com.tordenex.main.bookshelf.Book> tocEntries = book.getTocEntries();

		Boolean hasMatch = false;
		nextIndex = 0;
		for (int s = 0; s < spinePages.length; s++) {

			int p;
			for (p = 0; p < tocEntries.size(); p++) {
				com.tordenex.main.bookshelf.Book tocEntry = tocEntries.get(p);

				hasMatch = markSpineVisited(tocEntry, spinePages[s]);
				if (hasMatch) {
					break;
				}
			}

			if (p == tocEntries.size() && !hasMatch) {
				addPageEntry("");
			}
		}
	}

	/**
	 * The item is looked up in the library proxy's current book. It is kept in assetDownloader for
	 * the caller and broadcasts the value under the given notification name.
	 */
	private void updateAssetDownload(String assetId, int value,
			String notification) {
		Book api = libraryProxy.getCurrentBook();

		assetDownloader = null;

		assetDownloader = api.findEnrichmentItem(assetId);

		assetDownloader.broadcastUpdate(notification, value);
	}

	/**
	 * Does nothing when no overview activity is attached.
	 */
	private void updateOverviewProgress(int fileSize, int downloadStatus) {

		if (overview != null) {
			overview.refreshEnrichmentTab(fileSize, downloadStatus);
		}
	}

	/**
	 * An index of -1 resets the slider to 0, clears the chapter title and shows "-". Otherwise the
	 * chapter title and slider follow the index. In page-list mode the counter shows that entry's
	 * pageNum label. In the other mode a phone shows index+1 over the total, for example index 4
	 * of 120 gives "5/120", and a tablet uses a different format.
	 */
	private void updatePageIndicator(final Integer globalPage) {
		if (readerActivity != null) {
			readerActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String displayText;
					if (pageNavigator != null) {
						if (globalPage == -1) {
							pageNavigator.updateProgress(0);
							readerActivity.setChapterTitle("");
							displayText = "-";
						} else {
							String pageNum = Integer.toString(globalPage);
							jumpToPageIndex(pageNum, true);
							pageNavigator.updateProgress(globalPage);

							if (AppGlobals.isUpgradeRequired) {
								try {
									JSONObject page = pageArray
											.getJSONObject(globalPage);
									if (page != null)
										displayText = page.getString("pageNum");
									else
										displayText = "";
								} catch (JSONException e) {
									e.printStackTrace();
									displayText = "";
								}
							} else {
								AppUtils utils = new AppUtils();
								String currentPage = Integer
										.toString(globalPage + 1);
								if (!utils.isTabletDevice(readerActivity)) {
									displayText = currentPage + "/" + pageTotal;
								} else {
									displayText = pageTotal + "\\"
											+ currentPage;
								}
							}
						}
						pageCountView.setText(displayText);
					}
				}
			});
		}
	}

	/**
	 * Removes the stored book-detail file for this id once the detail has been fetched. The result
	 * of delete is not checked.
	 */
	private void deleteFile(String bookId) {
		String filePath = fileResolver.getBookDetailPath(bookId);
		File file = new File(filePath);
		file.delete();
	}

	@Override
	public void setSpineData(String target, String fullscreen) {
		jsBridge.setSpineData(target, fullscreen);
	}

	/**
	 * The user profile from USER_PROXY is changed before it is serialized. The platform becomes
	 * "android" when the xAPI flag is on, and the user name becomes the localized "you" string
	 * when the second resource flag read here is on.
	 */
	private String buildUserInfo() {
		UserProxy api = (UserProxy) this.getFacade().retrieveProxy(
				"USER_PROXY");
		UserProfile profile = api.getProfile();

		boolean isDeviceJBL = readerActivity.getResources().getBoolean(R.bool.isToSendXapiRequest);
		if (isDeviceJBL) {
			profile.setPlatform("android");
		}

		boolean isElevateGo = readerActivity.getResources().getBoolean(R.bool.isElevateGo);

		if(isElevateGo) {
			profile.setUserName(readerActivity.getResources().getString(R.string.COMMON_YOU));
		}

		return profile.toJson();
	}

	@Override
	public void setReaderSettings(JSONObject options) {
		libraryProxy.saveSettings(AppGlobals.openBookId, options);
	}

	/**
	 * The URL is the media server URL plus "/ajax". useDotNetService reflects
	 * ReaderSettings.active.
	 */
	@Override
	public String getAjaxConfigJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("url", localServer.getServerUrl() + "/" + "ajax");
			json.put("useDotNetService", ReaderSettings.active);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public String getBookStyle() {
		return bookStyle;
	}

	/**
	 * A JSON array whose first entry has pageNum turns on page-list mode. Any JSONException,
	 * including an empty array or a first entry without pageNum, falls back to treating the whole
	 * text as comma-separated spines.
	 */
	@Override
	public void setPageList(String dataAttributes) {
		pageMaps = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray json = new JSONArray(dataAttributes);
			JSONObject first = json.getJSONObject(0);
			first.getString("pageNum");
			pageTotal = json.length();
			AppGlobals.isUpgradeRequired = true;
			loadPageArray(json);
		} catch (JSONException e) {
			// Not a page list: the data is a comma separated list of spines.
			AppGlobals.isUpgradeRequired = false;
			String[] spinePages = dataAttributes.split(",");
			pageTotal = spinePages.length;
			registerSpinePages(spinePages);
		}
		// These run after either branch because both read pageTotal, pageMaps and the page-list
		// flag set above.
		updateBookLayoutMode();
		setupPageCounter();
	}

	@Override
	public void loadRedeemCover(String packageUuid, String entityUuid) {

	}

	/**
	 * Matching ignores the #fragment on TOC and topic URLs, for example "ch02.xhtml#s3" matches
	 * "ch02.xhtml". An entry's own URL is checked before its topics. "" means no match.
	 */
	private String findChapterLabel(String spineLink) {
		ArrayList<com.tordenex.main.bookshelf.Book> tocEntries = book.getTocEntries();

		for (int i = 0; i < tocEntries.size(); i++) {
			com.tordenex.main.bookshelf.Book aEntry = tocEntries.get(i);
			String chapterUrl = aEntry.getUrl();
			if (spineLink.equals(chapterUrl.split("#")[0])) {
				return aEntry.getTitle();
			}

			ArrayList<com.tordenex.main.bookshelf.Book.Topic> topics = aEntry.getTopics();

			int topicsCount = aEntry.getTopics().size();
			for (int t = 0; t < topicsCount; t++) {
				com.tordenex.main.bookshelf.Book.Topic aTopic = aEntry.new Topic();
				aTopic = topics.get(t);

				String topicLink = aTopic.getUrl();
				if (topicLink.split("#")[0].equals(spineLink)) {
					return aTopic.getTitle();
				}
			}
		}

		return "";
	}

	/**
	 * A match in a topic still reports the parent entry's title and id. When nothing matches, both
	 * slots stay null.
	 */
	private String[] findSpineInfo(String targetSpine) {
		String[] spineInfo = new String[2];

		String label;
		ArrayList<com.tordenex.main.bookshelf.Book> tocEntries = book.getTocEntries();

		for (int i = 0; i < tocEntries.size(); i++) {
			com.tordenex.main.bookshelf.Book aEntry = tocEntries.get(i);

			if (containsSpine(targetSpine, aEntry.getSpines())) {
				label = aEntry.getTitle();
				spineInfo[0] = label;
				spineInfo[1] = aEntry.getId();
				return spineInfo;
			}

			ArrayList<com.tordenex.main.bookshelf.Book.Topic> topics = aEntry.getTopics();

			int topicsCount = aEntry.getTopics().size();
			for (int t = 0; t < topicsCount; t++) {
				if (containsSpine(targetSpine, topics.get(t).getSpines())) {
					label = aEntry.getTitle();
					spineInfo[0] = label;
					spineInfo[1] = aEntry.getId();
					return spineInfo;
				}
			}
		}

		return spineInfo;
	}

	/**
	 * Each page adds one lower-case label-to-link pair to pageLinks and one label map to pageMaps.
	 * A page whose link matches no chapter takes lastChapterLabel, so front matter before the
	 * first chapter gets "" on a first load. A page that fails to parse is skipped with only a
	 * log.
	 */
	private void loadPageArray(JSONArray pageArray) {
		this.pageArray = pageArray;

		pageLinks = new HashMap<String, String>();
		final int pageCount = pageArray.length();
		for (int p = 0; p < pageCount; p++) {
			try {
				JSONObject jPage = pageArray.getJSONObject(p);

				String link = jPage.getString("link");
				String pageNum = jPage.getString("pageNum");
				pageLinks.put(pageNum.toLowerCase(), link);

				String label = findChapterLabel(link.split("#")[0]);

				if (label.equals("")) {
					label = lastChapterLabel;
				} else {
					lastChapterLabel = label;
				}

				HashMap<String, String> objPagemap;
				objPagemap = new HashMap<String, String>();
				objPagemap.put(String.valueOf(p), label);
				pageMaps.add(objPagemap);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void addPageEntry(String chapterTitle) {
		final HashMap<String, String> pageValue = new HashMap<String, String>();
		// Java-style escape sequences in the title are turned into the characters they stand for.
		String title = StringEscapeUtils.unescapeJava(chapterTitle);
		// An empty title repeats the label of the previous page.
		if (chapterTitle.equals("") && (pageMaps.size() > 0)) {
			int size = pageMaps.size();
			title = com.google.common.collect.Iterables.get(pageMaps.get(size - 1).values(), 0);
		}
		// The key is taken from nextIndex and then incremented, so keys follow call order starting
		// from the reset value.
		pageValue.put(String.valueOf(nextIndex++), title);
		if(!pageMaps.contains(pageValue)) {
			pageMaps.add(pageValue);
		}
	}

	/**
	 * The match ignores case, so "iv" finds "IV" and currentPageNum becomes "IV". When nothing
	 * matches, the result is 0 and currentPageNum keeps its old value.
	 */
	private int findPageIndexByNum(String pageNum) {
		int targetPage = 0;

		int pageCount = pageArray.length();
		for (int i = 0; i < pageCount; i++) {
			try {
				String curPageNum;
				String pageVal;
				pageVal = pageArray.getJSONObject(i).getString("pageNum");
				curPageNum = pageVal.toLowerCase();
				if (curPageNum.equals(pageNum.toLowerCase())) {
					targetPage = i;
					currentPageNum = pageVal;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return targetPage;
	}

	@Override
	public void openPsp() {
		Intent intent = new Intent(readerActivity, PSPActivity.class);
		intent.putExtra("key", book.getBookId());
		readerActivity.startActivity(intent);
	}

	/**
	 * Online, the context is fetched through the reader proxy for the first subscription. Offline,
	 * the locally stored sections are returned instead.
	 */
	@Override
	public String getTestResult(String contextData) {
		String testContext;
		if (NetworkUtil.isOnline(readerActivity)) {
			testContext = readerProxy.fetchAndStore(contextData,
					book.getBookId(), book.getSubscriptions().get(0).getId());
		} else {
			testContext = bookshelfService.getEolSections(contextData);
		}

		return testContext;
	}


	/**
	 * orientation must be present; without it nothing is applied. The orientation changes only on
	 * tablets or when the portrait-only flag is off. The settings then go to the script and are
	 * saved for the open book.
	 */
	@Override
	public void onSettingsSaved(String jsonSettings) {
		try {
			JSONObject settings = new JSONObject(jsonSettings);

			Integer orientation = settings.getInt("orientation");

			if (isTablet()
					|| !readerActivity.getResources().getBoolean(
							R.bool.Orientation_Portraitonly)) {
				readerActivity.setOrientation(orientation);
			}

			jsBridge.applySettings(jsonSettings);
			setReaderSettings(settings);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the settings dialog closes, so handleBackPress goes back to the script.
	 */
	@Override
	public void onSettingsClosed() {
		glossaryView = null;
		overlayShowing = false;
	}


	/**
	 * Events for other books are ignored. Matching events go to the script unchanged and then to
	 * the enrichment item, using the progress value.
	 */
	public void onAssetDownloadProgress(String options) {
		if (isCurrentBook(options)) {
			jsBridge.notifyJSObservers("assetDownloadProgressChanged",
					options);

			try {
				JSONObject json = new JSONObject(options);
				updateAssetDownload(json.getString("assetId"),
						json.getInt("progress"),
						"assetDownloadProgressChanged");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onAssetDownloadStatus(String options) {
		if (isCurrentBook(options)) {
			jsBridge.notifyJSObservers("assetDownloadStatusChanged", options);
			try {
				JSONObject json = new JSONObject(options);
				String assetId = json.getString("assetId");
				Integer status = json.getInt("status");

				updateAssetDownload(assetId, status,
						"assetDownloadStatusChanged");

				// Overview refreshes happen only for status 0 with isAssetDeleted true, or for
				// status 3. Both use the file size of the item that updateAssetDownload just
				// found.
				if (status == 0
						&& json.has("isAssetDeleted")
						&& json.getBoolean("isAssetDeleted")) {
					updateOverviewProgress(assetDownloader.getFileSize(), 0);
				} else if (status == 3) {
					updateOverviewProgress(assetDownloader.getFileSize(), 3);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A missing or unparsable bookId becomes "". When book is null, for example after q3, the
	 * exception is caught and the result is false.
	 */
	private Boolean isCurrentBook(String options) {
		String bookId;
		try {
			bookId = new JSONObject(options).getString("bookId");
		} catch (JSONException e) {
			e.printStackTrace();
			bookId = "";
		}
		try {
			return bookId.equals(book.getBookId());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only codes "119" and "120" show a dialog, and any other status is ignored. Both dialogs come
	 * from buildErrorDialog, so their button closes the reader. The revoked message ends with the
	 * title in quotes.
	 */
	private void showPublishError(String status, String bookTitle) {
		Dialog dialog = null;
		switch (status) {
		case "119": {
			dialog = buildErrorDialog(readerActivity,
					readerActivity.getString(R.string.outdated),
					readerActivity.getString(R.string.outdated_message));
			dialog.show();
			break;
		}

		case "120": {
			String message = readerActivity.getResources().getString(
					R.string.ERROR_BOOK_REVOKED)
					+ " \"" + bookTitle + "\"";
			dialog = buildErrorDialog(readerActivity,
					readerActivity.getString(R.string.revoked), message);
			dialog.show();
			break;
		}
		}
	}

	/**
	 * Nothing happens unless the reader proxy has a stored value for this book. The online flag
	 * decides how the proxy loads the PSP data.
	 */
	public void syncProgress() {
		if (!hasSavedState()) {
			return;
		}
		String accessToken = SessionState.getInstance().getToken();
		Map<String, String> requestValues = new HashMap<String, String>();
		requestValues.put("subscriptionId", book.getSubscriptions().get(0).getId());
		requestValues.put("accessToken", accessToken);
		boolean topOfSearch = NetworkUtil.isOnline(readerActivity
				.getApplicationContext());
		readerProxy.loadPsp(topOfSearch, book.getBookId(), requestValues);
	}

	public boolean hasSavedState() {
		String key;
		key = readerProxy.getStoredValue(book.getBookId());
		return (key != null);
	}

	public ArrayList<HashMap<String, Object>> getAssessmentSections() {
		return readerProxy.loadContentTree(book.getBookId());
	}


	/**
	 * Gives the script the first subscription's launchOrgCode. The book-detail status is then
	 * updated, always with 1 as the last argument. With a save-sync status of 0, synced data is
	 * requested and the detail status becomes 0 while a sync is pending, else 1. Otherwise the
	 * chapter-assessment mapping is loaded from the database, the book details are sent to the
	 * script with the local path prefix, and the reader page is loaded. syncProgress runs last in
	 * both cases.
	 */
	private void onBookDetailFetched() {
		String launchOrgCode = book.getSubscriptions().get(0).getLaunchOrgCode();
		jsBridge.setLaunchOrgCode(launchOrgCode);
		Log.d("reader::::", "handleBookDetailFetched: readermediator");

		if (book.getSaveSyncStatus() != 0) {
			if (book.getDetailStatus() == 0 && !AppGlobals.isSyncPending) {
				libraryProxy.setBookDetailStatus(AppGlobals.openBookId, 1, 1);
			}
		}

		if (book.getSaveSyncStatus() == 0) {
			sendNotification("FETCH_SYNCED_DATA");

			if (AppGlobals.isSyncPending) {
				libraryProxy.setBookDetailStatus(AppGlobals.openBookId, 0, 1);
			} else {
				libraryProxy.setBookDetailStatus(AppGlobals.openBookId, 1, 1);
			}
		} else {
			String bookPrefix = getBookPathPrefix();
			JSONArray mappingDB = bookshelfService.getChapterList(book.getBookId());
			book.setChaptersAssessmentMapping(mappingDB);
			jsBridge.setBookDetails(book.toJsonString(bookPrefix,
					readerActivity.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY)));

			readerActivity.loadReaderPage();
		}

		syncProgress();
	}

	/**
	 * The provider toast is shown before the download is queued, and only when a network is
	 * present.
	 */
	private void startAssetDownload(String inputData) {
		int connectivityStatus = NetworkUtil
				.getNetworkType(readerActivity);

		if (connectivityStatus < 1) {
			showToast(readerActivity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
		} else {
			showInternetServiceProviderMessage();
			downloadProxy.queueAssetDownload(inputData);
		}

	}

	private void showInternetServiceProviderMessage() {
		showToast(readerActivity.getResources().getString(
				R.string.COMMON_INTERNET_SERVICE_PROVIDER));
	}

	private void startBookDownload(String inputData) {

		int connectivityStatus = NetworkUtil
				.getNetworkType(readerActivity);

		if (connectivityStatus < 1) {
			showToast(readerActivity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
		} else {
			showInternetServiceProviderMessage();
			downloadProxy.queueBookAssetDownloads(inputData);
		}

	}

	@Override
	public void openAssessmentResults() {
		String attemptId = bookshelfService.getAttemptIdResults(book.getBookId());
		// Until a finished attempt is stored, the attempt the generate request returned.
		if (attemptId == null || attemptId.isEmpty())
			attemptId = bookshelfService.getAttemptId(book.getBookId());
		// The launch URL combines the book id with the attempt chosen above. The token and first
		// subscription id go along as extras.
		String initData = ApiUrls.getAssessmentLaunchUrlAlt(book.getBookId(), attemptId);

		Intent intent = new Intent(readerActivity, WebviewActivity.class);
		intent.putExtra("url", initData);
		intent.putExtra("assessment", true);
		intent.putExtra("accessToken", getSessionToken());
		String subId =  book.getSubscriptions().get(0).getId();
		intent.putExtra("subscriptionId",subId);
		readerActivity.startActivity(intent);
	}

	/**
	 * Uses the quiz attempt id kept in AppGlobals rather than one read from the database.
	 */
	@Override
	public void openQuizResults() {
		String attemptId = AppGlobals.quizAttemptId;
		String initData = ApiUrls.getAssessmentLaunchUrlAlt(book.getBookId(), attemptId);

		Intent intent = new Intent(readerActivity, WebviewActivity.class);
		intent.putExtra("url", initData);
		intent.putExtra("assessment", true);
		intent.putExtra("accessToken", getSessionToken());
		String subId =  book.getSubscriptions().get(0).getId();
		intent.putExtra("subscriptionId",subId);
		readerActivity.startActivity(intent);
	}

	/**
	 * PAL mode is persisted only on the first switch. The session token goes in "accessToken" via
	 * getSessionToken.
	 */
	@Override
	public void launchPersonalAssessment() {
		if (!book.getUserState().equalsIgnoreCase("OP_PAL")) {
			book.setUserState("OP_PAL");
			book.setOffline(true);
			bookshelfService.setOpPalState(book.getBookId());
		}
		// The attempt id comes from the database and is read after the state switch above.
		String attemptId = bookshelfService.getAttemptId(book.getBookId());
		String initData = ApiUrls.getAssessmentLaunchUrl(book.getBookId(), attemptId);

		Intent intent = new Intent(readerActivity, WebviewActivity.class);
		intent.putExtra("url", initData);
		intent.putExtra("assessment", true);
		intent.putExtra("accessToken", getSessionToken());
		String subId =  book.getSubscriptions().get(0).getId();
		intent.putExtra("subscriptionId",subId);
		readerActivity.startActivity(intent);
	}

	/**
	 * Reverses the state set by launchPersonalAssessment (OP_READER, online) after the attempt
	 * results are saved. The PSP data is then fetched for the first subscription.
	 */
	@Override
	public void finishPersonalAssessment() {
		bookshelfService.saveAttemptResults(book.getBookId(), "OP_READER");
		book.setUserState("OP_READER");
		book.setOffline(false);
		String accessToken = SessionState.getInstance().getToken();
		Map<String, String> requestValues = new HashMap<String, String>();
		requestValues.put("subscriptionId", book.getSubscriptions().get(0).getId());
		requestValues.put("accessToken", accessToken);
		readerProxy.fetchPspAsync(book.getBookId(), requestValues);
	}


	/**
	 * pageData may be a number or JSON with pageNumber. Indexes above pageTotal are ignored.
	 * Outside the dialog path and page-list mode the number is 1-based and is made 0-based, for
	 * example "5" looks up the label at index 4. A non-numeric value is only logged.
	 */
	private void jumpToPageIndex(String pageData, Boolean isJumbtoDialog) {
		Integer pagePosition = pageTotal;
		try {
			JSONObject json = new JSONObject(pageData);
			String pageNum = json.getString("pageNumber");
			pageData = pageNum;
		} catch (JSONException e) {

		}
		try {
			int pageIndex = Integer.parseInt(pageData);
			if (pageIndex <= pagePosition) {
				if (!isJumbtoDialog && !AppGlobals.isUpgradeRequired) {
					pageIndex = pageIndex - 1;
				}
				if(readerActivity != null) {
				    readerActivity.setChapterTitle(getPageLink(pageIndex));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Negative or out-of-range indexes give "". Otherwise the entry at that position is read under
	 * the same index as its key.
	 */
	private String getPageLink(Integer index) {
		if(index<0){
			return "";
		}
		String key = Integer.toString(index);
		HashMap<String, String> pageMap = new HashMap<String, String>();

		if ( index < pageMaps.size()) {
			pageMap = pageMaps.get(index);
			return pageMap.get(key);
		} else {
			return "";
		}

	}

	/**
	 * Dialog input in page-list mode is JSON with a 1-based pageNumber. For example 12 reads
	 * pageArray[11], replaces pageNumber with that entry's label and adds its link. Other input is
	 * a page label looked up in pageLinks. A hit moves the slider and sends the label with
	 * noCallBAck; a miss shows a message and sends nothing. In the other mode the input goes to
	 * the script as it is. The dialog reference is always dropped at the end.
	 */
	@Override
	public void submitPageNumber(String targetPage, Boolean isJumbtoDialog) {
		Boolean isNotExists = false;
		if (AppGlobals.isUpgradeRequired) {
			try {
				JSONObject pageData = new JSONObject();
				if (isJumbtoDialog) {
					pageData = new JSONObject(targetPage);

					Integer pageNumnew = Integer.valueOf(pageData
							.getString("pageNumber"));

					JSONObject page = pageArray.getJSONObject(pageNumnew - 1);
					pageData.put("pageNumber", page.get("pageNum"));
					pageData.put("link", page.get("link"));
					jumpToPageIndex(Integer.toString(pageNumnew - 1), isNotExists);
				} else {
					pageData = new JSONObject();
					String spineLink = pageLinks.get(targetPage.toLowerCase());
					if (spineLink != null && !spineLink.equals("")) {
						int targetPageIndex = findPageIndexByNum(targetPage);
						pageNavigator.updateProgress(targetPageIndex);
						pageData.put("pageNumber", currentPageNum);
						pageData.put("link", spineLink);
						pageData.put("noCallBAck", true);
						// Set so that the counter is updated from the built JSON below.
						isJumbtoDialog = true;
						jumpToPageIndex(Integer.toString(targetPageIndex), isNotExists);
					} else {
						isNotExists = true;
						AppUtils.showMessage(readerActivity, readerActivity.getResources().getString(R.string.READER_PAGE_NOT_EXIST), 0);
					}
				}
				targetPage = pageData.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!isNotExists) {
			if (!AppGlobals.isUpgradeRequired) {
				jumpToPageIndex(targetPage, false);
			}
			jsBridge.jumpToPage(targetPage);

			if (isJumbtoDialog) {
				try {
					JSONObject json = new JSONObject(targetPage);
					String pageData = json.getString("pageNumber");
					updatePageLabel(pageData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (gotoPageDialog != null) {
			gotoPageDialog = null;
		}
	}

	/**
	 * In page-list mode the label is shown as it is. Otherwise it is shown over the total, for
	 * example "7/120".
	 */
	private void updatePageLabel(String cfi) {
		final String label = cfi;
		readerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String displayText;

				if (AppGlobals.isUpgradeRequired) {
					displayText = label;
				} else {
					displayText = label + "/" + pageTotal;
				}
				pageCountView.setText(displayText);
			}
		});
	}


	@Override
	public void openContentWithScheme(String scheme, JSONObject options) {
		if (scheme.equals("file://")) {
			openFileLink(options);
		} else if (scheme.equals("html5")) {
			openHtml5Widget(options);
		}
	}

	/**
	 * URLs containing "storage/" are launched as they are. When the media proxy is on and the URL
	 * contains the local server path, the server URL is swapped for the book's OPCR URL without
	 * its trailing slash. When that is not the case and the intermediate-page flag is on, a
	 * "package" type becomes the query string from buildPackageUrl. Any exception falls back to an
	 * external viewer, then the stock browser, then a toast.
	 */
	public void openHtml5Widget(JSONObject options) {
		boolean isMediaProxyUrl = readerActivity.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY);
		Intent intent = new Intent(readerActivity, WebviewActivity.class);
		String url = "";
		try {
			url = options.getString("launchUrl");
			if(!url.contains("storage/")) {
				boolean isWidgetIntermediatePage = readerActivity.getResources()
						.getBoolean(R.bool.isWidgetIntermediatePage);
				if (isMediaProxyUrl && url.contains(localhostPath)) {
					url = url.replace(
							MediaProxy.getInstance().getServerUrl(),
							book.getOpcrUrl().endsWith("/") ? book.getOpcrUrl().substring(0, book.getOpcrUrl().length() - 1) : book.getOpcrUrl());
					intent.putExtra("mediaproxy_enble_url", isMediaProxyUrl);
					intent.putExtra("enableOrientation", true);
				} else if (isWidgetIntermediatePage) {
					String type = options.has("type") ? options.getString("type") : "";
					if (isWidgetIntermediatePage && type.equals("package")) {
						url = buildPackageUrl(url);
						intent.putExtra("launchPostURL", true);
					}
				}
			}
			intent.putExtra("url", url);
			intent.putExtra("isbn", book.getIsbn());
			intent.putExtra("isEnrichmentSecured", book.isEnrichmentSecured());
			intent.putExtra("title", options.has("title") ? options.getString("title") : "");
			if(readerActivity.getResources().getBoolean(R.bool.html5WidgetModalWindow)) {
				intent.putExtra("isHtmlPopout", true);
				if(url.contains("file://")) {
					// The part after the first ISBN in the path is kept, for example
					// ".../9781/ops/w/index.html" gives localhostPath + "/ops/w/index.html", or
					// the OPCR URL in its place under the media proxy.
					String[] split = url.split(book.getIsbn());

					String URL = localhostPath + split[1];

					if (isMediaProxyUrl) {
						String opcrURL = book.getOpcrUrl();
						if (opcrURL.endsWith("/"))
							opcrURL = opcrURL.substring(0, opcrURL.length() - 1);
						URL = URL.replace(localhostPath, opcrURL);
					}
					intent.putExtra("onlineHTMLURL", URL);
				}
			}
			intent.putExtra("encryptionKey", book.getEncryptionKey());
			readerActivity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback is tried only when launchUrl was read. The first attempt chooses a
			// handler by MIME type, and the second forces the stock browser.
			if(!url.equals("")) {
				try {
					openExternalUrl(url, true, false);
				}catch (Exception ex){
					try {
						openExternalUrl(url,true, true);
					} catch (ActivityNotFoundException anfe) {
						anfe.printStackTrace();
						showToast(readerActivity.getResources().getString(
								R.string.READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION));
					}
				}
			}
		}
	}

	/**
	 * Returns only the query string, for example "accessToken=T&userId=U&bookId=B&src=<url>". The
	 * bookId value comes from AppGlobals.openBookId, which onRegister sets to the book id.
	 */
	private String buildPackageUrl(String url) {
		String queryString = "";
		String accessToken = SessionState.getInstance().getToken();

		StringBuilder params = new StringBuilder();
		params.append("accessToken" + '=' + accessToken);
		params.append('&').append("userId" + '=' +AppGlobals.currentBookshelfId);
		params.append('&').append("bookId" + '=' +AppGlobals.openBookId);
		params.append('&').append("src" + '=' +url);

		queryString = params.toString();

		return queryString;
	}

	@Override
	public void handleLongTap() {
		jsBridge.handleLongTap();
	}

	public void notifyJs(String event, String data) {
		jsBridge.notifyJSObservers(event, data);
	}

	/**
	 * Returns whether an event was sent; null args send nothing.
	 */
	@Override
	public boolean logGAEvent(JSONObject args) {
		if (args != null) {
			analyticsProxy.sendAnalyticsEvent(args, (OpenPageApplication) readerActivity.getApplication());
		}

		return (args != null);
	}

	/**
	 * A missing flag counts as not overlapped. The activity gets the inverse, true meaning the
	 * selection may be annotated.
	 */
	@Override
	public void onSelectionOverlapChecked(JSONObject settings) {
		Boolean isSelectionOverlapped = false;
		try {
			isSelectionOverlapped = settings
					.getBoolean("isSelectionOverlapped");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		readerActivity.onAnnotationDialogResult(!isSelectionOverlapped);
	}

	@Override
	public void checkSelectionOverlapped() {
		jsBridge.notifyJSObservers("checkSelectionOverlapped", "");
	}

	@Override
	public void detachActivity() {
		overview = null;
	}

	/**
	 * While the settings dialog is showing, back closes it instead of reaching the script. The
	 * flag is cleared either way.
	 */
	@Override
	public void handleBackPress() {
		if (overlayShowing) {
			glossaryView.dismiss();

		} else {
			if(jsBridge != null)
				jsBridge.handleBackPress();
		}

		overlayShowing = false;
	}

	@Override
	public boolean isGlossaryDefined() {
		if(book!=null)
			return book.isGlossaryDefined();
		return false;
	}

	@Override
	public void swipeRight() {
		jsBridge.swipeRight();
	}

	public void clearNativeWebView() {
		webviewActivity = null;

	}

	/**
	 * Outside deep linking, the current page is forwarded as the spacer height. bookLaunched
	 * enables the isTtsAvailable check, and invalidating the menu makes it re-query.
	 */
	@Override
	public void onBookLaunched() {
		app.ui.dialog.LoadingDialog.getInstance().dismiss();
		AnalyticsTracker.logEvent((OpenPageApplication) readerActivity.getApplication(),
				"Bookshelf", "Book Launched", book.getBookId());

		if (!AppGlobals.isFixedLayout) {
			setSpacerHeight("" + readerActivity.getSpacerHeightDp());
		}

		bookLaunched = true;

		readerActivity.invalidateOptionsMenu();
	}

	/**
	 * All three must hold: the resource flag, a finished onBookLaunched, and TTS enabled for the
	 * book.
	 */
	@Override
	public boolean isTtsAvailable() {
		return readerActivity.getResources().getBoolean(R.bool.TEXT_TO_SPEECH_ENABLE) && bookLaunched
				&& book.isTtsEnabled();
	}

	/**
	 * Null until C3 reads the resource flag.
	 */
	@Override
	public Boolean isNativeFeedsEnabled(){
		return useNativeFeeds;
	}

	@Override
	public void clearBackHistory() {
		if (navigationHistory != null) {
			navigationHistory.clear();
		}
	}

	/**
	 * Pops the last history entry. Its anchor and spineId are copied to the keys the bridge
	 * expects. With one entry or none left, setBackButtonEnabled(false) is called. navigationHistory
	 * must first be set by initBackHistory.
	 */
	@Override
	public void navigateBack() {
		String url = null;
		JSONObject data = null;
		try {
			url = navigationHistory.pop();
			if (url != null) {
				data = new JSONObject(url);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Checked after the pop, so popping the second-last entry already disables the back
		// button.
		if (navigationHistory.size() <= 1) {
			setStatusBarVisible(false);
		}

		if (data != null) {
			try {
				data.put(AppConstants.positionKey,
						data.getString("anchor"));
				data.put("spine", data.getString("spineId"));
				Log.d("reader", "navigate:" + data.toString());
				jsBridge.navigateToBackHistory(data.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("JSLogs", "item:" + data);

		}

	}

	@Override
	public void setSystemUiVisible(Boolean isVisible) {
		if(readerActivity != null) {
			readerActivity.toggleSystemUi(isVisible);
		}
	}

	/**
	 * Only code 103 is acted on; it forwards contextData as DELETE_ITEM.
	 */
	@Override
	public void handleOverviewAction(final int errorCode, String contextData) {
		if (errorCode == 103) {
			sendNotification("DELETE_ITEM", contextData);
		}
	}


	/**
	 * Keys missing from the map are left out, because org.json drops entries whose value is null.
	 */
	public void sendSection(HashMap<String, Object> data) {
		JSONObject json = new JSONObject();
		try {
			json.put("isbn", data.get("isbn"));

			json.put("sectionId", data.get("sectionId"));

			json.put("label", data.get("label"));
			json.put("sectionIndex", data.get("sectionIndex"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsBridge.notifyJSObservers("launchSection", json.toString());

	}

	@Override
	public String getBookId() {
		JSONObject json = new JSONObject();
		try {
			json.put("url", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	@Override
	public String getBookAuthor() {
		JSONObject json = new JSONObject();
		try {
			json.put("url", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * True only when the chapters-assessment mapping is non-empty.
	 */
	@Override
	public boolean hasChapterAssessments() {
		if (book == null) {
			return false;
		} else if (book.getChaptersAssessmentMapping() != null
				&& book.getChaptersAssessmentMapping().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The URL is read from the media server on first use, so initReaderSession must have run.
	 */
	@Override
	public String getBookPathPrefix() {
		if (localhostPath.equals("")) {
			loadLocalhostPath();
		}
		return localhostPath;
	}

	@Override
	public boolean hasPersonalAssessmentResults() {
		return readerProxy.hasStoredValue(book.getBookId());
	}

	/**
	 * Stored for getHighlightColorClass. Also asks JS for an overlap check and hides the highlight popup.
	 */
	public void setSelectedText(String text) {
		selectedText = text;

		checkSelectionOverlapped();

		hideHighlightColorPopup();
	}

	@Override
	public Boolean isTablet() {
		return AppUtils.isTablet(readerActivity);
	}

	/**
	 * Dispatches on the notification name, using the body as a string (or "") for most branches.
	 * After BOOKDETAIL_FETCHED the detail file is deleted and the menu rebuilt. updateBookmarksTab
	 * is handled only while an overview is attached, and NETWORK_CONNECTIVITY_CHANGE only while a
	 * WebviewActivity is set. eolQuizSectionsFetched is compared ignoring case.
	 */
	@Override
	public void s1(d_2 notification) {
		String key = notification.getName();
		String contextData = "";
		if (notification.getBody() != null) {
			contextData = notification.getBody().toString();
		}

		if (key.equals("BOOKDETAIL_FETCHED")) {
			onBookDetailFetched();
			deleteFile(book.getBookId());
			refreshOptionsMenu();
		} else if (key.equals("SET_ANNOTATIONS_VISIBLE")) {
			libraryProxy.saveBookshelfFlag("showAnnotations", true);
		} else if (key.equals("syncUnsuccessful")) {
			jsBridge.notifyJSObservers("syncUnsuccessful", null);
		} else if (key.equals("assetDownloadProgressChanged")) {
			onAssetDownloadProgress(contextData);
		} else if (key.equals("assetDownloadStatusChanged")) {
			onAssetDownloadStatus(contextData);
		} else if (key.equals("updateBookmarksTab")
				&& overview != null) {
			overview.onBookmarksChanged();
		} else if(key.equals("PUBLISH_BOOK_ERROR")){
			// The body is cast to String and used as the publish status code.
			showPublishError((String) notification.getBody(), notification.a());
		}else if(key.equals("SHOW_TOAST")){
			showToast((String) notification.getBody());
		} else if(key.equals("NETWORK_CONNECTIVITY_CHANGE")) {
			if (webviewActivity != null)
				webviewActivity.updateConcurrencyDialog();
		} else if (key.equals("personalAssessmentDetailsFetched")) {
			launchPersonalAssessment();
		}else if(key.equals("renderPSPRemediations")){
			pspRemediationsRendered = true;
			readerActivity.markPspAvailable();
			jsBridge.notifyJSObservers("renderPSPRemediations", contextData);
		}else if(key.equals("hidePspButton")){
			readerActivity.clearPspAvailable();
		}else if(key.equals("personalAssessmentDetailsFetchedResume")){
			showIncompleteAttemptDialog();
		}else if(key.equalsIgnoreCase("eolQuizSectionsFetched")){
			jsBridge.notifyJSObservers("eolQuizSectionsFetched", contextData);
		}
	}

	/**
	 * Lists exactly the fourteen names that s1 compares against. A name added to one and not the
	 * other puts the two out of step.
	 */
	@Override
	public String[] b0() {
		return new String[]{"BOOKDETAIL_FETCHED", "SET_ANNOTATIONS_VISIBLE", "syncUnsuccessful",
				"assetDownloadProgressChanged", "assetDownloadStatusChanged", "NETWORK_CONNECTIVITY_CHANGE",
				"updateBookmarksTab", "PUBLISH_BOOK_ERROR", "personalAssessmentDetailsFetched",
				"personalAssessmentDetailsFetchedResume", "eolQuizSectionsFetched", "renderPSPRemediations",
				"hidePspButton", "SHOW_TOAST"};
	}

	/**
	 * With native feeds, FeedsActivity starts with request code 4. Otherwise the script is asked
	 * to open feeds and the nav bar is hidden.
	 */
	@Override
	public void openFeeds() {
		if(useNativeFeeds) {
			if(readerActivity!=null) {
				Intent intent = new Intent(readerActivity, FeedsActivity.class);
				readerActivity.startActivityForResult(intent,4);
			}
		} else {
			jsBridge.notifyJSObservers("launchFeeds", "");
			setMenuVisibility(false);
		}
	}

	@Override
	public void setMenuVisibility(Boolean isVisibile) {
		readerActivity.setNavBarVisibility(isVisibile);

	}

	@Override
	public Boolean isNetworkAvailable() {
		return NetworkUtil.getNetworkType(readerActivity) >= 1;

	}

	@Override
	public void startWebViewActionMode() {
		readerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				readerActivity.startWebViewActionMode();
			}
		});
	}

	@Override
	public void restoreTtsPlayer() {
		readerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				readerActivity.restoreTtsPlayer();
			}
		});
	}

	@Override
	public void pauseWebView() {
		if (readerActivity != null) {
			readerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					readerActivity.pauseWebView();
				}
			});
		}
	}

	@Override
	public void stopTtsPlayback() {
		readerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (readerActivity != null) {
					readerActivity.stopTtsPlayback();
				}
			}
		});
	}

	@Override
	public void showReaderChrome() {
		if (readerActivity != null) {
			readerActivity.showReaderChrome();
		}
	}

	@Override
	public void setTtsPlaying() {
		readerActivity.setTtsPlaying();
	}

	/**
	 * The TTS player is not reshown while an action mode is active.
	 */
	@Override
	public void reshowTtsPlayer() {
		if (readerActivity.isActionModeActive()) {
			return;
		}
		readerActivity.reshowTtsPlayer();
	}

	@Override
	public void closeBook() {
		readerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				readerActivity.confirmExit();

			}
		});

	}

	/**
	 * Stops TTS, then sets result code 2 with action userLoggedOut on the activity.
	 */
	@Override
	public void setLoggedOutResult() {
		stopTtsPlayback();
		Intent intent = new Intent();
		intent.putExtra("action", "userLoggedOut");
		readerActivity.setResult(2, intent);

	}

	/**
	 * The back-to-results control is hidden first. A stored orientation is applied only on tablets
	 * or when the portrait-only flag is off. The script always receives the settings, or "" when
	 * none are stored.
	 */
	private void applyReaderSettings() {
		if (readerActivity == null) {
			return;
		}

		readerActivity.hideBackToResults();

		JSONObject settings = libraryProxy.getReadingState();
		if (settings != null) {
			try {
				if (settings.has("orientation") && (isTablet()
						|| !readerActivity.getResources().getBoolean(R.bool.Orientation_Portraitonly))) {
					readerActivity
							.setOrientation(settings.getInt("orientation"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String userSettings = settings == null ? "" : settings.toString();
		jsBridge.applySettings(userSettings);
	}

	@Override
	public void createGotoPageDialog() {
		gotoPageDialog = new PageNumberDialog(readerActivity, R.layout.dialog_gotopage,
				readerActivity.getResources());
		gotoPageDialog.setListener(this);
	}

	/**
	 * The dialog is offset by the status bar plus the action bar height, for example 24 + 56 = 80
	 * px. It stays marked as showing until onSettingsClosed or handleBackPress.
	 */
	@Override
	public void showSettingsDialog() {
		if (readerActivity != null) {
			int actionBarHeight = readerActivity.getActionBar().getHeight();
			int statusBarHeight = AppUtils.getInstance().getStatusBarHeight(readerActivity);
			View webView = readerActivity.findViewById(R.id.webView);
			glossaryView = new SettingsDialog(readerActivity, webView);
			glossaryView.setCallback(this);
			JSONObject settings = book.getSettings();
			glossaryView.show(settings, statusBarHeight + actionBarHeight);
			overlayShowing = true;
		}
	}

	@Override
	public void showHighlightColorPopup() {
		View view = readerActivity.findViewById(R.id.highlight_annotation);
		annotationView = new HighlightColorPopup(readerActivity, view);
		annotationView.show();
		annotationView.setCallback(this);
	}

	@Override
	public void hideHighlightColorPopup() {
		if (annotationView != null)
			annotationView.hideDialog();
	}

	/**
	 * The pending-sync flag is cleared. A book whose detail status is 0 gets its detail refreshed,
	 * passing whether the device is online; otherwise the bookshelf is saved.
	 */
	private void initSyncSettings() {
		AppGlobals.isSyncPending = false;

		if (book.getDetailStatus() == 0) {
			boolean isOnline = NetworkUtil.isOnline(readerActivity
					.getApplicationContext());
			libraryProxy.refreshBookDetail(isOnline);
		} else {
			libraryProxy.saveBookshelf();
		}

	}

	/**
	 * The book archive opened in openBookArchive becomes the file source, so that call must
	 * come first. Secured enrichments get their own archive reader plus the book key.
	 */
	private void initReaderSession() {
		MediaProxy.init(readerActivity);
		localServer = MediaProxy.getInstance();
		localServer.setFileSource(bookArchive);
		localServer.setBasePath(book.getPackageDocPath());
		localServer.setCacheManager(this);

		if (book.isEnrichmentSecured()) {
			localServer.setZipSource(new ArchiveReader());

			localServer.setCacheDir(book.getEncryptionKey());
		}

		localServer.setBaseUrl(book.getOpcrUrl());
	}

	@Override
	public Book getBook() {
		return book;
	}

	@Override
	public String getEnrichmentsJson() {
		return libraryProxy.getBookmarksJson();
	}

	/**
	 * A missing or unparsable isFixedLayout counts as false, which also turns read-only off.
	 * Settings are reapplied on the UI thread because applySettings touches views and the script.
	 */
	@Override
	public void setPropertyValue(String data) {
		Boolean value = false;
		try {
			JSONObject json = new JSONObject(data);
			value = json.getBoolean("isFixedLayout");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppGlobals.isFixedLayout = value;
		libraryProxy.setReadOnly(value);
		readerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applyReaderSettings();
			}
		});
	}

	@Override
	public void trackEvent(String section, String action) {
		analyticsProxy.saveProgress(section, action);
	}

	/**
	 * Event type 1 sends end_read_page, 2 sends start_read_page with a fresh time, and 3 sends
	 * end_reading_session. Any other value sends the stored record unchanged. Nothing is sent when
	 * both reporting flags are off or when saveXapiSnapshot has never stored a record. The stored
	 * record itself is never rewritten here.
	 */
	@Override
	public void sendXapiEvent(int eventType) {
		if (!readerActivity.getResources().getBoolean(R.bool.isToSendXapiRequest) && !readerActivity.getResources().getBoolean(R.bool.isToSendGACallRequest)) {
			return;
		}

		SharedPreferences settings = readerActivity.getSharedPreferences("bookId",
				Context.MODE_PRIVATE);
		String obj = settings.getString("xapi_data_id", null);
		if (obj == null) {
			return;
		}

		String json = null;
		try {
			JSONObject mChapterXapi = new JSONObject(obj);
			switch (eventType) {

			case 1:
				mChapterXapi.put("event", "end_read_page");
				break;
			case 2:
				mChapterXapi.put("event", "start_read_page");
				mChapterXapi.put("time", AppUtils.getCurrentTimestamp());
				break;
			case 3:
				mChapterXapi.put("event", "end_reading_session");
				break;
			}
			json = mChapterXapi.toString();
			notifyJs("nativeXapiEventReceived", json);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The activity must be an ActivityOverview. detachActivity clears it.
	 */
	@Override
	public void attachActivity(Activity activity) {
		overview = (ActivityOverview) activity;
	}

	/**
	 * Creates the shared bridge for this WebView and registers this object with it. It then gives
	 * the bridge the user profile, book id and ISBN folder path with a trailing slash, and exposes
	 * the bridge to the page as webViewInterface. book must already be set by h, and most other
	 * methods need the bridge set here.
	 */
	@Override
	public void attachWebView(WebView webview) {
		ReaderWebBridge.createInstance(webview);
		jsBridge = ReaderWebBridge.getInstance();
		jsBridge.addMediator(this);
		String userInfo = buildUserInfo();
		jsBridge.setUserInfo(userInfo);
		String bookId = book.getBookId();
		jsBridge.setBookId(bookId);
		String bookFolderPath = fileResolver.getSubDirectory(book.getIsbn())+"/";
		jsBridge.setBookFolderPath(bookFolderPath);
		webview.addJavascriptInterface(jsBridge, "webViewInterface");

	}

	@Override
	public ArchiveReader getBookArchive() {
		return bookArchive;
	}

	public void setActivity(Activity activity) {
		webviewActivity = (WebviewActivity) activity;
	}

	@Override
	public void openEnrichment(JSONObject options) {
		jsBridge.notifyJSObservers("openEnrichmentFromNative",
				options.toString());
	}

	@Override
	public void generatePersonalAssessment() {
		jsBridge.notifyJSObservers("generatePersonalAssessment", "");
	}

	@Override
	public String getSessionToken() {
		SessionState sessionState = SessionState.getInstance();
		String token = sessionState.getToken();
		return token;
	}

	/**
	 * Links marked as not opening in the reader go to an external handler without a MIME type or a
	 * forced browser. All others open in the reader. A missing handler shows the unsupported
	 * toast.
	 */
	@Override
	public void openUrlInTab(JSONObject options) {
		try {
			if (options.has(AppConstants.openInReaderKey)
					&& !options.getBoolean(AppConstants.openInReaderKey)) {
				String url = options.getString("url");
				Boolean isExternal = false;
				openExternalUrl(url, isExternal, isExternal);
			} else {
				readerActivity.openWebLink(options);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
			showToast(readerActivity.getResources().getString(
					R.string.READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION));
		}
	}

	/**
	 * 7 queues the book's assets only after the connectivity check. 9 queues them without that
	 * check, and 8 removes data from the queue. Other actions do nothing.
	 */
	@Override
	public void handleBookDownloadAction(int action, String data) {
		if (action == 7) {
			startBookDownload(data);
		} else if (action == 8) {
			downloadProxy.removeAssetFromQueue(data);
		} else if (action == 9) {
			downloadProxy.queueBookAssetDownloads(data);
		}
	}

	/**
	 * If "asset" is missing, an empty object is sent. If either key is missing, bookId is "". 4
	 * starts a download after the connectivity check, and 5 and 6 both cancel.
	 */
	@Override
	public void handleAssetDownloadAction(int action, JSONObject data) {
		JSONObject asset = new JSONObject();
		String bookId;
		try {
			asset = data.getJSONObject("asset");
			bookId = data.getString("bookId");
		} catch (JSONException e) {
			e.printStackTrace();
			bookId = "";
		}
		if (action == 4) {
			startAssetDownload(asset.toString());
		} else if (action == 5) {
			downloadProxy.cancelAssetDownload(asset.toString(), bookId);
		} else if (action == 6) {
			downloadProxy.cancelAssetDownload(asset.toString(), bookId);
		}
	}

	/**
	 * Expects JSON such as {"currentPage":4}; anything else is only logged.
	 */
	@Override
	public void updateCurrentPage(String data) {
		try {
			updatePageIndicator(new JSONObject(data).getInt("currentPage"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openXapiReport() {
		Intent intent = new Intent(readerActivity, WebviewActivity.class);
		intent.putExtra("url", AppConstants.xapiReportUrl);
		intent.putExtra("isEnrichmentSecured", false);
		intent.putExtra("title", readerActivity.getString(R.string.COMMON_REPORT_XAPI));
		readerActivity.startActivity(intent);
	}

	/**
	 * Online, the proxy fetches the sections. Offline, the stored sections are sent as
	 * eolQuizSectionsFetched, which s1 forwards to the script, so both paths end at the same
	 * event.
	 */
	@Override
	public void openTest(String contextData) {
		if (NetworkUtil.isOnline(readerActivity)) {
			readerProxy.fetchEolQuizSections(contextData, book.getBookId(),
					book.getSubscriptions().get(0).getId());
		} else {
			sendNotification("eolQuizSectionsFetched", bookshelfService.getEolSections(contextData));
		}
	}

	/**
	 * Any open settings dialog is closed first. The script glossary opens only when the
	 * native-glossary flag is off and the bridge exists, and the nav bar is then hidden.
	 */
	@Override
	public void openGlossary() {
		if (glossaryView != null) {
			glossaryView.dismiss();
		}
		if (!readerActivity.getResources().getBoolean(R.bool.useNativeGlossary)
				&& jsBridge != null) {
			book.isGlossaryDefined();
			jsBridge.notifyJSObservers("launchGlossary", "");
			setMenuVisibility(false);
		}
	}

	@Override
	public void enablePspRendering() {
		readerProxy.enablePspRendering();
	}

	@Override
	public void showToast(String message) {
		readerActivity.showToast(message);
	}

	/**
	 * The server is shut down before its reference is dropped. READER_PROXY is removed so that the
	 * next h registers a fresh one. READER_DESTROYED is sent only after the superclass call.
	 */
	@Override
	public void q3() {
		if (localServer != null) {
			localServer.shutdown();
			localServer = null;
		}
		bookshelfService = null;
		readerActivity = null;
		webviewActivity = null;
		overview = null;
		fileResolver = null;
		book = null;
		libraryProxy = null;
		downloadProxy = null;
		jsBridge = null;
		assetDownloader = null;
		OpenPageFacade.getInstance().removeProxy("READER_PROXY");
		readerProxy = null;
		super.q3();
		OpenPageFacade.getInstance().sendNotification("READER_DESTROYED");
	}

	/**
	 * Registration order matters here. The proxies must be looked up before the book is read. The
	 * book must be set before the session token and the search archive use it. The search archive
	 * must be opened before initReaderSession hands it to the media server. Any exception is only
	 * logged, and the remaining steps are skipped. The Crashlytics keys are set after the try
	 * block whenever a book was loaded.
	 */
	@Override
	public void h() {
		try {
			mediatorFacade = getFacade();
			registerWithApplicationMediator();
			OpenPageDatabaseHelper.createInstance2(readerActivity);

			bookshelfService = OpenPageDatabaseHelper.getInstance();

			// An existing READER_PROXY is reused; otherwise one is created and registered.
			if (!mediatorFacade.hasProxy("READER_PROXY")) {
				readerProxy = new AssessmentBridge("READER_PROXY");
				mediatorFacade.registerProxy(readerProxy);
			} else {
				readerProxy = (AssessmentBridge) mediatorFacade.retrieveProxy("READER_PROXY");
			}
			libraryProxy = (BookshelfController) mediatorFacade
					.retrieveProxy("LIBRARY_PROXY");
			downloadProxy = (DownloadManagerProxy) mediatorFacade
					.retrieveProxy("DOWNLOAD_PROXY");

			Log.d("reader::::", "fetchBookDetailData: readermediator: onregister");
			book = libraryProxy.getCurrentBook();

			initSyncSettings();

			// Later code uses openBookId as the key for history, settings, reading position and
			// package URLs.
			AppGlobals.openBookId = book.getBookId();
			AppGlobals.isSampleBook = book.hasPortalAccess();

			readerActivity.setBookTitle(book.getTitle());

			openBookArchive();

			// Re-saves the book's current detail and save-sync statuses under the open book id.
			libraryProxy.setBookDetailStatus(AppGlobals.openBookId,
					book.getDetailStatus(), book.getSaveSyncStatus());

			libraryProxy.setReadStatus(AppConstants.intOne);

			readerActivity.getResources().getBoolean(
					R.bool.useNativeComponents);

			openSearchView();

			// An existing ANALYTICS_PROXY is reused, or a new one is registered. Either way it is
			// attached to this activity.
			if (mediatorFacade
					.hasProxy("ANALYTICS_PROXY")) {
				analyticsProxy = (StatementSender) mediatorFacade
						.retrieveProxy("ANALYTICS_PROXY");
			} else {
				analyticsProxy = new StatementSender(
						"ANALYTICS_PROXY");
				mediatorFacade
						.registerProxy(analyticsProxy);
			}
			analyticsProxy.attach(readerActivity);

			initReaderSession();

			libraryProxy.setSearchText("");
		} catch (Exception e) {
			Log.e("JSLogs", "Something went wrong in Reader");
		}
		// Runs even when a step above failed, provided a book was loaded before the failure.
		if (book != null) {
			FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
			instance.setCustomKey("bookTitle", book.getTitle());
			instance.setCustomKey("bookId", book.getBookId());
			instance.setCustomKey(AppConstants.bookIsbnKey, book.getIsbn());
		}
	}

}
