package com.tordenex.webview;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.download2.AppConstants;
import app.webview.bridge.JsBridge;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.mediator.ReaderViewMediator;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one page in a WebView: help, about, terms, raise ticket, weblinks, enrichment widgets,
 * assessments and the xAPI report. The page talks to the app through JsBridge, whose session
 * controller is a WebViewBridge registered as a proxy while the screen is open.
 */
public class WebviewActivity extends BaseActivity {

	private static final String SESSION_PROXY = "WEBVIEW_PROXY";
	private static final int MENU_OPEN_IN_BROWSER = 1;

	private WebView webView;
	private ProgressBar progressBar;
	private JsBridge jsBridge;
	private WebViewBridge sessionController;
	private ReaderViewMediator readerMediator;
	private AlertDialog concurrencyDialog;

	// Intent extras
	private String url;
	private String title;
	private String initData;
	private String launchMode;
	private String type;
	private boolean assessment;
	private String accessToken;
	private String subscriptionId;
	private String isbn;
	private String encryptionKey;
	private boolean enrichmentSecured;
	private boolean mediaProxyUrl;
	private boolean enableOrientation;
	private boolean launchPostUrl;
	private boolean htmlPopout;
	private String onlineHtmlUrl;
	private boolean disableNavigation;
	private String postData;
	private boolean raiseTicketHtml;

	/**
	 * "initData" comes from web widgets, "hdlData" from the other widget pages; either is what the
	 * page asks for as its initial data.
	 */
	private void readExtras() {
		Intent intent = getIntent();
		url = valueOf(intent.getStringExtra("url"));
		title = valueOf(intent.getStringExtra("title"));
		initData = intent.getStringExtra("initData");
		if (initData == null) {
			initData = intent.getStringExtra("hdlData");
		}
		launchMode = valueOf(intent.getStringExtra("launchMode"));
		type = valueOf(intent.getStringExtra("type"));
		assessment = intent.getBooleanExtra("assessment", false);
		accessToken = intent.getStringExtra("accessToken");
		subscriptionId = intent.getStringExtra("subscriptionId");
		isbn = valueOf(intent.getStringExtra("isbn"));
		encryptionKey = valueOf(intent.getStringExtra("encryptionKey"));
		enrichmentSecured = intent.getBooleanExtra("isEnrichmentSecured", false);
		mediaProxyUrl = intent.getBooleanExtra("mediaproxy_enble_url", false);
		enableOrientation = intent.getBooleanExtra("enableOrientation", false);
		launchPostUrl = intent.getBooleanExtra("launchPostURL", false);
		htmlPopout = intent.getBooleanExtra("isHtmlPopout", false);
		onlineHtmlUrl = valueOf(intent.getStringExtra("onlineHTMLURL"));
		disableNavigation = intent.getBooleanExtra("disableNavigation", false);
		postData = valueOf(intent.getStringExtra("data"));
		raiseTicketHtml = intent.getBooleanExtra("launchRaiseTicketHTML", false);

		// A web widget gets its launch mode with its initial data.
		if (type.equals(AppConstants.sarasKey) && initData != null && !launchMode.equals("")) {
			try {
				JSONObject data = new JSONObject(initData);
				if (!data.has("launchMode")) {
					data.put("launchMode", launchMode);
					initData = data.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private String valueOf(String extra) {
		return extra != null ? extra : "";
	}

	/**
	 * BaseActivity leaves this screen's orientation free; phones locked to portrait keep that lock
	 * unless the starter enables rotation.
	 */
	private void applyOrientation() {
		if (!enableOrientation && !getResources().getBoolean(R.bool.isTablet)
				&& getResources().getBoolean(R.bool.Orientation_Portraitonly)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (!title.equals("")) {
				actionBar.setTitle(title);
			}
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	private void configureWebView() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// With navigation disabled the page stays the only one shown.
				if (disableNavigation) {
					return true;
				}
				if (link.startsWith("http://") || link.startsWith("https://")
						|| link.startsWith("file://")) {
					return false;
				}
				// mailto:, tel: and other schemes go to the app that handles them.
				openExternal(link);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String link, Bitmap favicon) {
				super.onPageStarted(view, link, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String link) {
				super.onPageFinished(view, link);
				progressBar.setVisibility(View.GONE);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}
		});
	}

	/**
	 * JsBridge keeps the first WebView it is given until released, so one left by an earlier
	 * screen is released before this screen's is joined.
	 */
	private void joinBridges() {
		OpenPageFacade facade = OpenPageFacade.getInstance();

		if (JsBridge.getInstance() != null) {
			JsBridge.getInstance().release();
		}
		JsBridge.initialize(webView, this);
		jsBridge = JsBridge.getInstance();

		if (facade.z3(SESSION_PROXY)) {
			facade.M3(SESSION_PROXY);
		}
		sessionController = new WebViewBridge(SESSION_PROXY);
		sessionController.setContext(this);
		facade.I3(sessionController);
		jsBridge.setWebviewController(sessionController);

		// Pages opened from the reader reach it through the bridge; from the bookshelf there is
		// no reader.
		if (facade.y3("ReaderViewMediator")) {
			jsBridge.setReader(facade.N3("ReaderViewMediator"));
		}

		BookshelfController library = (BookshelfController) facade.O3("LIBRARY_PROXY");
		if (library != null) {
			Book book = library.getCurrentBook();
			if (book != null) {
				jsBridge.setBookData(book.getBookId(), book.getTitle());
			}
		}

		jsBridge.setInitialData(initData);
		webView.addJavascriptInterface(jsBridge, "webViewInterface");
	}

	/**
	 * A secured enrichment stays known to the reader, which tells it when the connection changes.
	 */
	private void attachToReader() {
		OpenPageFacade facade = OpenPageFacade.getInstance();
		if (enrichmentSecured && facade.y3("ReaderViewMediator")) {
			readerMediator = (ReaderViewMediator) facade.N3("ReaderViewMediator");
			readerMediator.setActivity(this);
		}
	}

	private void detachFromReader() {
		if (readerMediator != null) {
			readerMediator.clearNativeWebView();
			readerMediator = null;
		}
	}

	/**
	 * Raise ticket opens the feedback page with the user's query string; a widget package posts
	 * its query string to the intermediate page; assessments send the access token and
	 * subscription as headers.
	 */
	private void loadContent() {
		if (raiseTicketHtml) {
			webView.loadUrl(getString(R.string.raiseTicketUrl) + postData);
		} else if (launchPostUrl) {
			webView.postUrl(getString(R.string.widgetIntermediatePageUrl),
					url.getBytes(StandardCharsets.UTF_8));
		} else if (assessment) {
			Map<String, String> headers = new HashMap<String, String>();
			if (accessToken != null) {
				headers.put("accessToken", accessToken);
			}
			if (subscriptionId != null) {
				headers.put("subscriptionId", subscriptionId);
			}
			webView.loadUrl(url, headers);
		} else {
			webView.loadUrl(url);
		}
	}

	private String getPopoutUrl() {
		if (!onlineHtmlUrl.equals("")) {
			return onlineHtmlUrl;
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return "";
	}

	private void openExternal(String link) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * JsBridge calls this from the page's thread.
	 */
	public void closeWebView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
	}

	/**
	 * Closes the screen and lets the reader know at once that it is gone, before the page's event
	 * reaches the reader.
	 */
	public void closeWebViewAndNotify() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				detachFromReader();
				finish();
			}
		});
	}

	/**
	 * Called by the reader when the connection changes: the page is told, and a notice stays up
	 * while there is no connection.
	 */
	public void updateConcurrencyDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				boolean online = NetworkUtil.isOnline(WebviewActivity.this);
				if (jsBridge != null && JsBridge.getInstance() == jsBridge) {
					jsBridge.notifyConnectionChange(online);
				}
				if (online) {
					if (concurrencyDialog != null && concurrencyDialog.isShowing()) {
						concurrencyDialog.dismiss();
					}
				} else if (concurrencyDialog == null || !concurrencyDialog.isShowing()) {
					concurrencyDialog = new AlertDialog.Builder(WebviewActivity.this)
							.setMessage(getString(R.string.COMMON_INTERNET_ACCESS_IS_REQUIRED))
							.setCancelable(false)
							.setPositiveButton(R.string.COMMON_OK_CAPS,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readExtras();
		applyOrientation();
		setContentView(R.layout.activity_webview);
		setupActionBar();

		webView = (WebView) findViewById(R.id.webview_content);
		progressBar = (ProgressBar) findViewById(R.id.webview_progress);

		// Content moved onto the online media server needs the connection.
		if (mediaProxyUrl && !NetworkUtil.isOnline(this)) {
			AppUtils.showToast(this, getString(R.string.COMMON_INTERNET_NOT_AVAILABLE),
					Toast.LENGTH_SHORT);
			finish();
			return;
		}

		configureWebView();
		joinBridges();
		attachToReader();
		loadContent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (htmlPopout && !getPopoutUrl().equals("")) {
			menu.add(Menu.NONE, MENU_OPEN_IN_BROWSER, Menu.NONE,
					getString(R.string.WEBVIEW_OPEN_IN_BROWSER));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() == MENU_OPEN_IN_BROWSER) {
			openExternal(getPopoutUrl());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (webView != null && !disableNavigation && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	/**
	 * Releases only what this screen joined: a later screen may already hold the bridge.
	 */
	@Override
	protected void onDestroy() {
		if (concurrencyDialog != null && concurrencyDialog.isShowing()) {
			concurrencyDialog.dismiss();
		}
		detachFromReader();
		if (jsBridge != null && JsBridge.getInstance() == jsBridge) {
			jsBridge.release();
		}
		OpenPageFacade facade = OpenPageFacade.getInstance();
		if (sessionController != null && facade.O3(SESSION_PROXY) == sessionController) {
			facade.M3(SESSION_PROXY);
		}
		if (webView != null) {
			webView.removeJavascriptInterface("webViewInterface");
			webView.destroy();
		}
		super.onDestroy();
	}
}
