/*
 * Hosts an e-book reader in a WebView that loads a local reader page. Most resource requests from
 * that page are answered from the book archive, app assets, device storage or presenter strings,
 * and fixed-layout pages can get a rewritten body style. onCreate builds the views, runs the
 * reader initialization command through the mediator facade and then configures the WebView, which
 * dereferences the presenter and annotations controller handed in through onResult and
 * setAnnotationsController. Native chrome (action bar, bottom bar, chapter title, TTS player and
 * back-to-results strip) is switched through toggleSystemUi and setNavBarVisibility, which also
 * move the WebView vertically. Annotation editors, search and the table of contents run as child
 * activities whose results come back through onActivityResult, and onDestroy tears down mediators,
 * the archive and the WebView in a fixed order.
 */
package com.tordenex.reader;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.dialog.LoadingDialog;
import app.core.event.AppEvent;
import app.download2.AnalyticsTracker;
import app.download2.AppConstants;
import app.download2.StoragePaths;
import app.download2.TypefaceCache;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.ArchiveReader;
import com.taldatra.util.NetworkUtil;
import com.taldatra.util.SwipeListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tordenex.components.AnnotationMenuPopup;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.SmartPhoneUserReaderInstructionOverlay;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.annotation.FileAnnotationActivity;
import com.tordenex.reader.annotation.HyperLinkActivity;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.VoiceAnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.bridge.ReaderWebBridge;
import com.tordenex.reader.controller.MediatorInstaller;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.mediaproxy.MediaProxy;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.webview.WebviewActivity;

import f.a.a.a.b.c_2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends BaseActivity implements ReaderPresenter, Observer {

    /**
     * Facade used to register and fire the reader initialization command, and on destroy to remove
     * the mediators, commands and proxies tied to the reader; clearState sets it to null, so it
     * must not be used after onDestroy.
     */
    private OpenPageFacade mediator;

    // Presenter bound to this reader activity
    private ReaderView presenter;

    // Controller for annotations bound to this reader activity
    private ReaderActions annotationsController;

    // Key of the book that is opened
    private String bookKey = "";
    /**
     * Set to this activity in onCreate; the menu handlers use it for network checks, toasts and
     * for reaching the application object for analytics.
     */
    private Context context;

    /**
     * Read from a boolean resource in onCreate and null before that. Most methods unbox it
     * directly, so they may only run after onCreate has set it; onDestroy checks for null first.
     */
    private Boolean useNativeComponents;

    /**
     * Filled in initViews and read by RemoveAnnotationMenu to load its close icon; clearState
     * resets it to null.
     */
    Resources resources;
    /**
     * Kept so onBackPressed can call onHideCustomView directly when a fullscreen view is showing.
     */
    private ReaderChromeClient customChromeClient;

    /**
     * Cached fonts set in initViews: the bold one is applied to the book title and the regular one
     * to the chapter title.
     */
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    /**
     * Set at the end of onCreate even when setup threw and the activity is finishing. onResume
     * sends the start xAPI events only while this is false, which happens only after
     * setInitialized(false).
     */
    private boolean initialized;
    /**
     * Storage path singleton held while the reader is open and released in clearState.
     */
    private StoragePaths tracker;

    /**
     * Shared utility instance that onConfigurationChanged uses to reapply configuration to this
     * activity.
     */
    private AppUtils utils;

    /**
     * Fullscreen view handed over by the WebView through onShowCustomView; while non-null, back
     * presses close it instead of acting on the reader.
     */
    private View customView;

    /**
     * Callback that must be told when the fullscreen view is removed, so the WebView can take its
     * content back.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    private TextView chapterTitleView;
    /**
     * Spacer placed before the context menu button; setContextMenuVisible always shows or hides it
     * together with the button.
     */
    private View contextMenuAnchor;
    /**
     * Menu items captured while the menu is prepared. The help overlays read their isVisible
     * state, so the options menu must have been built before help is launched.
     */
    MenuItem generateAssessmentItem;
    MenuItem personalAssessmentResultsItem;
    private TextView bookTitleView;
    private FrameLayout bottomBar;
    private ImageButton hyperlinkBackButton;
    private ImageButton contextMenuButton;
    private ActionBar actionBar;
    /**
     * True while the action bar and bottom bar are shown. Showing sets it at once, while hiding
     * sets it only inside the 100 ms delayed step, and onConfigurationChanged reads it to decide
     * whether to redraw the chrome.
     */
    private boolean navBarVisible;
    /**
     * Annotation popup currently on screen. RemoveAnnotationMenu assigns it on the UI thread, and
     * onConfigurationChanged dismisses it because its anchor rectangle no longer fits the new
     * layout.
     */
    AnnotationMenuPopup contextPopup;
    /**
     * Bottom bar slide animations loaded in initViews. Their listeners, set in setListeners, make
     * the bar visible when sliding up starts and hide it when sliding down ends, so the bar stays
     * visible for the whole animation.
     */
    Animation slideUpAnimation = null;
    Animation slideDownAnimation = null;
    /**
     * Set when startWebViewActionMode opens a selection action mode; setActionModeActive lets
     * other code clear it.
     */
    private boolean actionModeActive;

    // number of pixels per device independent pixel
    private float density;

    // Set once the web view starts requesting resources
    private Boolean webRequestActive = Boolean.FALSE;

    // Click handler for clicks on static elements
    View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Routes taps from the bottom toolbar, the TTS player and the back-to-results strip by
            // view id. The bottom bar itself is registered here too, but its id has no case, so
            // taps on it do nothing.
            switch (view.getId()) {
                case R.id.hyperlink_back:
                    presenter.navigateBack();
                    break;
                case R.id.img_reader_context_menu:
                    presenter.createGotoPageDialog();
                    break;
                case R.id.imgBtnTTSPlayPause:
                    togglePlayPause();
                    break;
                case R.id.imgBtnTTSHand:
                    activateTtsHand();
                    break;
                case R.id.imgBtnTTSinfo:
                    showTtsInfo();
                    break;
                case R.id.imgBtnTTSCancel:
                    cancelTts();
                    break;
                case R.id.back_to_results:
                    // A network type below 1 counts as offline. Online, the results open and the
                    // strip is hidden through setBackToResultsVisible(false).
                    if (NetworkUtil.getNetworkType(ReaderActivity.this) < 1) {
                        showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
                    } else {
                        presenter.openQuizResults();
                        setBackToResultsVisible(false);
                    }
                    break;
                // The flag is cleared before toggleSystemUi because toggleSystemUi returns at once
                // while backToResultsVisible is true; passing null lets it flip the chrome from
                // its current state.
                case R.id.close:
                    backToResultsLayout.setVisibility(View.GONE);
                    backToResultsVisible = false;
                    toggleSystemUi(null);
                    break;
            }
        }
    };
    /**
     * Keeps only the part before the first '?' and then before the first '#'. For example
     * 'a/ch1.html?v=2#p4' becomes 'a/ch1.html' and so can be matched against archive entry names.
     */
    private String stripQueryAndFragment(String url) {
        if (url.indexOf("?") != -1) {
            StringTokenizer queryTokenizer = new StringTokenizer(url,"?");
            url = queryTokenizer.nextToken();
        }
        if (url.indexOf("#") != -1) {
            StringTokenizer fragTokenizer = new StringTokenizer(url,"#");
            url = fragTokenizer.nextToken();
        }
        return url;
    }
    /**
     * set specific menu item state based on tablet and other view state
     * @param menu
     */
    private void prepareMenuItems(Menu menu) {
        // Tablets keep the bookmark item always in the bar and move the feed item into the
        // overflow menu.
        if (AppUtils.isTablet(this)) {
            menu.findItem(R.id.item_bookmark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.item_feed).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // Without native search, the search item is hidden and save/sync becomes an icon-only item
        // shown if there is room.
        if (!getResources().getBoolean(R.bool.useNativeSearch)) {
            menu.findItem(R.id.item_search).setVisible(false);
            MenuItem i = menu.findItem(R.id.item_save_sync);
            i.setTitle("");
            i.setIcon(R.drawable.ic_save_sync);
            i.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (!getResources().getBoolean(R.bool.useNativeHelpOverlay)) {
            menu.findItem(R.id.item_help).setVisible(false);
        }

        // Set Glossary visible only if fullscreen
        if (getResources().getBoolean(R.bool.showGlossary)) {
            // The glossary needs the resource flag and a glossary defined by the presenter; while
            // the presenter is still null, the item keeps its inflated visibility.
            if (presenter != null && !presenter.isGlossaryDefined()) {
                menu.findItem(R.id.item_glossary).setVisible(false);
            }
        } else {
            MenuItem item_glossary = menu.findItem(R.id.item_glossary);
            item_glossary.setVisible(false);
        }

        // Hide TTS and Report menus
        menu.findItem(R.id.item_tts).setVisible(false);
        if (!getResources().getBoolean(R.bool.useNativeXAPIReportInBookshelf)) {
            menu.findItem(R.id.item_report_xapi).setVisible(false);
        }

        // PSP
        pspMenuItem = menu.findItem(R.id.item_psp);
        pspMenuItem.setVisible(false);

        // Personal Assessment
        generateAssessmentItem = menu.findItem(R.id.item_generate_assessment);
        // When chapter assessments exist, the item is titled generate, or resume when the book is
        // offline. onOptionsItemSelected compares this title to decide which action to run, so
        // title and action must stay in step.
        if (presenter != null && presenter.hasChapterAssessments()) {
            generateAssessmentItem.setIcon(R.drawable.ic_gpa);
            generateAssessmentItem.setTitle(getResources().getString(R.string.generate_personal_assessment));

            if (presenter != null && presenter.getBook().isOffline()) {
                generateAssessmentItem.setIcon(R.drawable.ic_resume_pa);
                generateAssessmentItem.setTitle(getResources().getString(R.string.resume_personal_assessment));
            }
        }
        else {
            generateAssessmentItem.setVisible(false);
        }

        // Personal assessment results
        personalAssessmentResultsItem= menu.findItem(R.id.item_personal_assessment_results);
        // Visible when the presenter is not bound yet or when it reports results.
        personalAssessmentResultsItem.setVisible(presenter == null || presenter.hasPersonalAssessmentResults());
    }

    private RelativeLayout chapterTitleContainer;
    private RelativeLayout ttsPlayerLayout;
    private RelativeLayout backToResultsLayout;
    private ImageButton ttsHandButton;
    private ImageButton playPauseButton;
    private ImageButton ttsCancelButton;
    private ImageButton ttsInfoButton;
    private View bottomBarView;
    private FrameLayout readerContainer, mainContent;
    private FrameLayout fullscreenContainer;
    private boolean ttsPlaying;
    private boolean ttsHandActive;
    private String pendingAnnotationType;
    private String annotationId;
    private String annotationType;
    private String actionMode;
    int systemUiFlags;
    View decorView;
    MenuItem pspMenuItem;

    // If true, show the pop-up image explaining how to search for personal assessment
    private boolean showPsp;
    private boolean pspAvailable;

    public ExtendedWebView webView;
    private boolean backToResultsVisible;
    private ImageView closeButton;
    private TextView backToResultsText;

    /**
     * Shows or hides RelativeLayout at top containing chapter titles
     */
    private void setChapterTitleVisible(boolean visible) {
        // The top margin equals the status bar plus the action bar height, so the chapter title
        // sits just below both when shown.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) chapterTitleContainer.getLayoutParams();

        if (visible) {
            layoutParams.setMargins(0, getTopInset(), 0, 0);
            chapterTitleContainer.setLayoutParams(layoutParams);

            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
            chapterTitleContainer.startAnimation(fadeIn);
            chapterTitleContainer.setVisibility(View.VISIBLE);
            // Brought to front so the title is drawn above the WebView, which may have been moved
            // down beneath it.
            chapterTitleContainer.bringToFront();

        } else {
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            chapterTitleContainer.startAnimation(fadeOut);
            chapterTitleContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the list of tabs shown in the middle of the TOC (overview) modal
     * window
     *
     * @return String[] list of tabs
     */
    private String[] getReaderTabs() {

        // Overview is excluded
        List<String> supportedTabs = new ArrayList<>(Arrays.asList("contents",
                "bookmarks", "enrichments", "quizzes"));

        if (!getResources().getBoolean(R.bool.showOverviewTab)) {
            supportedTabs.remove("overview");
        }
        if (!getResources().getBoolean(R.bool.showQuizTab)) {
            supportedTabs.remove("quizzes");
        }
        if (!getResources().getBoolean(R.bool.showEnrichmentInOverview)) {
            supportedTabs.remove("enrichments");
        }
        if (!getResources().getBoolean(R.bool.showBookmarkTab)) {
            supportedTabs.remove("bookmarks");
        }

        // Remaining tabs keep the order of the starting list. With quizzes and enrichments
        // switched off, for example, the result is [contents, bookmarks].
        String[] tabs = supportedTabs.toArray(new String[supportedTabs.size()]);
        return tabs;
    }

    /**
     * Handles an id from the page's annotation menu, delivered through update. 'done' only clears
     * the selection. Any other id is stored as pendingAnnotationType for onAnnotationDialogResult,
     * and goes either to the highlight color popup or to the presenter's overlap check.
     */
    private void handleAnnotationMenuClick(String id) {

        //Reinitialize action mode in case multiple annotations are created
        actionMode = "create";

        // Menu events can arrive after clearState has set the presenter to null; in that case they
        // are ignored.
        if (presenter == null) {
            return;
        }

        if (id.equals("done")) {
            presenter.removeSelection();
        }
        else {
            pendingAnnotationType = id;

            Boolean showHighlightColor = getResources().getBoolean(R.bool.showHighlightColor);
            if (pendingAnnotationType.equals("highlight") && showHighlightColor) {
                presenter.showHighlightColorPopup();
            }
            else {
                presenter.checkSelectionOverlapped();
            }
        }
    }

    /**
     * Handling result received from the overview activity
     *
     * @param data
     */
    private void handleReaderResult(Intent data) {
        // Reads the overview result JSON from the "data" extra. A 'HDLReports' type opens an
        // enrichment, any other type moves to the bookmark named by "id", and an object without a
        // type but with an "href" navigates to that topic, passing "frmTocClick" (false when
        // absent).
        Bundle bundle = data.getExtras();

        // Missing extras, a missing "data" string or bad JSON all end in this catch and are only
        // printed, so the reader stays where it is.
        try {
            JSONObject obj = new JSONObject(bundle.getString("data"));
            if (obj.has("type")
                    && obj.getString("type").equals("HDLReports")) {
                presenter.openEnrichment(obj);
            } else if (obj.has("type")) {
                presenter.moveToBookmark(obj.getString("id"));
            } else if (obj.has("href")) {
                String pageToLoad = obj.getString("href");
                boolean isFromToc = obj.optBoolean("frmTocClick");
                presenter.navigateToTopic(pageToLoad,isFromToc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Open table of contents modal window
     */
    private void openTableOfContents() {

        // Launch activity
        Intent intent = new Intent(this, ActivityOverview.class);

        // Base tabs
        intent.putExtra("tabsList", getReaderTabs());

        intent.putExtra("isLaunchedFromBookshelf", false);
        intent.putExtra("bookStatus", "");
        startActivityForResult(intent, 1);
    }

    /**
     * Kept as a field, so a type that matches none of the branches below starts whatever class the
     * field already holds.
     */
    Class<?> activityClass = null;

    /**
     * Records the type, mode and annotation id in fields before launching. onActivityResult and
     * savePreviewAnnotation read them to pair the editor's answer with this launch, so only one
     * editor result can be pending at a time.
     */
    private void launchAnnotationActivity(String type, String mode,
                                          String annotationData, String booksList) {

        // Determine activity name
        if (type.equals("note")) {
            activityClass = NoteActivity.class;
        }else if (type.equals("weblink")) {
            activityClass = WeblinkActivity.class;
        }else if (type.equals("hyperlink")) {
            activityClass = HyperLinkActivity.class;
        }else if (type.equals("voice")) {
            activityClass = VoiceAnnotationActivity.class;
        }else if (type.equals("file")) {
            activityClass = FileAnnotationActivity.class;
        }else if(type.equals("reTag")){
            activityClass = ReTagAnnotationActivity.class;
        }
        // Create a new Intent with current values
        Intent intent = new Intent(this, activityClass);
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("mode", mode);
        // The "data" key is first set to null and is overwritten only when annotation data is
        // given.
        bundle.putString("data", null);
        actionMode=mode;
        annotationType=type;
        try {
            if (annotationData != null) {
                bundle.putString("data", annotationData);
                JSONObject dataJo = new JSONObject(annotationData);
                // A missing "id" throws here, so booksList is then not added and the editor starts
                // without it.
                annotationId = dataJo.getString("id");
            }
            if (booksList != "" && booksList != null) {
                bundle.putString("booksList", booksList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Makes the next onPause skip the xAPI snapshot, because going to the editor is not
        // leaving the book; onPause clears the flag again.
        expectingResultFlag = true;
        // Pass data in Intent
        intent.putExtras(bundle);
        // Re-tag editing is started without a result, so it never reaches onActivityResult.
        if(type.equals("reTag")){
            startActivity(intent);
        }
        else{
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Pause TTS.
     */
    private void pauseTts() {
        // The local icon and ttsPlaying flag are reset first, then the page is told to pause.
        stopTtsPlayback();
        presenter.sendTtsCommand("ttsaudiopause");
    }

    /**
     * Starts TTS. Also, calls setTtsPlaying() to update button icon.
     */

    private void playTts() {
        // Offline, only a toast is shown and neither the button nor the playing flag changes.
        if (NetworkUtil.getNetworkType(this) < 1) {
            showToast(getString(R.string.READER_TTS_NO_INTERNET_MSG));
            return;
        } else {
            setTtsPlaying();
            presenter.sendTtsCommand("ttsaudioplay");
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @SuppressWarnings("deprecation")
    private void setupWebView(String pageHref, String pageIdref) {
        webView.resumeTimers();
        // The presenter, the JS bridge and the spine data are attached before settings and clients
        // are set. This needs presenter and annotationsController to be bound already, which
        // onCreate ensures by calling initMediators first.
        presenter.attachWebView(webView);

        annotationsController.attachJsBridge();
        presenter.setSpineData(pageHref, pageIdref);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        // Content is never taken from the WebView cache, so pages and assets are requested again
        // on each load.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        if(Build.VERSION.SDK_INT>=16){
            // File-URL pages may read other file URLs and cross-origin content; this is only set
            // on API 16 and later, where these setters exist.
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // AppGlobals.isSyncPending is set by showTtsPlayer and cleared when the player hides. On
        // API 16 and later a long press is therefore consumed only while the TTS player is up, and
        // otherwise the WebView's own selection runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Long press is consumed while the flag is set
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return AppGlobals.isSyncPending;
                }
            });
        } else {
            // Before API 16 the listener itself starts selection by notifying the presenter and
            // opening an action mode, and always consumes the press.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Long press is consumed while the flag is set
                    if (AppGlobals.isSyncPending) {
                        return true;
                    }
                    presenter.handleLongTap();
                    webView.startActionMode(null);
                    return true;
                }
            });
        }

        webSettings.setLightTouchEnabled(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new ReaderWebViewClient());

        customChromeClient = new ReaderChromeClient();
        webView.setWebChromeClient(customChromeClient);

        webView.setLongClickable(true);

        // enabling remote JS debugging for debuggable builds
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // This listener replaces any earlier touch listener on the WebView; horizontal swipes are
        // forwarded to the presenter.
        ReaderActivity.this.webView.setOnTouchListener(new SwipeListener(this) {
            @Override
            public void onSwipeRight() {
                presenter.swipeRight();
            }

            @Override
            public void onSwipeLeft() {
                presenter.swipeLeft();
            }
        });
    }

    /**
     * Removes the '<server>/android_asset/' prefix to get an asset path. For example
     * '<server>/android_asset/web/reader.html' opens 'web/reader.html' from the APK assets; on
     * failure null is returned and the response has no body.
     */
    private InputStream openAssetStream(String coreUrl) {
        String urlSuffix = coreUrl.replace(
                MediaProxy.getInstance().getServerUrl()
                        + "/android_asset/", "");
        AssetManager assetManager = getAssets();
        String dataFile = urlSuffix;
        try {
            return assetManager.open(dataFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private InputStream openStorageStream(String path) {
        try {
            // Only paths that MediaProxy.isStoragePath accepts are opened; a rejected path or an
            // I/O error while checking yields null.
            if (!MediaProxy.isStoragePath(path)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return openFileStream(path);
    }

    /**
     * Returns null when the file cannot be opened; the caller still wraps that null in a response.
     */
    private InputStream openFileStream(String path) {
        File file = new File(path);
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Reads an html page from the archive and replaces the style of its body
     * tag, or adds one when the body tag has none
     */
    private InputStream injectBodyStyle(String fileUrl, ArchiveReader archiveReader, String pageStyle) {
        String content = archiveReader.readText(fileUrl);
        Matcher bodyMatcher = Pattern.compile("<body\\b[^>]*>").matcher(content);
        String bodyTag = bodyMatcher.find() ? bodyMatcher.group() : "";
        // The lazy match takes at least one character and stops at the next single or double
        // quote, whichever kind; the opening and closing quotes are not required to match.
        Matcher styleMatcher = Pattern.compile("style=('|\")([\\s\\S])+?('|\")").matcher(bodyTag);
        String html;
        if (styleMatcher.find()) {
            html = content.substring(0, bodyMatcher.start())
                    + bodyTag.substring(0, styleMatcher.start()) + pageStyle + bodyTag.substring(styleMatcher.end())
                    + content.substring(bodyMatcher.end());
            Log.d("reader", "matches:");
        } else {
            // With no style attribute, or no body tag at all, a plain text replace is used, which
            // changes every '<body' occurrence in the page.
            html = content.replace("<body", "<body " + pageStyle);
            Log.d("reader", "not matches:");
        }
        return new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Web view client class responsible for pass through of requests
     */
    public final class ReaderWebViewClient extends WebViewClient {
        /**
         * Overriding address requests to handle android_asset requests which
         * has to wrapped by a media server
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Called off the UI thread for each request the page makes. The first request sets
            // webRequestActive, after which onBackPressed hands back presses to the presenter
            // instead of confirming exit.
            webRequestActive = true;

            MediaProxy proxy = MediaProxy.getInstance();
            // Without a media proxy, null tells the WebView to load the URL itself.
            if (proxy == null) {
                return null;
            }
            String mediaServerURI = MediaProxy.getInstance().getServerUrl();

            InputStream dataInputStream = null;

            // Any URL containing 'ajax' is answered with a string from the presenter; when the
            // presenter returns null, the response below is built with no body.
            if (url.indexOf("ajax") != -1) {
                Log.d("JSLogs", "AJAXAJAXAJAXAJAXshouldInterceptRequest" + url);

                String jsMath = presenter.requestAjax(url);
                if (jsMath != null) {
                    dataInputStream = new ByteArrayInputStream(jsMath.getBytes());
                }
            }
            // Device embedded asset and online media clips which are not part
            // of media server
            else if (url.indexOf("data:") == 0) {
                // data: URLs, text-to-speech URLs and http URLs outside the media server are all
                // left to the WebView's default loading.
                return super.shouldInterceptRequest(view, url);
            } else if (url.indexOf("http") == 0
                    && url.contains("/TEXT_TO_SPEECH/")) {
                    return super.shouldInterceptRequest(view, url);
            } else if (url.indexOf("http") == 0
                    && url.indexOf(mediaServerURI) == -1) {
                return super.shouldInterceptRequest(view, url);
            } else if (url.contains("enrichments.json")) {

                // The enrichments file is served from the presenter's string and not from the
                // archive.
                String enrichmentsJson = presenter.getEnrichmentsJson();
                dataInputStream = new ByteArrayInputStream(enrichmentsJson.getBytes());

            } else {
                // Strip variables and tags
                url = stripQueryAndFragment(url);
                ArchiveReader bookArchive = presenter.getBookArchive();
                if (bookArchive == null) {
                    // An empty reader stands in when the presenter has no archive, so the branches
                    // below can call it without null checks.
                    bookArchive = new ArchiveReader();
                }

                if (url.indexOf(mediaServerURI) != -1) {
                    // Using media server contents
                    String fileType = url.substring(url.length() - 4);
                    if (fileType.toLowerCase().equals(".mp4") || fileType.toLowerCase().equals(".mp3")) {
                        return super.shouldInterceptRequest(view, url);
                    }else if (url.contains("/storage")) {
                        // For device storage, the text after '<server>/' is passed to
                        // openStorageStream, which applies its own path check.
                        String path = url.replace(mediaServerURI + "/", "");
                        Log.d("JSLogs", "filePath"+path);
                        dataInputStream = openStorageStream(path);
                    } else if (url.indexOf("android_asset/") != -1 ) {
                        dataInputStream = openAssetStream(url);
                    } else {
                        // The archive entry name is the URL without the server part, with '//'
                        // collapsed and a leading '/' dropped, for example
                        // '<server>/OEBPS/ch1.html' becomes 'OEBPS/ch1.html'.
                        String fileUrl = url.replace(mediaServerURI, "")
                                .replace("//", "/");
                        if (fileUrl.indexOf("/") == 0) {
                            fileUrl = fileUrl.substring(1);
                        }
                        if (url.contains(".html") || url.contains(".xhtml")) {
                            String pageStyle = "";
                            pageStyle = presenter.getBookStyle();
                            // Body styles are rewritten only for fixed-layout books with a
                            // non-empty book style; getBookStyle must not return null here, since
                            // equals is called on it.
                            if (AppGlobals.isFixedLayout && !pageStyle.equals("")) {
                                dataInputStream = injectBodyStyle(fileUrl, bookArchive, pageStyle);
                            }else {
                                dataInputStream = bookArchive.openStream(fileUrl);
                            }
                        } else {
                            dataInputStream = bookArchive.openStream(fileUrl);
                        }
                    }
                } else if (url.indexOf("file://") != -1) {
                    dataInputStream = openFileStream(url.substring(url.indexOf("file://") + "file://".length()));
                }
            }

            String mimeType = null;
            // 'xhtml' is tested before 'html' because an .xhtml URL also ends with 'html'. Endings
            // not listed here, such as images or scripts, get a null MIME type.
            if (url.endsWith("xhtml")) {
                mimeType = "application/xhtml+xml";
            } else if (url.endsWith("html") || url.endsWith("htm")) {
                mimeType = "text/html";
            } else if (url.endsWith("svg")) {
                mimeType = "image/svg+xml";
            } else if (url.endsWith("mp3")) {
                mimeType = "audio/mp3";
            } else if (url.endsWith("mp4")) {
                mimeType = "video/mp4";
            } else if (url.endsWith("css")) {
                mimeType = "text/css";
            }

            // Every branch that reaches this point returns a response with encoding 'utf-8', even
            // when the stream is null.
            WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8",
                    dataInputStream);

            Log.d("JSLogs_url reopnse", "JSLogs response for url " + url);

            return response;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("reader", "Processing webview url click..." + url);

            // Every navigation is loaded inside this same WebView, and returning true stops the
            // system from passing the URL to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

    }

    /**
     * Web chrome client class responsible for console messages and
     * full screen custom views
     */
    public final class ReaderChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output goes to logcat under the 'console' tag; returning true marks it
            // as handled.
            Log.d("console", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());

            return true;

        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // The callback is stored first because onHideCustomView needs it to give the content
            // back. The main content is then hidden so only the fullscreen container is visible.
            customViewCallback = callback;
            fullscreenContainer.addView(view);
            customView = view;
            mainContent.setVisibility(View.GONE);
            fullscreenContainer.setVisibility(View.VISIBLE);
            fullscreenContainer.bringToFront();
        }

        @Override
        public void onHideCustomView() {
            // Lets back presses and repeated hide calls pass safely when no fullscreen view is
            // showing.
            if (customView == null) {
                return;
            }

            // Hide the custom view.
            customView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            fullscreenContainer.removeView(customView);
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            // The container is emptied and hidden before the WebView is told the view is gone, and
            // the main content comes back last.
            customViewCallback.onCustomViewHidden();

            // Show the content view.
            mainContent.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // This older overload is forwarded to the two-argument version, so both entry points
            // share the same fullscreen handling.
            super.onShowCustomView(view, requestedOrientation, callback);

            onShowCustomView(view, callback);
        }

    }

    // Initialize Mediators that is responsible for building presenters
    private void initMediators() {
        // Registers the reader initialization command and fires it with this activity. onCreate
        // calls setupWebView right after this, which uses presenter and annotationsController, so
        // both must be bound during this call.
        mediator = OpenPageFacade.getInstance();
        mediator.registerCommand("INITIALIZE_READER", new MediatorInstaller());
        mediator.sendNotification("INITIALIZE_READER", this);
    }


    /**
     * Initialize View objects from view
     */
    private void initViews() {
        // Device specific resource
        resources = getResources();

        boldTypeface = TypefaceCache.getTypeface(this,
                "fonts/Roboto-Medium.ttf");
        regularTypeface = TypefaceCache.getTypeface(this,
                "fonts/Roboto-Regular.ttf");

        utils = AppUtils.getInstance();

        // Initialize action bar from view
        actionBar = getActionBar();

        // Initialize chapter title
        chapterTitleView = (TextView)findViewById(R.id.txtChapterTitle);

        bookTitleView = (TextView) findViewById(R.id.txtBookTitle);
        bookTitleView.setTypeface(boldTypeface);
        chapterTitleView.setTypeface(regularTypeface);

        bottomBar = (FrameLayout) findViewById(R.id.bottom_bar);

        // Initialize bottom toolbar
        hyperlinkBackButton = (ImageButton) findViewById(R.id.hyperlink_back);
        // The hyperlink back button starts disabled and dimmed until something enables it.
        setBackButtonEnabled(false);

        contextMenuButton = (ImageButton) findViewById(R.id.img_reader_context_menu);
        contextMenuAnchor = findViewById(R.id.view_before_reader_context);

        // The FrameLayout id "main_content" contains everything shown when a video is not playing.
        mainContent = (FrameLayout)findViewById(R.id.main_content);
        fullscreenContainer = (FrameLayout)findViewById(R.id.target_view);


        chapterTitleContainer = (RelativeLayout) findViewById(R.id.readerChapterTitle);
        ttsPlayerLayout = (RelativeLayout) findViewById(R.id.ttsPlayer);
        ttsHandButton = (ImageButton) findViewById(R.id.imgBtnTTSHand);
        playPauseButton = (ImageButton) findViewById(R.id.imgBtnTTSPlayPause);
        ttsCancelButton = (ImageButton) findViewById(R.id.imgBtnTTSCancel);
        ttsInfoButton = (ImageButton) findViewById(R.id.imgBtnTTSinfo);
        backToResultsLayout = (RelativeLayout) findViewById(R.id.backToResults);
        backToResultsText = (TextView) findViewById(R.id.back_to_results);
        closeButton = (ImageView) findViewById(R.id.close);

        // Set TTS player to invisible by default
        setTtsPlayerVisibility(View.GONE);

        readerContainer = (FrameLayout) findViewById(R.id.main_reader);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);

        // Hide bottom toolbar & action bar if native UI not required
        if (!useNativeComponents) {
            bottomBar.setVisibility(View.GONE);
            setNavBarVisibility(false);
        }
        actionBar.setIcon(R.drawable.blank_logo);
        actionBar.setTitle("");

        setListeners();
    }

    /**
     * Attach animation listeners and click listeners to the static elements
     */
    public void setListeners() {
        // Sliding up makes the bar visible when the animation starts, and sliding down hides it
        // only when the animation ends, so the bar is visible during both.
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bottomBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                bottomBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        Log.d("animation-y", "" + (int) mainContent.getY());
        hyperlinkBackButton.setOnClickListener(toolbarClickListener);
        contextMenuButton.setOnClickListener(toolbarClickListener);
        bottomBarView = findViewById(R.id.bottom_bar);
        // The bottom bar is looked up again by the same id and gets the shared click listener,
        // which has no case for it.
        bottomBarView.setOnClickListener(toolbarClickListener);
        ttsCancelButton.setOnClickListener(toolbarClickListener);
        ttsHandButton.setOnClickListener(toolbarClickListener);
        ttsInfoButton.setOnClickListener(toolbarClickListener);
        playPauseButton.setOnClickListener(toolbarClickListener);
        backToResultsText.setOnClickListener(toolbarClickListener);
        closeButton.setOnClickListener(toolbarClickListener);
    }

    /**
     * Read density from device specific implementations
     */
    private void readDisplayDensity() {
        // Until this runs density is 0, so code that divides by getDensity must run after onCreate
        // has reached this call.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
    }

    /**
     * To get the top Inset to have padding Top the UI elements from the top *
     *
     * @return top padding of the UI elements that are fixed on top [ Top Menu, Status bar etc. ]
     */
    public int getTopInset() {
        // The sum of the action bar and status bar heights in pixels. For example, a 56 dp action
        // bar and a 24 dp status bar at density 2 give 112 + 48 = 160.
        return getActionBarHeight() + getStatusBarHeight();
    }
/**
 * Animate the webview shift
 */
    private void shiftWebViewForTtsPlayer() {
        // Moves the WebView down by the TTS player's height over 500 ms, and sends the same height
        // in dp to the page as a spacer. For example, 120 px at density 2 is sent as '60.0'.
        int ttsHeight = ttsPlayerLayout.getHeight();
        ObjectAnimator mover = ObjectAnimator.ofFloat(webView, "translationY", 0, ttsHeight);
        mover.setDuration(500);
        mover.start();
        presenter.setSpacerHeight("" + ttsHeight / getDensity());
    }
/**
 * Animating web view movement based on bottom bar visibility
 */
    private void shiftWebViewUp() {
        int chapterHeight=getActionBarHeight();
        int barHeight=getResources().getDimensionPixelSize(R.dimen.heightBottomBarReader);
        int totalHeight=chapterHeight+getStatusBarHeight();
        Log.d("actionBarHeight ",chapterHeight+" totalHeight "+totalHeight+" bottomheight "+barHeight);
        // Animates from 0 down to the top inset plus the chapter title height, so the page starts
        // below the bars.
        ObjectAnimator mover = ObjectAnimator.ofFloat(webView, "translationY", 0, getTopOffsetWithBar());
        mover.setDuration(500);
        mover.start();
    }
/**
 * Resetting web view movement
 */
    private void resetWebViewShift() {
        // Always animates from the full bar offset back to 0, whatever translation the WebView
        // currently has.
        ObjectAnimator mover = ObjectAnimator.ofFloat(webView, "translationY", getTopOffsetWithBar(), 0);
        mover.setDuration(400);
        mover.start();
    }

    /**
     * Get the top height offset for web view with top bars
     *
     * @return offset in pixels
     */
    public int getTopOffsetWithBar() {
        return getTopInset() + chapterTitleContainer.getHeight();
    }

    /**
     * @return the system bar height
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's 'status_bar_height' dimension by name; if it is not found, the
        // result stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * @return the action bar height
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Resolves actionBarSize from the current theme and converts it to pixels; a theme without
        // it yields 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    private void showBackToLibraryActionBar() {
        actionBar.setTitle("");
        actionBar.setIcon(R.drawable.ic_back_to_library);
        // Shows the home area as an up button with the back-to-library icon; pressing it reaches
        // android.R.id.home, which calls confirmExit.
        int options = ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME;
        actionBar.setDisplayOptions(options);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
    }

    private void showTtsPlayer() {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        ttsPlayerLayout.startAnimation(fadeIn);
        ttsPlayerLayout.setVisibility(View.VISIBLE);
        ttsPlayerLayout.bringToFront();

        //shift web view for TTS Player after a short delay
        final Handler handler = new Handler();
        // The move is posted 100 ms after the player is made visible, so the shift reads the
        // player's height at that later time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shiftWebViewForTtsPlayer();
            }
        }, 100);

        // Marks the player as shown. setTtsPlayerVisibility, onPause and the long-press listener
        // all read this flag.
        AppGlobals.isSyncPending = true;
    }

    public int getSpacerHeightDp() {
        int barHeight = getResources().getDimensionPixelSize(R.dimen.heightBottomBarReader);
        int chHeight = chapterTitleContainer.getHeight();
        int totalHeight = barHeight + chHeight + getTopInset();
        // Bottom bar, chapter title and top inset in pixels, converted to dp and truncated. For
        // example, (48 + 40 + 160) / 2 = 124.
        return (int) (totalHeight / getDensity());
    }

    /**
     * Set nav bar visible or hide it
     *
     * @param visible flag
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setNavBarVisibility(boolean visible) {
        Log.d("reader", "setNavBarVisibility:" + visible);
        systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (!visible) {
            if (!AppGlobals.isFixedLayout) {
                resetWebViewShift();
            }

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navBarVisible = false;
                    bottomBar.startAnimation(slideDownAnimation);
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    actionBar.hide();
                    decorView.setSystemUiVisibility(systemUiFlags);
                }
            }, 100);

            setChapterTitleVisible(false);

            // Low profile and fullscreen for distraction free reading
            systemUiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN;

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(systemUiFlags);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.startAnimation(slideUpAnimation);
            actionBar.show();
            navBarVisible = true;

            // Shift web view based on the book shift state
            if (presenter.getBook().getAutoDownload() != null && !presenter.getBook().getAutoDownload()) {
                shiftWebViewUp();
            }

            // Delaying the display of chapter title to align transitions
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setChapterTitleVisible(true);
                }
            }, 100);
        }
        // The page is told whether the native bars are shown; this is skipped while the presenter
        // is null, for example during initViews.
        if (presenter != null) {
            Log.d("reader", "visible:" + visible);
            // update the reader fullscreen state flag
            presenter.notifyNativeBarsStatus(visible);
        }
    }

    public void setOrientation(Integer orientation) {
        try {
            // Any failure to change orientation is printed and ignored.
            setRequestedOrientation(orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches Reader by loading the local URL
     */
    public void loadReaderPage() {
        // Loads 'reader.html' from the assets through the media server, or 'reader_cup.html' when
        // the theme string is 'cup'.
        String ereaderFile = "reader";
        if (getString(R.string.readerPathTheme).equals("cup")) {
            ereaderFile = ereaderFile + "_" + getString(R.string.readerPathTheme);
        }
        String pageUrl = MediaProxy.getInstance().getServerUrl()
                + "/android_asset/web/" + ereaderFile + ".html";

        webView.clearCache(true);
        // Session cookies are removed and the auth token cookie is set on the server root before
        // loading, so the page's requests to the media server carry it.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        cookieManager.setCookie(MediaProxy.getInstance().getServerUrl() + "/","authToken=" + MediaProxy.getInstance().getAuthToken());
        CookieSyncManager.getInstance().sync();
        Log.d("reader", "reader::::loadurl");
        webView.loadUrl(pageUrl);
    }

    /**
     * @return the density of the screen in CSS pixels
     */
    public float getDensity() {
        return density;
    }

    /**
     * Utility method to display an alert dialog
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The alert cannot be cancelled with back; only its OK button closes it.
        builder.setTitle(title).setMessage(message).setCancelable(false);

        String Yes = getResources().getString(R.string.COMMON_OK_CAPS);
        builder.setPositiveButton(Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Start the declared context menu on the UI thread of the activity.
     */

    public void startWebViewActionMode() {
        // Posted to the UI thread so it can be called from another thread, such as the JS bridge;
        // the flag is set only when the mode has actually been started.
        runOnUiThread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void run() {
                webView.startActionMode(null);
                actionModeActive = true;
            }
        });
    }

    /**
     * Opens highlight popup
     *
     * @param obj
     * @param id
     * @param type
     */
    public void showHighlightPopup(JSONObject obj, String id, String type) {
        // Builds a zero-size rectangle at the tapped point. The x and y values from the page are
        // scaled by density, so x = 100 at density 2 becomes 200 px. On a JSON error the rectangle
        // stays at 0,0, and the popup is then built on the UI thread.
        Rect popupBounds = new Rect();
        try {
            int x_offset = (int) (obj.getInt("x") * density);
            popupBounds.left = x_offset;
            popupBounds.right = x_offset;
            int y_offset = (int) (obj.getInt("y") * density);
            popupBounds.top = y_offset;
            popupBounds.bottom = y_offset;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (contextPopup != null) {
            contextPopup = null;
        }
        runOnUiThread(new RemoveAnnotationMenu(this, type, popupBounds, id));
    }


    /**
     * Opens the given annotation in read only, preview or edit mode
     */

    public void openAnnotation(JSONObject object,
                                      Boolean isReadOnly) {

        // Pass JSON data to annotation editor activity
        try {
            String annotationType = object.getString("type");

            // Annotations can be opened in any of 3 modes [1] Readonly [2]
            // Create / preview [3] Editable
            String actionMode = "preview";
            if (isReadOnly) {
                actionMode = "readOnly";
            } else {
                if (getResources().getBoolean(R.bool.annotationUsability)) {
                    if (object.has("openInEdit") && object.getBoolean("openInEdit")) {
                        actionMode = "edit";
                    }
                } else {
                    actionMode = "edit";
                }
            }
            // Hyperlinks also get the list of linkable books, highlights show the remove popup at
            // their "offset", and every other type gets "readOnly" added before its editor is
            // launched.
            if (annotationType.equals("hyperlink")) {
                String booksList = annotationsController.getLinkableBooksJson();
                launchAnnotationActivity(annotationType, actionMode, object.toString(), booksList);
            } else if (annotationType.equals("highlight")) {
                JSONObject offset = object.getJSONObject("offset");
                showHighlightPopup(offset, object.getString("id"), annotationType);
            } else {
                object.put("readOnly", isReadOnly);
                // Launch annotation editing activity
                launchAnnotationActivity(annotationType, actionMode,
                        object.toString(), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openWebLink(JSONObject annotation) {
        // Offline, only a toast is shown and no browser activity is started.
        if (NetworkUtil.getNetworkType(this) < 1) {
            showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
            return;
        }

        String url = "";
        try {
            url = annotation.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, WebviewActivity.class);

        if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) {
            url = "http://" + url;
        }
        intent.putExtra("isEnrichmentSecured", false);
        intent.putExtra("url", url);
        if (annotation.has("disableNavigation")) {
            try {
                intent.putExtra("disableNavigation", annotation.getBoolean("disableNavigation"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.startActivity(intent);
    }

    private BitmapDrawable backgroundDrawable = null;

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Clears the menu of every action mode before it is shown, so the default text-selection
        // items do not appear.
        mode.getMenu().clear();
        super.onActionModeStarted(mode);
    }

    /**
     * Resize callback from JavaScript; currently does nothing
     */
    @JavascriptInterface
    public void resize(float height) {
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * flag to track the launch call and final result call
     */
    private boolean expectingResultFlag = false;

    int defaultRequestCode = 106;

    /**
     * Called by RemoveConfirmListener. Highlights are deleted through the annotations controller
     * by id; bookmarks are sent to the presenter as overview action 103 with type and id. Other
     * types are ignored.
     */
    protected void deleteAnnotation(String type, String id, String mode) {

        if(type.equals("highlight")){
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                annotationsController.deleteAnnotation(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else if(type.equals("bookmark")){

            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
                json.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            presenter.handleOverviewAction(103, json.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Switches on the result code, not the request code. A cancelled child also reports 0
        // (RESULT_CANCELED), but without data it is skipped by the null check below.
        switch (resultCode) {
            case 0://Result from annotations and book mark
                if (data != null) {

                    Bundle bundle = data.getExtras();
                    String actionType = bundle.getString("actionType");
                    JSONObject json = new JSONObject();
                    try {
                        // 'save' from a preview becomes 'update' with the stored id and type,
                        // while create or edit modes pass through unchanged. 'delete' removes the
                        // annotation at once and then saves with mode 'delete'. An actionType not
                        // listed here still reaches saveAnnotation with an empty object.
                        if(actionType.equals("save")){
                            json = new JSONObject(bundle.getString("data"));
                            if (actionMode.equals("preview")){
                                json.put("id", annotationId);
                                json.put("type", annotationType);
                                actionMode = "update";
                            }
                        }else if (actionType.equals("delete")){
                            annotationId = bundle.getString("data");
                            json.put("id", annotationId);
                            actionMode = "delete";
                            annotationsController.removeAnnotation(annotationId);
                        }else if (actionType.equals("preview")){
                            json = new JSONObject(bundle.getString("data"));
                            actionMode = "preview";
                        }else if (actionType.equals("Cancel")){
                            // A cancelled editor only clears the page selection and returns before
                            // anything is saved.
                            presenter.removeSelection();
                            return;
                        }else if (actionType.equals("savePreview")){
                            savePreviewAnnotation(bundle.getString("data"));
                            return;
                        }
                        annotationsController.saveAnnotation(annotationType, json, actionMode);
                    }catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            case 3:
                // Search results are expected to carry a "data" extra; here data is used without a
                // null check.
                handleSearchResult((String)data.getExtras().get("data"));
                break;
            case 1:
                // Result from the overview activity
                handleReaderResult(data);
                break;
        }
    }

    /**
     * Handles a search result selected in the search activity
     *
     * @param type
     */
    private void handleSearchResult(String type) {
        try {
            JSONObject objJson = new JSONObject(type);
            String searchType = objJson.getString("searchType");
            if (searchType.equals("annotations")){
                String id = objJson.getString("id");
                annotationsController.jumpToAnnotation(id);
            }else {
                presenter.navigateFromSearch(type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void launchSearchActivity() {
        ActivityManager am = (ActivityManager) ReaderActivity.this.getSystemService(Context.ACTIVITY_SERVICE);

        // The first in the list of RunningTasks is always the foreground task.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);

        ComponentName componentInfo = runningTasks.get(0).topActivity;
        String currentActivity = runningTasks.get(0).topActivity.getShortClassName();
        Log.d("JSLog","CURRENT Activity ::" + currentActivity);

        if(!currentActivity.equals(SearchActivity.class.getName())){
            Log.d("JSLog","launch search activity---");
            Intent searchIntent = new Intent(ReaderActivity.this, SearchActivity.class);
            Bundle args = new Bundle();
            searchIntent.putExtras(args);
            startActivityForResult(searchIntent, 3);
        }
    }

    /**
     * A fullscreen view is closed first. After the page has made any request, the presenter
     * handles back; before that, back asks to confirm exiting.
     */
    @Override
    public void onBackPressed() {

        // Currently viewing Video
        if (customView != null) {
            customChromeClient.onHideCustomView();
            return;
        }

        // Once the web view has requested content, let the presenter handle back
        if (webRequestActive) {
            if (presenter != null) {
                presenter.handleBackPress();
            }
        } else {
            confirmExit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Selection and the color popup are cleared before the layout changes. Reflowable pages
        // then get a new spacer height, and visible chrome is redrawn so the bars and offsets
        // match the new configuration.
        annotationsController.removeSelection();
        utils.updateConfiguration(this);
        presenter.hideHighlightColorPopup();
        if (presenter != null && !AppGlobals.isFixedLayout){
            Log.d("", "inside of readerActivity ... goning to set spacer height.&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
            presenter.setSpacerHeight("" + getSpacerHeightDp());
        }

        //Refresh the toolBar
        if (useNativeComponents) {
            if (navBarVisible) {
                showBackToLibraryActionBar();
                setNavBarVisibility(true);
            }
        }

        presenter.notifyWindowResized();

        // The popup is dismissed because its rectangle was measured for the old layout.
        if (contextPopup != null) {
            contextPopup.dismiss();
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        Log.d("deeplinking", "-----onCreate reader:::: called of Reader Activity-----");

        try {
            // Window features must be requested before setContentView, so both requests come
            // first.
            this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            Window window = this.getWindow();
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            decorView = window.getDecorView();
            setContentView(R.layout.activity_reader);

            // Use native components
            useNativeComponents = getResources().getBoolean(R.bool.useNativeComponents);
            if (useNativeComponents) {
                navBarVisible = true;
            }

            LoadingDialog.init(ReaderActivity.this);

            // Initialize paths
            tracker = StoragePaths.getInstance();


            // A static flag shared across the app; each reader starts as reflowable, and the
            // loading dialog is shown with that value.
            AppGlobals.isFixedLayout = false;
            final String message = getString(R.string.READER_LOADING_CONTENT);
            LoadingDialog.getInstance().show(message, "", AppGlobals.isFixedLayout);
            webView = (ExtendedWebView) findViewById(R.id.webView);

            tracker = StoragePaths.getInstance();

            //From web service add the observer to listen the received Js events
            webView.addObserver(this);
            Bundle extrasFromIntent = getIntent().getExtras();
            bookKey = extrasFromIntent.getString("key");
            // The launch origin is read here; values 3 and 4 suppress the first-run help overlay
            // in setContextMenuVisible.
            launchOrigin = extrasFromIntent.getInt("readerLaunchOrigin", 0);
            initViews();
            initMediators();

            readDisplayDensity();

            // If true, show the dialog that tells how to use Personal Search and Personal Assessment
            showPsp = extrasFromIntent.getBoolean("showPsp");

            String pageHref = extrasFromIntent.getString("href");
            String currentPageIdref = extrasFromIntent.getString("idref");

            // WebView setup needs the views, the bound presenter and the density, so it runs only
            // after initViews, initMediators and readDisplayDensity.
            setupWebView(pageHref, currentPageIdref);
            scheduleShowPsp();
        } catch (Exception ex) {
            // Any failure during setup, such as missing intent extras, finishes the activity,
            // which also releases the WebView.
            ex.printStackTrace();
            finish();
        }
        initialized = true;
    }

    /**
     * Preview or edit sessions become 'updatePreview' and keep the stored id; any other session
     * becomes 'savePreview' with an empty id. Bad JSON means nothing is saved.
     */
    private void savePreviewAnnotation(String data) {
        JSONObject json = new JSONObject();

        try {
            json = new JSONObject(data);
            json.put("type", annotationType);
            if (actionMode.equals("preview") || actionMode.equals("edit")){
                json.put("id", annotationId);
                actionMode = "updatePreview";
            }else {
                json.put("id", "");
                actionMode = "savePreview";
            }
            annotationsController.saveAnnotation(annotationType,json,actionMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.i("Menu called", "onCreateOptionsMenu");

        MenuInflater inflater = getMenuInflater();
        // The menu is inflated only with native components; true is returned either way, so the
        // menu counts as created even when empty.
        if (useNativeComponents) {
            inflater.inflate(R.menu.menu_reader, menu);
            prepareMenuItems(menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.d("deeplinking", "-----onDestroy called of reader activity------");
        AppGlobals.isFixedLayout = false;
        // Media is stopped and the JS bridge destroyed first. The archive is then closed and back
        // history cleared while the presenter is still set, because clearState later sets
        // presenter and mediator to null.
        ReaderWebBridge webService = ReaderWebBridge.getInstance();
        if (webService != null) {
            webService.notifyJSObservers("stopMedia", "");
            webService.destroy();
        }

        // Close any dialogs or progress issues if any
        if (LoadingDialog.getInstance() != null) {
            LoadingDialog.getInstance().dismiss();
        }

        if (presenter != null) {
            ArchiveReader bookArchive = presenter.getBookArchive();
            if (bookArchive != null) {
                bookArchive.close();
            }
            presenter.clearBackHistory();
        }

        // The search mediator is removed only when native components are off.
        if((useNativeComponents != null) && !useNativeComponents){

            mediator.removeMediator("SearchViewMediator");
       }
        // Always force to clear previous bindings
        mediator.removeMediator("ReaderViewMediator");
        mediator.removeMediator("AnnotationsMediator");
        mediator.removeMediator("FeedsViewMediator");

        // de-registering each mediators
        mediator.removeCommand("INITIALIZE_READER");
        mediator.removeProxy("SEARCH_PROXY");

        mediator.removeCommand("INITIALIZE_FEEDS_VIEW");
        mediator.removeMediator("FeedsViewMediator");
        mediator.removeProxy("FEEDS_PROXY");

        mediator.removeCommand("INITIALIZE_RETAG_VIEW");
        mediator.removeMediator("ReTagViewMediator");
        mediator.removeProxy("RETAG_PROXY");

        // Must follow the mediator removals above, since it sets the mediator reference to null.
        clearState();
        //clear book keys in crash reports
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Book identifiers are blanked in the crash reporter so reports after the reader closes
        // are not tagged with this book.
        crashlytics.setCustomKey("bookTitle","");
        crashlytics.setCustomKey("bookId","");
        crashlytics.setCustomKey(AppConstants.bookIsbnKey,"");
        crashlytics.setCustomKey("bookId","");
        crashlytics.setCustomKey(AppConstants.bookIsbnKey,"");

        if (webView != null) {
            releaseWebView();
        }
        super.onDestroy();
    }

    /**
     * The WebView is detached from its container before destroy and then set to null. That way
     * finish and onDestroy each release it at most once.
     */
    public void releaseWebView() {
        readerContainer = (FrameLayout) findViewById(R.id.main_reader);
        readerContainer.removeAllViews();
        webView.removeAllViews();
        webView.pauseTimers();
        webView.destroy();
        webView = null;
        readerContainer = null;
    }

    /**
     * Options selected from menu is handled here and passed on to presenter
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For sample books, every item except home only shows a toast.
        if (AppGlobals.isSampleBook) {
            if (item.getItemId() != android.R.id.home) {
                showToast(getString(R.string.READER_FEATURE_NOT_AVAILABLE));
                return true;
            }
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                confirmExit();
                break;
            case R.id.item_search:
                // Items that open another activity set expectingResultFlag, so the next onPause
                // does not save an xAPI snapshot.
                expectingResultFlag = true;
                launchSearchActivity();
                break;
            case R.id.item_toc:
                expectingResultFlag = true;
                openTableOfContents();
                break;
            case R.id.item_bookmark:
                presenter.renderBookmark();
                break;
            case R.id.item_save_sync:
                annotationsController.syncAnnotations();
                break;
            case R.id.item_setting:
                presenter.showSettingsDialog();
                break;
            case R.id.item_help:
                // Launch instructions activity
                expectingResultFlag = true;
                // Tablets get the full help overlay and phones the smartphone one; both need the
                // useNativeHelpOverlay flag and read the visibility of the assessment items.
                if ((AppUtils.isTablet(this) && getResources().getBoolean(R.bool.useNativeHelpOverlay))) {
                    Intent readerInstView = new Intent(this, UserInstructionOverlay.class)
                            .putExtra("showGlossary", presenter.isGlossaryDefined())
                            .putExtra("bookshelf_overlay_key",false)
                            .putExtra("showGPA",generateAssessmentItem.isVisible())
                            .putExtra("showPAResult",personalAssessmentResultsItem.isVisible());

                    startActivity(readerInstView);
                }else if( (!AppUtils.isTablet(this) && getResources().getBoolean(R.bool.useNativeHelpOverlay))) {
                    Intent readerInstView = new Intent(this, SmartPhoneUserReaderInstructionOverlay.class)
                            .putExtra("showGlossary", presenter.isGlossaryDefined())
                            .putExtra("showGPA",generateAssessmentItem.isVisible())
                            .putExtra("showPAResult",personalAssessmentResultsItem.isVisible());

                    startActivity(readerInstView);
                }

                break;
            case R.id.item_glossary:
                presenter.openGlossary();
                break;
            case R.id.item_feed:
                presenter.openFeeds();
                break;
            case R.id.item_tts:
                presenter.startTextToSpeech();
                break;
            case R.id.item_report_xapi:
                expectingResultFlag = true;
                presenter.openXapiReport();
                break;
            case R.id.item_generate_assessment:
                if((NetworkUtil.isConnected(context))){
                    // The choice follows the item title set while preparing the menu: the resume
                    // title relaunches the assessment, and any other title generates a new one.
                    if (item.getTitle().equals(getResources().getString(R.string.resume_personal_assessment))){
                        presenter.launchPersonalAssessment();
                    }else {
                        AnalyticsTracker.trackEvent((OpenPageApplication) ((Activity) context).getApplication(), "Personal Assessment", "Click", "Generate Personal Assessment", bookKey);
                        presenter.generatePersonalAssessment();
                    }
                }else{
                    AppUtils.showToast(context, getString(R.string.internet_messge_assessment), Toast.LENGTH_SHORT);
                }
                break;
            case R.id.item_personal_assessment_results:
                if((NetworkUtil.isConnected(context))){
                    AnalyticsTracker.trackEvent((OpenPageApplication) ((Activity) context).getApplication(), "Personal Assessment", "Click", "Personal Assessment Results", bookKey);
                    presenter.openAssessmentResults();
                }else{
                    AppUtils.showToast(context, getString(R.string.internet_messge_assessment), Toast.LENGTH_SHORT);
                }
                break;
            case R.id.item_psp:
                AnalyticsTracker.trackEvent((OpenPageApplication) ((Activity) context).getApplication(), "PSP", "Click", "PSP", bookKey);
                presenter.openPsp();
                break;
            default:
                break;

        }
        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    /**
     * Check if reader has been initialized.
     *
     * @return boolean
     */

    public boolean isInitialized() {
        // Also true when onCreate failed and the activity is finishing.
        return initialized;
    }

    /**
     * Check if any annotations are left to be saved
     *
     * @return boolean
     */

    public boolean hasPendingAnnotation() {
        // Delegates to the annotations controller, which must still be bound, so this is not valid
        // after clearState.
        return annotationsController.hasVisibleAnnotations();
    }

    @Override
    protected void onPause() {
        // The flag is used up on the first pause after a child launch; any other pause saves an
        // xAPI snapshot.
        if (expectingResultFlag) {
            expectingResultFlag = false;
        } else {
            if (presenter != null) {
                presenter.saveXapiSnapshot();
            }
        }
        super.onPause();

        // Clear the progress dialogue if its still active
        if (LoadingDialog.getInstance() != null) {
            LoadingDialog.getInstance().dismiss();
        }

        // To Stop media playback while user exiting the reader.
        if (ReaderWebBridge.getInstance() != null){
            ReaderWebBridge.getInstance().notifyJSObservers("stopMedia", "");
        }

        // TTS is paused when leaving only if the player is currently up.
        if(AppGlobals.isSyncPending){
            pauseTts();
        }
    }

    /**
     * Set specific menu items to enabled or disabled, visible/invisible
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Log.i("Menu called", "onPrepareOptionsMenu");
        // Runs on every invalidateOptionsMenu, including the one in onResume. Nothing changes
        // until the presenter is bound and native components are on.
        if (presenter != null && useNativeComponents) {


            boolean showGlossary = getResources().getBoolean(R.bool.showGlossary);
            if (!showGlossary || !presenter.isGlossaryDefined()) {
                menu.findItem(R.id.item_glossary).setVisible(false);
            }

            // Hide audio tts
            if (!presenter.isTtsAvailable()) {
                menu.findItem(R.id.item_tts).setVisible(false);
            } else {
                menu.findItem(R.id.item_tts).setVisible(true);
            }

            // PSP
            if (pspAvailable) {
                // The PSP item is shown only after markPspAvailable; the hide path uses the
                // reference captured in prepareMenuItems.
                menu.findItem(R.id.item_psp).setVisible(true);
            } else {
                pspMenuItem.setVisible(false);
            }


            // Personal Assessment
            generateAssessmentItem = menu.findItem(R.id.item_generate_assessment);

            // Same rules as in prepareMenuItems: the title switches to resume for offline books,
            // and onOptionsItemSelected relies on that title.
            if (presenter.hasChapterAssessments()) {
                generateAssessmentItem.setIcon(R.drawable.ic_gpa);
                generateAssessmentItem.setTitle(getResources().getString(R.string.generate_personal_assessment));
                if (presenter.getBook().isOffline()) {

                    generateAssessmentItem.setIcon(R.drawable.ic_resume_pa);
                    generateAssessmentItem.setTitle(getResources().getString(R.string.resume_personal_assessment));
                }
            }
            else {
                generateAssessmentItem.setVisible(false);
            }

            // Personal assessment results
            personalAssessmentResultsItem= menu.findItem(R.id.item_personal_assessment_results);
            personalAssessmentResultsItem.setVisible(presenter == null || presenter.hasPersonalAssessmentResults());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The menu is rebuilt on every return so state changed elsewhere shows up; the presenter
        // must be bound here.
        invalidateOptionsMenu();
        presenter.initBackHistory();
        // False only after setInitialized(false); then xAPI events 1 and 2 are sent and the stored
        // xAPI data id is cleared.
        if(!initialized){
            presenter.sendXapiEvent(1);
            presenter.sendXapiEvent(2);
            clearXapiDataId();
        }
    }

    /**
     * Keeps the key of the open book when the process is likely to be killed
     */
    @Override
    public void onTrimMemory(int level) {
        // At TRIM_MEMORY_COMPLETE the open book's key is written to the 'bookId' preferences under
        // 'id'; commit writes it synchronously.
        if (level == TRIM_MEMORY_COMPLETE) {
            SharedPreferences.Editor editor = getSharedPreferences("bookId", 0).edit();
            editor.putString("id", bookKey);
            editor.commit();
        }
        super.onTrimMemory(level);
    }

    public void clearXapiDataId(){
        SharedPreferences locdata = getSharedPreferences("bookId", 0);
        SharedPreferences.Editor editor = locdata.edit();
        // Putting null removes the 'xapi_data_id' key from the 'bookId' preferences.
        editor.putString("xapi_data_id", null);
        editor.commit();
    }

    /**
     * Set content specific text to the action bar
     *
     * @param title
     */

    public void setBookTitle(String title) {
        bookTitleView.setText(title);
    }

    public void pauseWebView() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The null check covers calls that arrive after the WebView was released.
                if (webView != null) {
                    webView.clearAnnotationMenu();
                }
            }
        });
    }

    /*
     * Clear current state for back to results button
     */
    public void hideBackToResults() {
        // Both the flag and the layout are changed on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                backToResultsVisible = false;
                backToResultsLayout.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Show the pop-up image to show user how to use Personal Search and Personal Assessment
     */
    public void scheduleShowPsp() {
        // The PSP overlay opens one second after being scheduled, only when the launch intent
        // asked for it.
        if (showPsp) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    presenter.openPsp();
                }
            }, 1000);
        }
    }

    public void markPspAvailable() {
        // Read by onPrepareOptionsMenu on the next menu refresh to show the PSP item.
        pspAvailable = true;
    }

    public void clearPspAvailable() {
        pspAvailable = false;
    }

    public void reshowTtsPlayer() {
        showTtsPlayer();
    }

    public void setBackButtonEnabled(boolean enabled) {
        AlphaAnimation hyperAlphaAnimation ;
        // A zero-length AlphaAnimation with fillAfter keeps the button at full opacity when
        // enabled and at 0.5 when disabled.
        if (enabled) {
            hyperlinkBackButton.setEnabled(true);
             hyperAlphaAnimation = new AlphaAnimation(1F, 1F);
             hyperAlphaAnimation.setDuration(0);
             hyperAlphaAnimation.setFillAfter(true);
            hyperlinkBackButton.startAnimation(hyperAlphaAnimation);
        } else {
            hyperlinkBackButton.setEnabled(false);
             hyperAlphaAnimation = new AlphaAnimation(0.5F, 0.5F);
            hyperAlphaAnimation.setDuration(0);
            hyperAlphaAnimation.setFillAfter(true);
            hyperlinkBackButton.startAnimation(hyperAlphaAnimation);
        }
    }

    public void setContextMenuVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Button and anchor are always shown or hidden together.
                if (visible) {
                    contextMenuButton.setVisibility(View.VISIBLE);
                    contextMenuAnchor.setVisibility(View.VISIBLE);
                }
                else {
                    contextMenuButton.setVisibility(View.GONE);
                    contextMenuAnchor.setVisibility(View.GONE);
                }

                // Launch instructions activity
                if ((AppUtils.isTablet(ReaderActivity.this)
                        && getResources().getBoolean(R.bool.useNativeHelpOverlay))) {

                    // Launch instructions the first time
                    if (!AppUtils.isReaderOverlayShown(ReaderActivity.this) && launchOrigin != 3 &&
                            launchOrigin != 4 && !showPsp) {
                        expectingResultFlag = true;
                        Intent readerInstView = new Intent(ReaderActivity.this, UserInstructionOverlay.class)
                                .putExtra("showGlossary", presenter.isGlossaryDefined())
                                .putExtra("bookshelf_overlay_key",false)
                                .putExtra("showGPA",generateAssessmentItem.isVisible())
                                .putExtra("showPAResult",personalAssessmentResultsItem.isVisible());
                        startActivity(readerInstView);
                    }
                }else if ((!AppUtils.isTablet(ReaderActivity.this)
                        && getResources().getBoolean(R.bool.useNativeHelpOverlay))) {

                    // Launch instructions the first time
                    if (!AppUtils.isReaderOverlayShown(ReaderActivity.this) && launchOrigin != 3 &&
                            launchOrigin != 4 && !showPsp) {
                        expectingResultFlag = true;
                        Intent readerInstView = new Intent(ReaderActivity.this, SmartPhoneUserReaderInstructionOverlay.class)
                                .putExtra("showGlossary", presenter.isGlossaryDefined())
                                .putExtra("showGPA",generateAssessmentItem.isVisible())
                                .putExtra("showPAResult",personalAssessmentResultsItem.isVisible());
                        startActivity(readerInstView);
                    }

                }
                // The overlay is marked as shown after the first call, whether or not an overlay
                // was launched here.
                if (!AppUtils.isReaderOverlayShown(ReaderActivity.this)) {
                    AppUtils.setReaderOverlayShown(ReaderActivity.this, true);
                }
            }
        });
    }

    public void setBackToResultsVisible(final boolean visible) {
        // toggleSystemUi(false) runs before the flag is set, because it does nothing while
        // backToResultsVisible is true. Once set, the toggleSystemUi(true) inside showReaderChrome
        // returns early, so the chrome stays hidden while the strip is shown.
        if (visible) {
            toggleSystemUi(false);
            backToResultsVisible = true;
        } else {
            // Cleared before the UI step so toggleSystemUi(null) in the runnable can restore the
            // chrome.
            backToResultsVisible = false;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                if (visible) {
                    backToResultsLayout.setVisibility(View.VISIBLE);
                    showReaderChrome();
                } else {
                    backToResultsLayout.setVisibility(View.GONE);
                    toggleSystemUi(null);
                }
            }
        });
    }

    /**
     * Hide the TTS player and show the action bar and bottom menu bar
     */
    public void showReaderChrome() {

        // Hide TTS player if audio was playing
        ttsPlaying = false;
        // This hides the player only while AppGlobals.isSyncPending is set; the flag is then
        // cleared explicitly in case it was not.
        setTtsPlayerVisibility(View.GONE);
        AppGlobals.isSyncPending=false;
        toggleSystemUi(true);
    }

    public void restoreTtsPlayer() {
        toggleSystemUi(false);
        reshowTtsPlayer();
    }

    /**
     * Handler method for toggle play or pause button in TTS player
     */
    public void togglePlayPause() {
        // Chooses pause or play from the local ttsPlaying flag, not from the page's state.
        if (ttsPlaying) {
            pauseTts();
        }else {
            playTts();
        }
    }

    /**
     * Called for start TTS player with TTS hand icon
     */
    public void activateTtsHand() {
        if (NetworkUtil.getNetworkType(this) < 1) {
            showToast(getString(R.string.READER_TTS_NO_INTERNET_MSG));
        }else {
            // Sent once; setTtsPlaying resets ttsHandActive, so the hand can be chosen again after
            // playback starts.
            if (!ttsHandActive) {
                presenter.sendTtsCommand("ttsaudiohandicon");
                showToast(getString(R.string.READER_TTS_HAND_ICON));
                ttsHandButton.setImageResource(R.drawable.ic_tts_select_active);
                ttsHandActive = true;
            }
        }
    }

    /**
     * Utility method to show alert with TTS info
     */
    public void showTtsInfo() {
        // Tells the page, resets the play icon and shows a notice alert.
        presenter.sendTtsCommand("ttsaudioinfoicon");
        playPauseButton.setImageResource(R.drawable.ic_tts_play);

        showAlert(
                getResources().getString(R.string.READER_TTS_PLEASE_NOTE),
                getResources().getString(
                        R.string.READER_TTS_INFO_ALERT_MSG));
    }

    /**
     * Closes the TTS player.
     */
    private void cancelTts() {
        // Tells the page to close TTS, then hides the player and shows the chrome again.
        presenter.sendTtsCommand("ttsaudioclose");
        showReaderChrome();
    }

    /**
     * Functionality to provide stop playback.
     */
    public void stopTtsPlayback() {
        // Acts only while playing, so repeated stops do not change anything.
        if (ttsPlaying) {
            ttsPlaying = false;
            playPauseButton.setImageResource(R.drawable.ic_tts_play);
        }
    }

    /**
     * Called when TTS started for playback to update the button icons.
     */
    public void setTtsPlaying() {
        // Acts only when not already playing: it clears the hand state and switches both icons.
        if (!ttsPlaying) {
            ttsHandActive = false;
            ttsPlaying = true;
            playPauseButton.setImageResource(R.drawable.ic_tts_pause);
            ttsHandButton.setImageResource(R.drawable.ic_tts_select_inactive);
        }
    }

    /**
     * Method to show toasts.
     *
     * @param message
     */
    public void showToast(String message) {
        AppUtils.showToast(this, message, Toast.LENGTH_SHORT);
    }

    /**
     * Toggle web view notification bar visibility depending on native or non
     * native based on passed flag
     *
     * @param visible
     */
    public void toggleSystemUi(final Boolean visible) {
        // Does nothing while the back-to-results strip is showing.
        if (backToResultsVisible) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            public void run() {
                if (useNativeComponents) {
                    int currentVisibility = decorView.getSystemUiVisibility();

                    // With null, newState is true when the low-profile bit is set, meaning the
                    // bars are hidden. The trace then runs: hidden bars are shown again; if the
                    // bits are clear and the action bar is hidden, the bars are shown; if the bits
                    // are clear and the action bar is showing, the bars are hidden.
                    Boolean newState = visible == null
                            && (currentVisibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0;

                    Log.d("Toogle visibility", "Vis :: " + visible + " Cur Vis :: " + currentVisibility + " SYSTEM_UI_FLAG_LOW_PROFILE :: " + View.SYSTEM_UI_FLAG_LOW_PROFILE);

                    if (visible != null) {
                        setNavBarVisibility(visible);
                    } else {
                        if (!(actionBar.isShowing()) && !newState) {
                            setNavBarVisibility(true);
                        } else {
                            setNavBarVisibility(newState);
                        }
                    }
                }
            }
        });
    }

    public void confirmExit() {
        // Asks the annotations controller to confirm syncing before exit; the controller must
        // still be bound.
        annotationsController.confirmSyncBeforeExit(true);
    }

    public boolean isActionModeActive() {
        return actionModeActive;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setTtsPlayerVisibility(int visible) {
        // The AppGlobals.isSyncPending flag makes both directions idempotent: showing while the
        // player is up does nothing, and so does hiding while it is down. Any value other than
        // VISIBLE hides it.
        if (visible == View.VISIBLE && !AppGlobals.isSyncPending) {
            showTtsPlayer();
            setTtsPlaying();
        } else if(visible != View.VISIBLE && AppGlobals.isSyncPending) {
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            ttsPlayerLayout.startAnimation(fadeOut);
            ttsPlayerLayout.setVisibility(View.GONE);
            resetWebViewShift();
            AppGlobals.isSyncPending = false;

            //Reset the shift form stamp
            if(presenter != null && !AppGlobals.isFixedLayout) {
                presenter.setSpacerHeight("" + getSpacerHeightDp());
            }
        }
    }

    public void setActionModeActive(boolean state) {
        this.actionModeActive = state;
    }

    /**
     * set title of the chapter bar
     */
    public void setChapterTitle(String title) {
        chapterTitleView.setText(title);
    }

    /**
     * Shows the action bar and bottom bar when native components are used,
     * otherwise hides them
     */
    public void refreshToolbars() {
        // With native components, the back-to-library bar is restored and the bars shown;
        // otherwise the bottom bar and navigation stay hidden.
        if (useNativeComponents) {
            showBackToLibraryActionBar();
            setNavBarVisibility(true);
        } else {
            bottomBar.setVisibility(View.GONE);
            setNavBarVisibility(false);
        }
    }

    /**
     * Called when user dismisses annotation confirm dialog
     *
     * @param confirmed
     */
    public void onAnnotationDialogResult(boolean confirmed) {

        // Declined means the selection overlapped an existing one, so only a toast is shown.
        // Highlights are saved directly, with a color class only when color choice is on, and a
        // null object otherwise. Hyperlinks get the book list; other types open their editor in
        // the stored actionMode.
        if (confirmed) {
            if (pendingAnnotationType.equals("highlight")) {
                Boolean showHighlightColor = getResources().getBoolean(R.bool.showHighlightColor);
                JSONObject jsonData = null;
                if (showHighlightColor) {
                    String cssClass = presenter.getHighlightColorClass();
                    jsonData = new JSONObject();
                    //Providing the CSS class name dynamically
                    try {
                        jsonData.put("cssClass", cssClass);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                annotationsController.saveAnnotation(pendingAnnotationType, jsonData, actionMode);
            } else if (pendingAnnotationType.equals("hyperlink")) {
                String booksList = annotationsController.getLinkableBooksJson();
                launchAnnotationActivity(pendingAnnotationType, actionMode, null, booksList);
            } else {
                launchAnnotationActivity(pendingAnnotationType, actionMode, null, null);
            }
        } else {
            showToast(getString(R.string.READER_SELECTION_OVERLAP_MESSAGE));
        }
    }

    /**
     * Releases the web view before finishing
     */
    @Override
    public void finish() {
        // The WebView is released before finishing, so onDestroy later finds it null and skips
        // releasing it again.
        if (webView != null) {
            releaseWebView();
        }
        super.finish();
    }

    /**
     * Bind models in the presenter and react methods while adding activity
     */

    @Override
    public void onResult(c_2 model) {
        // The model handed in is cast to ReaderView and becomes the presenter used by almost every
        // other method.
        presenter = (ReaderView)model;
    }

    @Override
    public void setAnnotationsController(c_2 model) {
        // The model handed in is cast to ReaderActions and used for saving, deleting, syncing and
        // jumping to annotations.
        annotationsController = (ReaderActions) model;
    }

    /**
     * Set from the intent extra 'readerLaunchOrigin', default 0.
     */
    private int launchOrigin=0; //Indicates from where to launch the reader

    /**
     * After this call, this activty's views state should be torn down
     */
    private void clearState() {
        bookKey = null;
        if (presenter != null) {
            mediator.removeMediator("ReaderViewMediator");
        }
        presenter = null;
        mediator = null;
        tracker = null;
        annotationId = null;
        actionMode = null;
        annotationType = null;
        if(annotationsController!=null)
            annotationsController.dismiss();
        annotationsController = null;
        resources = null;
        actionBar = null;
        utils = null;
        customViewCallback = null;
        customView = null;
        customChromeClient = null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(
            ActionMode.Callback callback, int type) {

        // Ignores the requested callback and type and always starts a primary action mode (type 0)
        // with the WebView's own callback.
        return super.onWindowStartingActionMode(webView.getCallback(), 0);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Events come from the WebView as AppEvent objects; only annotation menu clicks are
        // handled, and sample books get a toast instead.
        AppEvent event = (AppEvent)data;
        if(event.name.equals("ANNOTATION_MENU_CLICKED")){

            if(AppGlobals.isSampleBook){
                showToast(getString(R.string.READER_FEATURE_NOT_AVAILABLE));
                return;
            }
            handleAnnotationMenuClick((String)event.value);
        }
    }

}
