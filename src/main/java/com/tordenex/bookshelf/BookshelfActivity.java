/*
 * Runs the bookshelf screen: a toolbar and drawer, one content fragment, and, when tabs are
 * enabled, a tab host over a non-swipeable pager with one tab per membership type. onCreate fires
 * an INITIALIZE_BOOKSHELF command through the facade with this activity as the result callback,
 * and then uses the presenter right away, so onResult must have stored it by the time initMediator
 * returns. Membership data arrives through onMembershipLoaded or onDataRefreshed and is kept in
 * membershipData, which the tab, badge and no-results code all read. Fragment events arrive
 * through update and go to the presenter, and a WebView bridged to the presenter is loaded only
 * when the presenter has xAPI data.
 */
package com.tordenex.bookshelf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.bookshelf.adapter.FilterTabAdapter;
import app.bookshelf.adapter.ItemList;
import app.download2.AnalyticsTracker;
import app.download2.AppConstants;
import app.download2.SessionState;
import app.ui.dialog.LoadingDialog;
import app.core.event.AppEvent;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.NonSwipeableViewPager;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DebugLog;
import com.taldatra.util.FileDownloader;
import com.tordenex.bookshelf.command.BookshelfInitializer;
import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.bookshelf.mediator.BookshelfMediator2;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Membership;
import com.tordenex.components.AccessCodeDialog;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.ResultCallback;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.bookshelf.UserProfile;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.bridge.BookshelfWebBridge;
import com.tordenex.reader.mediaproxy.MediaProxy;
import com.tordenex.webview.WebviewActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the presenter's result callback, the observer of fragment events, the drawer item
 * listener and the search listener for this screen.
 */
public class BookshelfActivity extends BaseActivity implements ResultCallback, Observer, AdapterView.OnItemClickListener,
		SearchView.OnQueryTextListener {
	/**
	 * Extra key set to true on the help overlay intent that onMembershipLoaded starts.
	 */
	private static final String BOOKSHELF_OVERLAY_KEY = "bookshelf_overlay_key";
	/**
	 * Page under the assets web folder that initWebView loads through the media proxy URL.
	 */
	private static final String EPUB_PATH = "xapi_spa.html";
	private TabHost tabHost;
	private boolean loadedFromDataScheme;
	/**
	 * Starts from a resource flag and stays true only if the presenter also enables tabs; when
	 * false, selectedTab is fixed to "organization" and no tab host is built.
	 */
	private Boolean showTabs = Boolean.TRUE;
	private AppUtils appUtils;
	private Resources resources;
	private List<String> tabs;
    private ImageView noResultImage;
    private TextView noResultText, redeemNoBooksText;
    private LinearLayout redeemLayout;
    private Button redeemButton;
	/**
	 * selectedTab holds the tab id, which is also the tab name, because addTab tags each spec with
	 * tabs.get(index). isbn and bookId are filled only on a data-scheme launch.
	 */
	private String selectedTab = "portal", isbn = "", bookId = "", searchQuery = "";
	public String defaultView = "";
	private UserProfile user;
	private BookshelfFragment bookshelfFragment = null;
	private FilterTabAdapter tabHelper = null;
	private BookshelfToolbar bookshelfAdapter;
	private NonSwipeableViewPager viewPager;
	private int booksCount;
	public boolean searchAvailable = false;
	private MenuItem searchItem = null;
	private Class<?> fragmentClass;
	private WebView webView;
	private BookshelfMediator2 presenter;
	private OpenPageFacade mediator;
	boolean showRedeemFlag = false;
	private boolean sortChanged = false;
	private boolean offline;
	/**
	 * onCreate sets this to true, so the first delayed refresh after launch skips resumeLastBook.
	 * Each run clears it, so later resumes do call it. For example, at launch onCreate sets true,
	 * onResume posts the runnable, and one second later it skips and resets to false; on returning
	 * from the reader it then calls resumeLastBook.
	 */
	private Boolean skipRefresh = Boolean.FALSE;
	Runnable refreshRunnable = new Runnable() {
		public void run() {
			if(!skipRefresh){
				if(presenter !=null){
					presenter.resumeLastBook();
				}
			}
			skipRefresh = false;
		}
	};

	/**
	 * Maps a tab name to its localized title; an unknown name gives an empty title.
	 */
	private String getTabTitle(String tabName){
		if (tabName.equals("portal")) {
			return getString(R.string.BOOKSHELF_TAB_BOUGHT);
		}
		else if (tabName.equals("library")) {
			return getString(R.string.BOOKSHELF_TAB_BORROWED);
		}
		else if (tabName.equals("organization")){
			return getString(R.string.BOOKSHELF_TAB_ASSIGNED);
		}
        else if (tabName.equals("eReader 1.0")){
            return getString(R.string.BOOKSHELF_TAB_OP1);
        }
        return "";

	}

	/**
	 * The bridge is wired both ways: the bridge gets the presenter, and the presenter gets the
	 * bridge. It is exposed to page scripts as "webViewInterface". MediaProxy.init must run before
	 * loadUrl because the page URL is built from the proxy's server URL.
	 */
	private void initWebView(){
		webView = (WebView) findViewById(R.id.webview);

		webView.resumeTimers();
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.setWebViewClient (new BookshelfWebViewClient ());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		final int version = Build.VERSION.SDK_INT;
		// The file-URL access settings are set only from Jelly Bean, because those setters exist
		// only from that API level.
		if (version >= Build.VERSION_CODES.JELLY_BEAN) {
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		webView.getSettings().setDomStorageEnabled(true);
		BookshelfWebBridge jsInterface = new BookshelfWebBridge(webView);
		jsInterface.setBookshelfMediator(presenter);
		presenter.setJavascriptBridge(jsInterface);
		webView.addJavascriptInterface(jsInterface, "webViewInterface");

		MediaProxy.init(this);

		webView.loadUrl(MediaProxy.getInstance().getServerUrl() + "/android_asset/web/" + EPUB_PATH);

		// Remote debugging of web contents is turned on only for debuggable builds on KitKat or
		// later.
		if (version >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	/**
	 * Serves local asset requests straight from the APK. Links under the proxy server stay in the
	 * WebView, and all other links go to an external viewer.
	 */
	private class BookshelfWebViewClient extends WebViewClient {
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			MediaProxy mediaProxy = MediaProxy.getInstance();

			// Without a proxy instance it returns null, and the WebView loads the request itself.
			if(mediaProxy == null) return null;

			// Query and fragment are removed so that both the asset lookup and the suffix checks
			// see only the path. For example, ".../android_asset/web/xapi_spa.html?v=2#top"
			// becomes ".../android_asset/web/xapi_spa.html".
			url = stripQuery(url);

			// Any URL containing "android_asset/" is answered from assets. The stream is null when
			// the asset cannot be opened, and the MIME type stays null for suffixes not listed,
			// such as scripts or stylesheets.
			int index = url.indexOf("android_asset/");
			if (index != -1) {
				InputStream is = openAssetStream(url);
				String mimeType = null;
				// "xhtml" is tested before "html" because a name like "page.xhtml" also ends with
				// "html" and would otherwise be sent as text/html.
				if(url.endsWith("xhtml")){
					mimeType = "application/xhtml+xml";
				}else if(url.endsWith("html") || url.endsWith("htm")){
					mimeType = "text/html";
				}else if(url.endsWith("svg")){
					mimeType = "image/svg+xml";
				}

				return new WebResourceResponse(mimeType, "utf-8", is);
			}

			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MediaProxy mediaProxy = MediaProxy.getInstance();
			// Proxy URLs are reloaded in this WebView. Anything else is handed to ACTION_VIEW, and
			// a missing handler is only logged. The method returns true in every case, so the
			// WebView never follows a link on its own.
			if (url != null && mediaProxy != null && url.startsWith(mediaProxy.getServerUrl() + "/")) {
				view.loadUrl(url);
				return true;
			}
			if (url != null) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
	}

	/**
	 * Strips the proxy prefix to get a path relative to assets; for example,
	 * ".../android_asset/web/xapi_spa.html" becomes "web/xapi_spa.html". Returns null after
	 * logging when the asset cannot be opened.
	 */
	private InputStream openAssetStream(String path) {
		String fixedPath = path.replace(MediaProxy.getInstance().getServerUrl() + "/android_asset/", "");

		AssetManager assetManager = getAssets();
		InputStream inputStream = null;

		try {
			inputStream = assetManager.open(fixedPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/** Drops any query string and fragment from the given path. */
	private String stripQuery(String path) {
		int index = path.indexOf("?");
		if (index != -1) {
			// nextToken returns the text before the first '?'. StringTokenizer skips leading
			// delimiters, so a path that starts with '?' yields the first non-empty segment after
			// it.
			StringTokenizer newQuery = new StringTokenizer(path, "?");
			String temp = newQuery.nextToken();
			path = temp;
		}

		// This runs after the query is removed, so a '#' that sat inside the query is already
		// gone.
		index = path.indexOf("#");
		if (index != -1) {
			StringTokenizer newQuery = new StringTokenizer(path, "#");
			String temp = newQuery.nextToken();
			path = temp;
		}
		return path;
	}

	private void openAboutUs() {
		Intent i = new Intent(this, WebviewActivity.class);
		i.putExtra("url", getString(R.string.ABOUT_US_URL));
		i.putExtra("isEnrichmentSecured", false);
		i.putExtra("title", getString(R.string.COMMON_ABOUT_US));
		startActivity(i);
	}

	private void openSupport(){
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(AppConstants.supportUrl)));
	}

	/**
	 * Does nothing until the user profile is loaded; it tags crash reports with the session user
	 * id plus the profile's email and name.
	 */
	private void setCrashlyticsUser(){
		if(user==null){
			return;
		}
		com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
		SessionState sessionManager = SessionState.getInstance();
		crashlytics.setUserId(sessionManager.getUserId());
		crashlytics.setCustomKey("USER_EMAIL", user.getEmail());
		crashlytics.setCustomKey("USER_NAME", user.getUserName());
	}

	/**
	 * The command must be registered before the notification is sent for it to handle the
	 * notification. Passing this as the notification body is what lets the command report back
	 * through onResult. The profile is read from USER_PROXY afterwards.
	 */
	private void initMediator() {
		mediator = OpenPageFacade.getInstance();

		mediator.registerCommand("INITIALIZE_BOOKSHELF", new BookshelfInitializer());
		mediator.sendNotification("INITIALIZE_BOOKSHELF", this);

		UserProxy userProxy = (UserProxy) mediator.retrieveProxy("USER_PROXY");
		user = userProxy.getProfile();
	}

	/**
	 * The dialog is built and not kept. The presenter is cast to BookshelfMediator, so a presenter
	 * that is not one throws ClassCastException here.
	 */
	private void showRedeemDialog() {
		new AccessCodeDialog(this, R.layout.dialog_register_access, (BookshelfMediator) presenter);
	}

	/**
	 * fragmentClass is set before the loop because addTab reads it for each page. Every tab gets
	 * the same empty Bundle and its position in tabs as its index.
	 */
	private void addTabs() {
		final Bundle args = new Bundle();
		String title;
		int size = tabs.size();
		fragmentClass = BookshelfFragment.class;
		for(int i=0 ; i < size; i++){
			title = getTabTitle(tabs.get(i));
			bookshelfAdapter.launchBookshelfTab(title, i, args, 0, false);
		}
	}

	/**
	 * The mediator is unregistered only when a presenter was set; afterwards every reference is
	 * dropped.
	 */
	private void clearFields(){
		bookshelfFragment = null;
		if(presenter !=null){
			mediator.removeMediator("BookshelfViewMediator");
		}
		mediator =null;presenter=null;appUtils=null;resources=null;tabHelper=null;tabHost=null;viewPager=null;tabs=null;
		selectedTab=null;membershipData=null;isbn=null;defaultView=null;user=null;bookshelfAdapter=null;fragmentClass=null;
	}

	/** Ensures a BookshelfFragment is attached to the content frame and keeps a reference to it. */
	private void ensureFragment() {

		FragmentManager fm = getSupportFragmentManager();
		bookshelfFragment = (BookshelfFragment) fm.findFragmentById(R.id.content_frame);

		// commitNow makes the fragment findable at once, which is why the second findFragmentById
		// call sees the new instance.
		if (bookshelfFragment == null) {
			androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
			ft.replace(
					R.id.content_frame,
					BookshelfFragment.getInstance());
			ft.commitNow();
			bookshelfFragment = (BookshelfFragment) fm.findFragmentById(R.id.content_frame);
		}
	}

	/**
	 * Tabs whose books come back null (no data, no membership, or membership disabled) are left as
	 * they are. In filtered mode each other tab shows a count badge, with the library count
	 * lowered by one; for example, 5 library books show 4. Otherwise the plain title is restored.
	 */
	private void updateTabBadges(Boolean isFiltered){
		int booksCount;
		ArrayList<Book> books;
		String tabName;
		String title;
		int size = tabs.size();
		for(int i=0;i<size ; i++){
			tabName = tabs.get(i);
			books = getBooksForTab(tabName);
			if(books!=null){
				booksCount = books.size();
				title = getTabTitle(tabName);
				if(isFiltered){
					if(tabName.equals("library")){
						booksCount--;
					}
					bookshelfAdapter.updateTabBadge(i, booksCount, isFiltered);
				}else{
					bookshelfAdapter.updateTabTitle(i, isFiltered, title);
				}
			}
		}
	}

	private void initTabs(){

		viewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
		tabHost = (TabHost) findViewById(R.id.tabhost);

		// setup() must run before any tab is added, because this TabHost is not hosted by a
		// TabActivity.
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(true);
		tabHost.getTabWidget().setFocusableInTouchMode(false);

		// On a tab change the tab id is stored as selectedTab, the toolbar indicator follows the
		// new position, and the new tab's books are loaded.
		tabHelper = new FilterTabAdapter(this, tabHost, viewPager){
			@Override
			public void onTabChanged(String tabId) {
				super.onTabChanged(tabId);
				selectedTab = tabId;
				int position = tabHost.getCurrentTab();
				bookshelfAdapter.updateTabIndicator(position);
				refreshTabContent();
			}
		};

		// The starting tab names come from a resource array; addOrganizationTabs and rebuildTabs
		// change this same list later.
		tabs = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.tabs)));

		addTabs();
	}

	private void maybeInitWebView(){
		if(presenter.hasXapiData()){
			initWebView();
		}
	}

	/**
	 * Runs only when subject filtering is supported and enabled by resource. It rebuilds the saved
	 * filter from the "subjectFilter" preferences and hands it to the presenter. If the stored
	 * book list is empty or not valid JSON, books stays null, and putting null removes the
	 * "listOfBooks" key.
	 */
	private void loadSubjectFilter() {
		if(AppUtils.isSubjectFilterSupported(this) && getResources().getBoolean(R.bool.sarasSubjectFilter)) {
			JSONObject subjectData = new JSONObject();
			SharedPreferences prefs = getSharedPreferences("subjectFilter", 0);
			String planId = prefs.getString("planId", "");
			String subjectName = prefs.getString("subjectName", "");
			String listOfBooks = prefs.getString("listOfBooks", "");
			JSONArray books = null;

			try {
				books = new JSONArray(listOfBooks);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				subjectData.put("planId", planId);
				subjectData.put("subjectName", subjectName);
				subjectData.put("listOfBooks", books);
			} catch (Exception e) {
				e.printStackTrace();
			}
			presenter.onLoginSuccess(subjectData);
		}
	}

	@Override
	public void onResult(f.a.a.a.b.c_2 basePresentor) {
		// Receives the presenter created by the initialize command; everything after initMediator
		// in onCreate depends on this having run.
		presenter = (BookshelfMediator2)basePresentor;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.debug("Configuration called", "newConfig");
		bookshelfAdapter.onConfigChanged(newConfig);
		appUtils.applyLanguage(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JSONObject readerData = null;
		Log.d("readre", "Bookshelf:: onActivityResultReader::");
		if(data!=null ){
			Bundle b = data.getExtras();
			try {
				if (b.containsKey("data")) {
					readerData = new JSONObject(b.getString("data"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (requestCode == 1) {
				presenter.openBookFromState(readerData);
			}else if (requestCode == 2) {
				String action = b.getString("action");
				if(action.equals("launchCrossBookHyperlink")) {
					presenter.openBookFromState(readerData);
				}else if(action.equals("userLoggedOut")){
					presenter.logout();
					finish();
				}
			}else if(requestCode == 5){
				if(resultCode == RESULT_OK){
					String language = data.getStringExtra("language");
					presenter.changeLanguage(language);
				}
			}else if(requestCode == 6){
				if(resultCode == RESULT_OK){
					// Flags the sort so the following onResume applies the saved sort order
					// instead of the presenter's normal resume.
					sortChanged = true;
					String sortData = data.getStringExtra("sortData");
					presenter.sortBooks(sortData);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and language are applied before super.onCreate so that views inflated during
		// creation use them. skipRefresh is set so the first delayed refresh is skipped.
		setTheme(R.style.BaseStyle);
		Log.d("deeplinking", "-----onCreate called of Bookshelf Activity-----");
		skipRefresh = true;
		AppUtils.initialize();
		appUtils = AppUtils.getInstance();
		resources = getResources();

		if(resources.getBoolean(R.bool.useLanguageOptionInBookshelf)) {
			appUtils.applyLanguage(this);
		}

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		Intent i = getIntent();

		// The assignment stores the data-scheme flag and tests it in one step; isbn and bookId are
		// read only when it is true.
		if(loadedFromDataScheme = i.getBooleanExtra("loadedFromDataScheme", false)){
			if(i.hasExtra("isbn")){
				isbn = i.getStringExtra("isbn");
			}
			if(i.hasExtra("bookId")){
				bookId = i.getStringExtra("bookId");
			}
		}

		FileDownloader.init(this);
		initMediator();
		bookshelfAdapter = new BookshelfToolbar(this);

		// The presenter is used directly here, so initMediator above must have led to onResult.
		Bundle args = presenter.buildNavigationBundle();
		if(!resources.getBoolean(R.bool.isDefaultBookshelfFeaturesAvailable)) {
			bookshelfAdapter.openBookshelf(user.getUserName(), args);
		}else{
			bookshelfAdapter.openBookshelfWithProfile(user.getUserName(), user.getEmail(), args);
		}

		ensureFragment();
		// The resource flag is checked first, and the presenter can then only turn tabs off, never
		// on.
		showTabs = resources.getBoolean(R.bool.showBookshelfTabs);
		if(showTabs){
            showTabs = presenter.showTabsEnabled();
        }
		defaultView = resources.getString(R.string.defaultBookshelfView);

		if(showTabs){
			initTabs();
		}else{
			selectedTab = "organization";
		}
        noResultText = (TextView)findViewById(R.id.txtNoResultFound);
        noResultImage = (ImageView)findViewById(R.id.imgNoResultFound);
		setCrashlyticsUser();
		loadSubjectFilter();
		DebugLog.debug("called","oncreate");
		maybeInitWebView();

	}

	/**
	 * showRedeemFlag is first set here, and showNoResultMessage also reads it, so the redeem
	 * layout stays hidden before the menu exists. The search item and the view toggle are removed
	 * when default bookshelf features are off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bookshelf, menu);
		bookshelfAdapter.setCurrentView(defaultView);
		bookshelfAdapter.setupMenu(menu, "");
		menu.findItem(R.id.register_code);

		showRedeemFlag = getResources().getBoolean(R.bool.showRedeemAccessCode);
		if(!showRedeemFlag){
			menu.removeItem(R.id.register_code);
		}

		if(!resources.getBoolean(R.bool.isDefaultBookshelfFeaturesAvailable)) {
			menu.removeItem(R.id.action_search);
			menu.removeItem(R.id.bookshelf_view);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		Log.d("deeplinking", "-----onDestroy called of Bookshelf Activity-----");
		super.onDestroy();
		clearFields();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String selection = getMenuList().getItem(position);

		if (selection.equals("Logout")) {
			presenter.logout();
			finish();
		}else if(selection.equals("aboutUs")){
			openAboutUs();
		}else if(selection.equals("language")){
			presenter.showLanguageSetting();
		}
		else if(selection.equals("Help")){
			presenter.openHelp();
		} else if(selection.equals("Support")){
			openSupport();
		}else if(selection.equals("report")){
			presenter.openXapiReport();
	    }else if(selection.equals("Help Overlay")){
	    	bookshelfAdapter.closeDrawer();
	    	presenter.showHelpOverlay();
	    }else if(selection.equals("Raise Tickets")){
	    	bookshelfAdapter.closeDrawer();
	    	presenter.openRaiseTicket();
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BookshelfFragment fragment = getFragmentForTab(selectedTab);
		if(fragment == null) return false;
		ArrayList<Book> books = getBooksForTab(selectedTab);
		String action = bookshelfAdapter.getViewModeKey(item);

		if(action.equals("userMenu")){
			bookshelfAdapter.onSearchSubmitted();
			presenter.showPopupMenu(bookshelfAdapter.getDefaultTabIndex());
		}
		else if(action.equals("bookshelfView")){
			if(defaultView.equals(AppConstants.viewList)){
				fragment.showBooks(AppConstants.viewGrid, books);
				defaultView = AppConstants.viewGrid;
			}else{
				fragment.showBooks(AppConstants.viewList, books);
				defaultView = AppConstants.viewList;
			}
			bookshelfAdapter.setViewIcon(item, defaultView);
			bookshelfAdapter.closeDrawer();
		} else if(item.getItemId() == R.id.register_code) {
			showRedeemDialog();
		}
		bookshelfAdapter.onMenuItemSelected(item);

		return true;
	}

	@Override
	protected void onPause() {
		if (LoadingDialog.getInstance() != null) {
			LoadingDialog.getInstance().dismiss();
		}
		if(webView!=null && !presenter.hasXapiData()){
			destroyWebView();
		}
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		bookshelfAdapter.syncDrawerState();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		searchItem = menu.findItem(R.id.action_search);
		if(searchItem != null){

			if(!offline){
				searchItem.setVisible(searchAvailable);
			}
			SearchView searchView = (SearchView) searchItem.getActionView();

			if(searchQuery != null){
				searchView.setQuery(searchQuery, false);
			}
			searchView.setOnQueryTextListener(this);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		if(newText!=null){
			newText = newText.trim();
			if(newText.equals("") && searchQuery != null && !searchQuery.equals("")){
				newText = searchQuery;
			}
			presenter.applySearch(newText);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String arg0) {
		bookshelfAdapter.clearSearchFocus();
		return true;
	}

	@Override
	protected void onResume() {
		Log.d("reader", "-----onResume called of Bookshelf: Activity-----");
		super.onResume();
		if (!sortChanged) {
			presenter.onResume();
		}else{
			String sortOrder = AppUtils.getInstance().getSortOrder(this);
			if (sortOrder != null && !sortOrder.equals("")) {
				presenter.applySortOrder(sortOrder);
			}
		}
		sortChanged = false;

		new Handler().postDelayed(refreshRunnable, 1000);

		AppUtils.trackScreen((OpenPageApplication) getApplication(),
				getResources().getString(R.string.GA_BOOKSHELF_SCREEN));
		BookshelfFragment fragment = getFragmentForTab(selectedTab);
		if(fragment!=null){
			fragment.updateSubjectFilter();
			// A data-scheme launch shows the redirect message in the fragment; otherwise any
			// redirect state is cleared.
			if(loadedFromDataScheme){
				String redirectMessage = getResources().getString(R.string.REDIRECTING);
				fragment.filterBookshelf(redirectMessage);
			}else{
				resetRedirect();
			}
		}
	}

    /**
     * The result views are looked up on every call, while the redeem views are looked up and wired
     * once, guarded by redeemButton. The organization tab, which is the only one when tabs are
     * off, uses the presenter's hasBooks; other tabs use their own book list.
     */
    public void showNoResultMessage(String message, String query) {
		noResultText = (TextView)findViewById(R.id.txtNoResultFound);
		noResultImage = (ImageView)findViewById(R.id.imgNoResultFound);
		if(noResultText == null){
			return;
		}
		if(redeemButton == null) {
			redeemNoBooksText = (TextView)findViewById(R.id.txtRedeemNoBooksAvaible);
			redeemLayout = (LinearLayout)findViewById(R.id.layoutRedeemNoBooks);
			redeemButton = (Button) findViewById(R.id.btnRedeem);
			redeemButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRedeemDialog();
				}
			});
		}
		BookshelfFragment fragment = getFragmentForTab(selectedTab);
		searchAvailable = true;
		if(selectedTab.equals("organization")) {
			if(selectedTab.equals("organization")&& presenter.hasBooks()) {
				if(fragment!=null) {
					fragment.setSortVisibility(View.VISIBLE);
				}
				noResultImage.setVisibility(View.GONE);
				redeemLayout.setVisibility(View.GONE);
				noResultText.setVisibility(View.GONE);
				if(searchItem!=null){
					searchItem.setVisible(true);
				}
			}else{
				searchAvailable = false;
				if(fragment!=null) {
					fragment.setSortVisibility(View.GONE);
				}

				noResultImage.setVisibility(View.VISIBLE);
				// A "[]" placeholder marks a search message and is replaced by the query; for
				// example, "No results for []" with "bio" reads "No results for bio". The redeem
				// prompt is shown only for messages without the placeholder, and only when redeem
				// is enabled.
				if(message.contains("[]")){
					message = message.replace("[]", query);
				} else {
					noResultImage.setVisibility(View.VISIBLE);
					if (showRedeemFlag) {
						redeemLayout.setVisibility(View.VISIBLE);

					}
				}
				noResultText.setText(Html.fromHtml(message));
				noResultText.setVisibility(View.VISIBLE);
			}
		}else if(getBooksForTab(selectedTab) != null && getBooksForTab(selectedTab).size() > 0){
			noResultText.setVisibility(View.GONE);
			noResultImage.setVisibility(View.GONE);

		}else{
			noResultText.setText(Html.fromHtml(message));
			noResultText.setVisibility(View.VISIBLE);
			noResultImage.setVisibility(View.VISIBLE);
			redeemLayout.setVisibility(View.GONE);
		}
	}

	public void showToast(String message) {
		AppUtils.showToast(this,message,android.widget.Toast.LENGTH_SHORT);
	}

	@Override
	public void finish() {
		super.finish();
		mediator.removeMediator("BookshelfViewMediator");
	}

	public void reloadBooks() {
		presenter.showSortOptions();
	}

	public void syncBooks() {
		presenter.refreshSubscription();
	}

	/**
	 * Resets the stored query, restores plain tab titles, clears the presenter's search and
	 * re-evaluates the empty-shelf message.
	 */
	public void clearSearch() {
		searchQuery = "";
		if(showTabs){
			updateTabBadges(false);
		}
		presenter.clearSearch();
		showNoResultMessage(getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE), "");
	}

	public void refreshAll() {
		presenter.clearSubjectFilter();
	}

	/**
	 * invalidateOptionsMenu makes onPrepareOptionsMenu run again, which applies the new visibility
	 * and the presenter's current search text.
	 */
	public void setSearchAvailable(boolean isSearchVisible) {
		searchAvailable = isSearchVisible;
		searchQuery = presenter.getSearchText();
		invalidateOptionsMenu();
	}

	public void updateCounts() {
		// Badges show counts while a search is active and plain titles otherwise.
		if (showTabs) updateTabBadges(!getSearchQuery().equals(""));
	}

	/**
	 * The "membership" entry holds an ArrayList of Membership objects stored inside the
	 * JSONObject, and it is read back by a cast. The help overlay starts only when the native
	 * overlay is enabled, has not been shown, and no deep link is pending. It is given the
	 * selected tab's book count (0 when unavailable) and whether grid view is current.
	 */
	public void onMembershipLoaded(JSONObject membership) {
		membershipData = membership;
		try {
			if (!membership.isNull("membership")) {
				ArrayList<Membership> list = (ArrayList<Membership>) membershipData.get("membership");
				if(showTabs){
					addOrganizationTabs(list);
				}
			}
			refreshTabContent();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (getResources().getBoolean(R.bool.useNativeHelpOverlay)
				&& !AppUtils.isHelpOverlayShown(this) && presenter.hasNoDeeplink()) {
			ArrayList<Book> books = getBooksForTab(selectedTab);
			if (books == null) {
				booksCount = 0;
			} else {
				booksCount = books.size();
			}
			Intent intent = new Intent(this, UserInstructionOverlay.class).putExtra("books_count", booksCount)
					.putExtra(BOOKSHELF_OVERLAY_KEY, true);
			String gridView = AppConstants.viewGrid;
			startActivity(intent.putExtra(gridView, defaultView.equals(gridView)));
		}
	}

	/**
	 * Organization tabs are added only when online, because offline data is not read for
	 * memberships. Fragment updates run on the UI thread. The library tab replaces its list with
	 * setBooks while other tabs use updateBooks, and a disabled or missing membership empties the
	 * list.
	 */
	public void onDataRefreshed(JSONObject membership, Boolean offline) {
		this.offline = offline;
		membershipData = membership;

		if (!offline) {
			ArrayList<Membership> list = null;
			try {
				list = (ArrayList<Membership>) membershipData.get("membership");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(showTabs){
				addOrganizationTabs(list);
			}
		}

		final BookshelfFragment fragment = getFragmentForTab(selectedTab);

		runOnUiThread(new Runnable() {
			public void run() {
				if (fragment != null) {
					// The activity is removed before being added so that repeated refreshes do not
					// register it twice.
					fragment.removeBookshelfListener(BookshelfActivity.this);
					fragment.addBookshelfListener(BookshelfActivity.this);
				}
				Membership membership = getMembership(selectedTab);
				Boolean isEnabled = membership != null ? membership.getEnabled() : false;
				if (isEnabled && fragment != null) {
					if(!selectedTab.equals("library")){
						fragment.updateBooks(getBooksForTab(selectedTab));
					}else{
						fragment.setBooks(getBooksForTab(selectedTab));
					}
				}else if (fragment != null) {
					fragment.setBooks(null);
				}
				if (fragment != null) {
					if (showTabs) {
						fragment.updateMembershipStatus(membership);
					}
				}
			}
		});

		// The saved sort order is reapplied after each refresh, and any pending data-scheme launch
		// is handled. Then badges and the empty-shelf message follow the current search state.
		String sortOrder = AppUtils.getInstance().getSortOrder(this);
		if (sortOrder != null && !sortOrder.equals("")) {
			presenter.applySortOrder(sortOrder);
		}

		presenter.handleDataSchemeLaunch();

		if (!getSearchQuery().equals("") && showTabs) {
			updateTabBadges(true);
		} else if (getSearchQuery().equals("") && showTabs) {
			updateTabBadges(false);
		}
		showNoBooksMessage();
		((AnalyticsTracker) null).trackEvent((OpenPageApplication) getApplication(), "Bookshelf", "Bookshelf Refreshed");
	}

	/**
	 * Picks the search variant of the message when the presenter holds search text, and passes
	 * that text to fill the placeholder.
	 */
	private void showNoBooksMessage() {
		String message = getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE);
		String search_query = presenter.getSearchText();
		if(!search_query.equals("")){
			message = getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE_ON_SEARCH);
		}
		showNoResultMessage(message,search_query);
	}

	/**
	 * Finds the fragment by the tab's index in tabs, which assumes fragments sit in the same order
	 * as tabs. When tabs is null, as with tabs off, index 0 is used. A name missing from tabs
	 * gives -1, which get rejects with IndexOutOfBoundsException.
	 */
	private BookshelfFragment getFragmentForTab(String tabName) {
		int position = 0;
		if(tabs != null){
			position = tabs.indexOf(tabName);
		}
		FragmentManager supFrag = getSupportFragmentManager();
		BookshelfFragment currentFragment = null;
		if (supFrag.getFragments() == null) {
			return currentFragment;
		}
		currentFragment = (BookshelfFragment) supFrag.getFragments().get(position);
		return currentFragment;
	}

	/**
	 * Only a non-expired "organization" membership not already in tabs is appended and launched.
	 * If the tab count then differs from the membership count, all tabs are rebuilt from the list.
	 * For example, with portal and library present and an active organization, it appends a third
	 * tab and does no rebuild. An expired one leaves 2 tabs against 3 entries, which triggers
	 * rebuildTabs.
	 */
	private void addOrganizationTabs(ArrayList<Membership> list) {

		Membership membership;
        String tab;
		String title;

		if (list == null) {
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			membership = list.get(i);
			tab = membership.getType();
			if (tabs.indexOf(tab) == -1) {
				title = getTabTitle(tab);
				String status = membership.getStatus();
				if(tab.equals("organization")&& !status.equals("expired")) {
					tabs.add(tab);
					bookshelfAdapter.launchBookshelfTab(title, tabs.size() - 1, new Bundle(), 0, false);
				}
			}
		}
		if (tabs.size() != list.size()) {
			rebuildTabs();
		}
	}

	/**
	 * Does nothing until membership data has arrived. The fragment is refilled only when the tab
	 * has a list. The no-books check runs on every pass and decides visibility itself.
	 */
	private void refreshTabContent() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (membershipData == null) {
					return;
				}
				BookshelfFragment fragment = getFragmentForTab(selectedTab);
				ArrayList<Book> books = getBooksForTab(selectedTab);
				if (books != null) {
					booksCount = books.size();
					if (fragment != null) {
						fragment.removeBookshelfListener(BookshelfActivity.this);
						fragment.addBookshelfListener(BookshelfActivity.this);
						fragment.setBooks(books);
						if (showTabs) {
							fragment.updateMembershipStatus(getMembership(selectedTab));
						}
					}
				}
				String message = getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE);
				showNoResultMessage(message, "");
			}
		});
	}

	public void showMessage(String message){
		BookshelfFragment fragment = getFragmentForTab(selectedTab);
		if(fragment!=null){
			fragment.filterBookshelf(message);
		}
	}

	public void refreshFragmentList(){
		BookshelfFragment fragment = getFragmentForTab(selectedTab);
		if(fragment!=null){
			fragment.stopRefreshAfterDelay();
		}
	}

	public void resetRedirect(){
		loadedFromDataScheme = false;
		BookshelfFragment fragment = getFragmentForTab(selectedTab);
		if(fragment!=null){
			fragment.clearBookshelfView();
		}
	}

	/**
	 * Besides "membership", this object holds one entry per tab name whose value is an ArrayList
	 * of Book objects, read back by casts in getBooksForTab.
	 */
	private JSONObject membershipData = null;


	/**
	 * The tab names are replaced by the membership types in list order, including any expired
	 * entries. addTabs then recreates one page per name.
	 */
	public void rebuildTabs() {
		ArrayList<Membership> list = null;
		try {
			list = (ArrayList<Membership>) membershipData.get("membership");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();
		tabs.clear();
		for (int i = 0; i < list.size(); i++) {
			Membership entry = list.get(i);
			tabs.add(entry.getType());
		}
		addTabs();
	}

	/**
	 * Tagging the spec with tabs.get(index) makes the tab id equal to the tab name, which
	 * onTabChanged stores and getFragmentForTab looks up. The name must already be in tabs at that
	 * index.
	 */
	public void addTab(String title, int index, Bundle args, int count, boolean highlighted) {
		View indicator = bookshelfAdapter.createTabView(title, count, highlighted);
		TabHost.TabSpec spec = tabHost.newTabSpec(tabs.get(index)).setIndicator(indicator);
		tabHelper.addTab(spec, fragmentClass, args);
		// getFragmentForTab takes a tab's fragment by its position among the fragment manager's, so every page stays
		viewPager.setOffscreenPageLimit(tabs.size());
		tabHelper.notifyDataSetChanged();
	}

	public void dismissOverlay() {
		bookshelfAdapter.collapseSearch();
	}

	/**
	 * Assumes the selected tab has a fragment; the membership status is refreshed only when tabs
	 * are shown.
	 */
	public void refreshCurrentTab() {
		BookshelfFragment fragment = getFragmentForTab(selectedTab);
		fragment.refreshCurrentAdapter();
		if(showTabs){
			fragment.updateMembershipStatus(getMembership(selectedTab));
		}
	}

	public int getBookCount() {
		return presenter.getBookCount();
	}

	@Override
	public void update(Observable observable, Object data) {
		AppEvent event = (AppEvent) data;
		String action = event.action;
		String jsonData = event.data != null ? event.data.toString():"";
		if (action.equals("loadCoverImage")) {
			presenter.loadCoverImage(jsonData);
		}else if (action.equals("showOverview")) {
			presenter.openBook(jsonData);
		}else if (action.equals("addBookForDownload")) {
			presenter.addBookForDownload(jsonData);
		}else if (action.equals("deleteContent")) {
			presenter.deleteBook(jsonData);
		}else if (action.equals("myGroups")) {
			presenter.openMyGroups(jsonData, false);
		}else if (action.equals("cancelAnnotationDownload")) {
			presenter.confirmCancel(jsonData);
		}else if (action.equals("showReader")) {
			try {
				readerData = new JSONObject(jsonData);
				presenter.openBookFromState(readerData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (action.equals("reDownloadBook")) {
			presenter.redownloadBook(jsonData, true);
		}else if (action.equals("returnBook")) {
			presenter.returnBook(jsonData);
		}else if (action.equals("buyBook")) {
			presenter.buyBook(jsonData);
		}else if (action.equals("extendBook")) {
			presenter.extendBook(jsonData);
		}else if (action.equals("launchExtendedMembership")) {
			presenter.openWebLink("extendMembership", "");
		}else if (action.equals("borrowBook")) {
			presenter.borrowBook();
		}else if (action.equals("removeBook")) {
			presenter.deleteBookAndRefresh(jsonData);
		}else if (action.equals("performBookshelfSearch")) {
			presenter.applySearch(jsonData);
		}else if (action.equals("clearBookshelfSearch")) {
			presenter.clearSearch();
		}
		showNoResultMessage(getString(R.string.BOOKSHELF_NO_BOOKS_AVAILABLE), "");
	}
	
	public String getSelectedTab() {
		return selectedTab;
	}

	public TabHost getTabHost() {
		return tabHost;
	}

	public List<String> getTabs() {
		return tabs;
	}

	public String getDefaultView() {
		return defaultView;
	}

	public void onFragmentRefresh() {
		BookshelfFragment fragment = getFragmentForTab(selectedTab);
		fragment.refreshAdapters();
	}

	public String getUserEmail() {
		if(user!=null){
			return user.getEmail();
		}
		return null;
	}

	/** Returns the current search text held by the presenter. */
	public String getSearchQuery() {
		return presenter.getSearchText();
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	/**
	 * Returns null when the tab is unavailable: no data yet, no membership, or membership
	 * disabled. It returns an empty list when the tab is enabled but has no book entry. Callers
	 * such as updateTabBadges rely on this difference.
	 */
	public ArrayList<Book> getBooksForTab(String tab) {

		if(membershipData == null){
			return null;
		}
		Membership membership = getMembership(tab);

		if (membership == null) {
			return null;
		}

		if (!membership.getEnabled()) {
			return null;
		}

		ArrayList<Book> books = new ArrayList<Book>();

		try {
			if (!membershipData.isNull(tab)) {
				books = (ArrayList<Book>) membershipData.get(tab);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return books;
	}

	public Membership getMembership(String tab) {
		return presenter.getBookDetailModel(tab);
	}

	public Boolean isLoadedFromDataScheme() {
		return loadedFromDataScheme;
	}

	public void setLoadedFromDataScheme(Boolean value) {
		loadedFromDataScheme = value;
	}

	public ItemList getMenuList() {
		return bookshelfAdapter.navigationAdapter;
	}

	public void openAboutUsPage(String url, String title) {
		presenter.openWebLink(url, title);
	}

	/**
	 * The WebView must exist here. Clearing the field lets the onPause check skip a WebView that
	 * has already been destroyed.
	 */
	public void destroyWebView() {
		webView.removeAllViews();
		webView.destroy();
		webView = null;
	}

	/**
	 * Both the toolbar and the profile must exist. With default bookshelf features off, the name
	 * and email are set; otherwise only the name is set.
	 */
	public void updateUserBookshelf(){
		if(bookshelfAdapter!=null && user !=null) {
			if(!getResources().getBoolean(R.bool.isDefaultBookshelfFeaturesAvailable)) {
				bookshelfAdapter.setProfile(user.getUserName(), user.getEmail());
			}else{
				bookshelfAdapter.setProfileName(user.getUserName());
			}
		}
	}


	/**
	 * Last reader state parsed from a "showReader" event and passed to openBookFromState.
	 */
	JSONObject readerData = null;

}
