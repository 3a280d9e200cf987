/*
 * Shows a detail screen for the bookshelf's current book: cover, title, author, description, a
 * status banner, a read/download button and a strip of tabs whose ids come from the "tabsList"
 * intent extra. onCreate loads the book, registers this activity as its observer, binds views,
 * builds the tabs, then applies the launch state. The launch state maps the book's numeric
 * download status to the button label, the progress indicators and the cover opacity. Later
 * "downloadStatusChanged" events arrive through update and run the same mapping again. User
 * actions go to the overview mediator as numeric action codes, or return to the caller through
 * setResult(1) and finish.
 */
package com.tordenex.overview;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.core.event.AppEvent;
import app.bookshelf.adapter.FilterTabAdapter;
import app.download2.AnalyticsTracker;
import app.download2.AppConstants;
import app.download2.StoragePaths;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.ImageCacheLoader;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.components.AccessCodeDialog;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.application.ApplicationMediator;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.ContentItem;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.overview.contents.BookmarksFragment;
import com.tordenex.overview.contents.EnrichmentFragment;
import com.tordenex.overview.contents.OverviewFragment;
import com.tordenex.overview.contents.QuizOverviewFragment;
import com.tordenex.overview.contents.TocFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes the current Book so download-status events can drive the screen; the observer is added
 * in onCreate and removed in onDestroy.
 */
public class ActivityOverview extends BaseActivity implements BookmarkCallback, Observer {

    /**
     * Scratch output of resolveTabFragment, read by setupTabs straight after each call; it is null
     * when the tab id is not recognised.
     */
    private Class<?> tabFragmentClass;
    /**
     * Localised title written by resolveTabFragment, used both as the text indicator and as the
     * lookup key for a custom tab view; it is empty for an unrecognised id.
     */
    private String tabTitle;
    private FilterTabAdapter tabNavigator;
    private String[] tabNames;
    /**
     * Assigned late in onCreate, after setupTabs and applyLaunchState have run, so nothing those
     * two reach may use it.
     */
    private FilterView mediator;
    private Book book;
    private StoragePaths downloadManager;
    private NetworkImageView imgCover;
    private Button btnRead;
    private ViewHelper helper;
    private ProgressBar progressOverview;
    private ImageView imgCross;
    private boolean isRedeemScreen;
    private ProgressBar progressBarLoader;
    /**
     * Set from the "isLaunchedFromBookshelf" extra inside setupTabs, so applyLaunchState must run
     * after setupTabs; it decides quiz launching, button visibility and the report-role check in
     * onBookmarkOpened.
     */
    private boolean IsLauchedFromBookshelf;
    private TextView txtbooktitle;
    private TextView txtauthor;
    private f.a.a.a.c.b.a_2 appFacade;
    private TextView txtBookStatus, txt_description_title;
    private ImageCacheLoader volleyHelper;
    private ImageLoader imageLoader;
    /**
     * Shared by the cover, the read button and the cancel icon; the cover and the button both go
     * through onReadClicked, and imgBtnCancel asks the mediator to cancel the download.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_book_cover:
                case R.id.btn_read:
                    onReadClicked();
                    break;
                case R.id.img_btn_cross:
                    finish();
                    break;
                case R.id.imgBtnCancel:
                    requestCancelDownload();
                    break;
            }
        }
    };
    private TextView txtBookISBN;
    private ImageView imgStartDownload;
    private RelativeLayout relProgressBar;
    private ViewPager pager;
    private TabHost tabHost;
    private TextView subscriptionDateLabel;

    /**
     * Re-evaluates every tab with isNotMandatory true, so after a finished download the enrichment
     * and quiz tabs turn on, and the bookmarks tab turns on only if highlights exist.
     */
    private void refreshTabs() {
        for (int i = 0; i < tabNames.length; i++) {
            updateTabState(i, tabNames[i], true);
        }
    }

    /**
     * Needs book already set and must run before the tab adapter is built and tabs are added,
     * because TabHost.setup() has to be called before tabs are added to a TabHost found by id.
     */
    private void bindViews() {
        Bundle extras = getIntent().getExtras();
        // Read here as well as in setupTabs because updateBookStatusMessage, called at the end of
        // this method, depends on the tab list.
        tabNames = extras.getStringArray("tabsList");
        downloadManager = StoragePaths.getInstance();
        pager = (ViewPager) findViewById(R.id.pager);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        tabHost.getTabWidget().setStripEnabled(false);
        tabHost.getTabWidget().setFocusableInTouchMode(false);
        imgCover = (NetworkImageView) findViewById(R.id.img_book_cover);
        btnRead = (Button) findViewById(R.id.btn_read);
        progressOverview = (ProgressBar) findViewById(R.id.progressBarOverview);
        progressBarLoader = (ProgressBar) findViewById(R.id.progressBarLoader);
        imgCross = (ImageView) findViewById(R.id.imgBtnCancel);
        txtbooktitle = (TextView) findViewById(R.id.txt_book_title_overview);
        txtauthor = (TextView) findViewById(R.id.txt_book_author_overview);
        txt_description_title = (TextView) findViewById(R.id.txtdesctitle);

        txtBookISBN = (TextView) findViewById(R.id.txt_book_ISBN);
        subscriptionDateLabel = (TextView) findViewById(R.id.txtSubscriptionDate);
        txtBookStatus = (TextView) findViewById(R.id.txt_book_status);
        imgStartDownload = (ImageView) findViewById(R.id.imgStartDownload);
        relProgressBar = (RelativeLayout) findViewById(R.id.progressBarLayout);

        ImageView imgSampleTag = (ImageView) findViewById(R.id.sample_book_tag);
        // The sample tag is only ever made visible here, when hasPortalAccess is true; otherwise
        // it keeps its layout visibility.
        Boolean isSampleBook = book.hasPortalAccess();

        if (imgSampleTag != null) {
            if (isSampleBook) {
                imgSampleTag.setVisibility(View.VISIBLE);
            }
        }

        if (btnRead != null) {
            btnRead.setOnClickListener(clickListener);
        }
        // Created before setupTabs and applyLaunchState, which both rely on it for tab views and
        // button styling.
        helper = new ViewHelper(this);
        imgCross.setOnClickListener(clickListener);
        updateBookStatusMessage();
        imgCover.setOnClickListener(clickListener);
    }

    /**
     * Shows the banner only when the tab list is empty and hides it otherwise. The precedence
     * revoked, expired, outdated comes from getBookStatus, and an empty status leaves the banner
     * untouched.
     */
    private void updateBookStatusMessage() {
        if (tabNames.length <= 0) {
            String bookStatus = getBookStatus();
            int UpdateRequiredOnType = book.getUpdateRequiredOnType();
            if (bookStatus.equals("revokedBook")) {
                txtBookStatus.setVisibility(View.VISIBLE);
                String message = book.getRevokeMessage();
                // An empty revoke message keeps whatever text the banner already has, though the
                // banner is still made visible.
                if (!message.equals("")) {
                    txtBookStatus.setText(message);
                }
            } else if (bookStatus.equals("expired")) {
                txtBookStatus.setVisibility(View.VISIBLE);
                txtBookStatus.setText(R.string.COMMON_EXPIRED_MSG);
                txtBookStatus.setBackgroundColor(getResources().getColor(R.color.orange));
            } else if (bookStatus.equals("outdated") && UpdateRequiredOnType != -1) {

                txtBookStatus.setVisibility(View.VISIBLE);
                txtBookStatus.setText(R.string.COMMON_OUTDATED_VERSION_MSG);
                txtBookStatus.setBackgroundColor(Color.rgb(187, 53, 106));
            }
        } else {
            txtBookStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "MESSAGE start MESSAGE2 expiry" from the "organization" subscription. Because
     * formatDate adds its own leading space, each date follows two spaces, and a date that fails
     * to parse leaves only the separating space.
     */
    private void showSubscriptionMessage() {
        String message1 = getResources().getString(R.string.OVERVIEW_SUBSCRIPTION_MESSAGE);
        Subscription subscription = book.findSubscription("organization");
        message1 += " " + formatDate(subscription.getStartDate());
        message1 += " " + getResources().getString(R.string.OVERVIEW_SUBSCRIPTION_MESSAGE2);
        message1 += " " + formatDate(subscription.getExpiry());
        subscriptionDateLabel.setText(message1);
    }

    /**
     * Finds the title TextView on the calling thread, then applies enablement and colour on the UI
     * thread; position i indexes the tab widget's children in the same order the tabs were added.
     */
    private void setTabEnabled(final int i, Boolean b) {
        View tabView = tabHost.getTabWidget().getChildAt(i);
        TextView v = (TextView) tabView.findViewById(android.R.id.title);

        final Boolean enable = b;
        final TextView view = v;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View tabHostView = tabHost.getTabWidget().getChildTabViewAt(i);
                tabHostView.setEnabled(enable);
                if (enable) {
                    view.setTextColor(getResources().getColor(R.color.overviewTitleColor));
                } else {
                    view.setTextColor(getResources().getColor(R.color.tabbing_disable));
                }
            }
        });
    }

    /**
     * Derives a count per tab: TOC entries for contents, 1 for enrichments or quizzes only when
     * downloadStatus is 1, highlight count for bookmarks, and 0 for any unknown id. The overview
     * tab returns early, so its enabled state is never changed here.
     */
    private void updateTabState(int i, String overviewTabId, Boolean isNotMandatory) {
        String OVERVIEW_TAB = "overview";
        String CONTENT_TAB = "contents";
        String ENRICHMENT_TAB = "enrichments";
        String QUIZ_TAB = "quizzes";
        String BOOKMARK_TAB = "bookmarks";

        int size = 0;
        if (overviewTabId.equals(OVERVIEW_TAB)) {
            return;
        } else if (overviewTabId.equals(CONTENT_TAB)) {
            size = book.getTocEntries().size();
        } else if (overviewTabId.equals(ENRICHMENT_TAB)) {
            int downloadStatus = book.getDownloadStatus();
            if (downloadStatus == 1) {
                size = 1;
            }
        } else if (overviewTabId.equals(QUIZ_TAB)) {
            int downloadStatus = book.getDownloadStatus();
            if (downloadStatus == 1) {
                size = 1;
            }
        } else if (overviewTabId.equals(BOOKMARK_TAB)) {
            size = book.getHighlights().size();
        }
        // Example: bookmarks with 3 highlights and isNotMandatory false gives false; with
        // isNotMandatory true it gives true.
        Boolean canEnable = size >= 1 && isNotMandatory;

        // Contents with more than one entry is always enabled, whatever the book status. For
        // example, 5 entries with isNotMandatory false is enabled, while 1 entry with false is
        // disabled.
        if (overviewTabId.equals(CONTENT_TAB)) {
            if (size <= 1) {
                setTabEnabled(i, canEnable);
            } else {
                setTabEnabled(i, true);
            }
        } else {
            setTabEnabled(i, canEnable);
        }
    }

    /**
     * Expects the indicator to contain an android.R.id.title TextView; it is called right after
     * addTab so that index i is the tab just added.
     */
    private void styleTabTitle(int i) {
        View tabView = tabHost.getTabWidget().getChildAt(i);
        TextView txtTabTitle = (TextView) tabView.findViewById(android.R.id.title);
        txtTabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        txtTabTitle.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
        txtTabTitle.setTypeface(null, Typeface.BOLD);
        txtTabTitle.setAllCaps(false);
    }

    /**
     * Besides setting the value, forces the progress area visible with option 3, which shows the
     * determinate bar and the cancel icon.
     */
    private void setDownloadProgress(final Integer percentDownloaded) {
        setProgressState(View.VISIBLE, 3);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressOverview.setProgress(percentDownloaded);
            }
        });
    }

    /**
     * Precedence: book status 3 gives "revokedBook"; otherwise any subscription whose status is
     * "expired" gives "expired"; then update type 1 or 2 gives "outdated". An empty string means
     * none apply, and setupTabs treats that as permission to enable tabs.
     */
    private String getBookStatus() {
        if (book.getBookStatus() == 3) {
            return "revokedBook";
        } else {
            ArrayList<Subscription> subscriptions = book.getSubscriptions();
            for (int i = 0; i < subscriptions.size(); i++) {
                if (subscriptions.get(i).getStatus().equals("expired")) {
                    return "expired";
                }
            }
            int UpdateRequiredOnType = book.getUpdateRequiredOnType();
            if (UpdateRequiredOnType == 1 || UpdateRequiredOnType == 2) {
                return "outdated";
            }
            return "";
        }
    }

    /**
     * Returns "" when AppUtils cannot parse the input; otherwise returns a space followed by the
     * date in "dd MMM yyyy", with English month names when the app language is English and the
     * device locale otherwise.
     */
    private String formatDate(String startDate) {
        String modifiedDate = "";
        Date endDate = AppUtils.getInstance().parseDate(startDate);
        if (endDate != null) {
            Locale displayLocale = AppUtils.getInstance().isEnglish(this) ? Locale.ENGLISH : Locale.getDefault();
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", displayLocale);
            String dateString = formatter.format(endDate);
            modifiedDate += " " + dateString;
        }
        return modifiedDate;
    }

    /**
     * Returns null when the helper has no custom view for this title, and setupTabs then falls
     * back to a plain text indicator.
     */
    private View findTabView(String id) {
        View view = helper.findTabView(id);
        return view;
    }

    /**
     * Handles statuses -1, 0 and 4. setDownloadProgress first shows the progress area, and the
     * following setProgressState with option 0 hides it together with all three indicators. Posted
     * runnables run in order, so the hide wins.
     */
    private void showDefaultButtonState() {
        Boolean isPublished = book.isPublished();

        setDownloadProgress(book.getPageCount());
        setProgressState(View.GONE, 0);
        String status = getBookStatus();

        // isPublished is a Boolean and is checked for null before unboxing; a null value leaves
        // the download icon as it was.
        if (isPublished != null && isPublished) {
            imgStartDownload.setVisibility(View.VISIBLE);
        }

        // Expired or revoked books get a disabled button at 40% opacity and no download icon;
        // outdated books get the Update label, and all others get Download.
        if (status.equals("expired") || status.equals("revokedBook")) {
            btnRead.setEnabled(false);
            btnRead.setAlpha(.4f);
            imgStartDownload.setVisibility(View.GONE);
        } else if (status.equals("outdated")) {
            helper.setButtonStyle(btnRead, this, getString(R.string.COMMON_UPDATE), R.drawable.selected_read_btn);
        } else {
            helper.setButtonStyle(btnRead, this, getString(R.string.OVERVIEW_BTN_DOWNLOAD), R.drawable.selected_read_btn);
        }
        // Recomputes the cover opacity from download and book status, after setProgressState has
        // set it.
        updateCoverAlpha();
    }

    /**
     * Status 3: the progress bar and the cancel icon become visible through setDownloadProgress,
     * and the button shows the downloading style.
     */
    private void showDownloadingState() {
        imgStartDownload.setVisibility(View.GONE);
        helper.setButtonStyle(btnRead, this, getString(R.string.OVERVIEW_BTN_DOWNLOADING), R.drawable.btn_downloading_overview);
        setDownloadProgress(book.getPageCount());
        updateCoverAlpha();
    }

    /**
     * Status 1 hides the progress area. Only when launched from the bookshelf are expired, revoked
     * and outdated handled; update passes false, so a download finishing during the session always
     * shows Read Now.
     */
    private void showReadyState(boolean launchedFromBookshelf) {
        setDownloadProgress(book.getPageCount());
        setProgressState(View.GONE, 1);
        String status = getBookStatus();
        updateCoverAlpha();
        imgStartDownload.setVisibility(View.GONE);
        if (launchedFromBookshelf) {
            if (status.equals("expired") || status.equals("revokedBook")) {
                btnRead.setEnabled(false);
                btnRead.setAlpha(.4f);
                updateCoverAlpha();
            } else if (status.equals("outdated")) {
                imgStartDownload.setVisibility(View.VISIBLE);
                helper.setButtonStyle(btnRead, this, getString(R.string.COMMON_UPDATE), R.drawable.selected_read_btn);
                updateCoverAlpha();
            } else {
                helper.setButtonStyle(btnRead, this, getString(R.string.OVERVIEW_BTN_READ_NOW), R.drawable.selected_read_btn);
            }
        } else {
            helper.setButtonStyle(btnRead, this, getString(R.string.OVERVIEW_BTN_READ_NOW), R.drawable.selected_read_btn);
        }
    }

    /**
     * Status 2: shows only the indeterminate loader, with no determinate bar and no cancel icon,
     * so the user cannot cancel from this state.
     */
    private void showPartialDownloadState() {
        setProgressState(View.VISIBLE, 2);

        imgStartDownload.setVisibility(View.GONE);
        helper.setButtonStyle(btnRead, this, getString(R.string.OVERVIEW_BTN_DOWNLOADING), R.drawable.btn_downloading_overview);
        updateCoverAlpha();
    }

    /**
     * Maps download status to a UI state: -1, 0 and 4 give the default state, 1 ready, 2 partial
     * and 3 downloading; any other value leaves the screen unchanged.
     */
    private void applyDownloadStatus(Integer status, boolean launchedFromBookshelf) {
        if (status == -1 || status == 0 || status == 4) {
            showDefaultButtonState();
        } else if (status == 1) {
            showReadyState(launchedFromBookshelf);
        } else if (status == 2) {
            showPartialDownloadState();
        } else if (status == 3) {
            showDownloadingState();
        }
    }

    /**
     * Reads the saved position from book.getGroups() as JSON. For example,
     * {"positionPercent":"42","spineId":"ch3"} gives href "#pos_42" and idRef "ch3". With no
     * stored position the href is null and idRef is "". If only spineId is missing, the href is
     * kept and idRef stays "".
     */
    private void openReaderAtPosition(String bookKey) {
        String key = null;
        String position = book.getGroups();
        String idRef = "";
        if (position != null && !position.equals("")) {
            try {
                JSONObject jsonObj = new JSONObject(position);
                key = jsonObj.getString("positionPercent");
                key = "#pos_" + key;
                idRef = jsonObj.getString("spineId");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        launchReader(bookKey, key, idRef);
    }

    /**
     * The dialog gets the mediator and the book id and is marked secured; it is used instead of
     * reading when the screen was opened for redeeming.
     */
    private void showRegisterAccessDialog() {
        AccessCodeDialog accessCodeDialog = new AccessCodeDialog(this, R.layout.dialog_register_access, mediator, book.getBookId());
        accessCodeDialog.setSecured(true);
    }

    /**
     * Builds one tab per id in "tabsList", in order. Every tab is passed the same Bundle object,
     * and "bookStatus" is put into it once an overview or contents tab is reached.
     */
    private void setupTabs() {
        Bundle extras = getIntent().getExtras();
        IsLauchedFromBookshelf = extras.getBoolean("isLaunchedFromBookshelf");
        String bookStatus = getBookStatus();
        Boolean isBookStatus = bookStatus.equals("");
        tabNames = extras.getStringArray("tabsList");

        // canLaunchQuiz is false only when the resource flag is off and the screen was opened from
        // the bookshelf; in every other case it stays true.
        Boolean canShowQuizInOverview = getResources().getBoolean(R.bool.canLaunchQuizFromBookShelfOverview);
        Boolean canLaunchQuziFrom = true;
        if (!canShowQuizInOverview) {
            if (IsLauchedFromBookshelf) {
                canLaunchQuziFrom = false;
            }
        } else {
            canLaunchQuziFrom = true;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("canLaunchQuiz", canLaunchQuziFrom);
        bundle.putBoolean("isLaunchedFromBookshelf", IsLauchedFromBookshelf);

        int length = tabNames.length;
        for (int i = 0; i < length; i++) {

            String tabId = tabNames[i];
            resolveTabFragment(tabId);

            if (tabId.equals("overview") || tabId.equals("contents")) {
                bundle.putString("bookStatus", bookStatus);
            }

            // Custom tab views are looked up by the localised title, not by the tab id.
            View tabView = findTabView(tabTitle);
            Boolean viewExist = tabView != null;
            if (viewExist) {
                tabNavigator.addTab(tabHost.newTabSpec(tabNames[i]).setIndicator(tabView), tabFragmentClass, bundle);
            } else {
                tabNavigator.addTab(tabHost.newTabSpec(tabNames[i]).setIndicator(tabTitle), tabFragmentClass, bundle);
            }

            // Styling and state are applied after addTab because both index the tab widget by
            // position i, which exists only once the tab is added.
            styleTabTitle(i);
            updateTabState(i, tabNames[i], isBookStatus);
        }
    }

    /**
     * Relies on FEATURE_ACTION_BAR having been requested in onCreate; the home-as-up button is
     * handled in onOptionsItemSelected, which finishes the activity.
     */
    private void setupActionBar() {
        // get Actionbar
        ActionBar mActionBar = getActionBar();
        mActionBar.setIcon(R.drawable.blank_logo);
        mActionBar.setTitle(getResources().getString(R.string.OVERVIEW_TITLE_BOOK_INFO));
        mActionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.show();
    }

    /**
     * Full opacity only for a downloaded book (status 1) whose status is the empty string; every
     * other case dims the cover to 0.2.
     */
    private void updateCoverAlpha() {
        if (book.getDownloadStatus() == 1) {
            String status = getBookStatus();
            if (status.equals("revokedBook") || status.equals("expired") || status.equals("outdated")) {
                imgCover.setAlpha(0.2f);
            } else {
                imgCover.setAlpha(1f);
            }
        } else {
            imgCover.setAlpha(0.2f);
        }
    }

    /**
     * Both outputs are reset first so that an unknown id cannot inherit the previous tab's class
     * or title.
     */
    private void resolveTabFragment(String tabId) {
        tabFragmentClass = null;
        tabTitle = "";

        String OVERVIEW_TAB = "overview";
        String CONTENT_TAB = "contents";
        String ENRICHMENT_TAB = "enrichments";
        String QUIZ_TAB = "quizzes";
        String BOOKMARK_TAB = "bookmarks";

        if (tabId.equals(OVERVIEW_TAB)) {
            tabFragmentClass = OverviewFragment.class;
            tabTitle = getString(R.string.OVERVIEW);
        } else if (tabId.equals(CONTENT_TAB)) {
            tabFragmentClass = TocFragment.class;
            tabTitle = getString(R.string.COMMON_TAB_CONTENT);
        } else if (tabId.equals(ENRICHMENT_TAB)) {
            tabFragmentClass = EnrichmentFragment.class;
            tabTitle = getString(R.string.COMMON_TAB_ENRICHMENT);
        } else if (tabId.equals(QUIZ_TAB)) {
            tabFragmentClass = QuizOverviewFragment.class;
            tabTitle = getString(R.string.COMMON_TAB_QUIZZES);
        } else if (tabId.equals(BOOKMARK_TAB)) {
            tabFragmentClass = BookmarksFragment.class;
            tabTitle = getString(R.string.OVERVIEW_BOOKMARKS);
        }
    }

    /**
     * Applies the container visibility and indicator option on the UI thread. The cover is reset
     * to full opacity and dimmed to 0.2 whenever the area is shown, so callers that need other
     * opacity call updateCoverAlpha afterwards.
     */
    private void setProgressState(final Integer visibility, final Integer statusOption) {
        int previousVisibility = relProgressBar.getVisibility();
        int previousProgressVisibility = imgCross.getVisibility();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                relProgressBar.setVisibility(visibility);

                updateProgressVisibility(statusOption);
                imgCover.setAlpha(1.0f);
                if (visibility == View.VISIBLE) {
                    imgCover.setAlpha(0.2f);
                }
            }
        });


    }

    /**
     * Option 2 shows only the indeterminate loader, option 3 shows the determinate bar and the
     * cancel icon, and options -1, 0, 1 and 4 hide all three. Any other value leaves them as they
     * are.
     */
    private void updateProgressVisibility(int statusOption) {
        if (statusOption == -1 || statusOption == 0 || statusOption == 1) {
            progressOverview.setVisibility(View.GONE);
            imgCross.setVisibility(View.GONE);
            progressBarLoader.setVisibility(View.GONE);
        } else if (statusOption == 2) {
            progressOverview.setVisibility(View.GONE);
            imgCross.setVisibility(View.GONE);
            progressBarLoader.setVisibility(View.VISIBLE);
        } else if (statusOption == 3) {
            progressOverview.setVisibility(View.VISIBLE);
            imgCross.setVisibility(View.VISIBLE);
            progressBarLoader.setVisibility(View.GONE);
        } else if (statusOption == 4) {
            progressOverview.setVisibility(View.GONE);
            imgCross.setVisibility(View.GONE);
            progressBarLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Packs the target into the same bookmark shape the tabs use, with readerLaunchOrigin 1, and
     * reuses onBookmarkOpened to hand it back to the caller.
     */
    private void launchReader(String bookKey, String key, String idRef) {
        JSONObject bookmarkJSON = new JSONObject();

        try {
            bookmarkJSON.put("key", bookKey);
            bookmarkJSON.put("href", key);
            bookmarkJSON.put("idref", idRef);
            bookmarkJSON.put("readerLaunchOrigin", 1);
            onBookmarkOpened(bookmarkJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the title, the author (prefixed with the COMMON_BY string only when non-empty) and the
     * description. A null or blank description is replaced by the default text.
     */
    private void populateBookInfo() {
        String desc = book.getDescription();
        txtbooktitle.setText(book.getTitle());

        String author = book.getAuthor();
        if (author != null && (!author.equals(""))) {
            author = getResources().getString(R.string.COMMON_BY) + " " + author;
        }
        txtauthor.setText(author);

        if (desc == null || desc.trim().isEmpty()) {
            desc = getString(R.string.OVERVIEW_DESCRIPTION_TEXT);
        }
        txt_description_title.setText(desc.trim());
        // When the default bookshelf features are off, a bold ISBN label and the subscription
        // dates are shown; otherwise both views are hidden.
        if (!getResources().getBoolean(R.bool.isDefaultBookshelfFeaturesAvailable)) {
            String isbnStr = "<b>" + getResources().getString(R.string.OVERVIEW_ISBN) + "</b> " + book.getIsbn();
            txtBookISBN.setText(Html.fromHtml(isbnStr));
            showSubscriptionMessage();
        } else {
            txtBookISBN.setVisibility(View.GONE);
            subscriptionDateLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemSelected(int index, ContentItem item) {
        // Indices 7 and up go to handleBookDownloadAction with the edition id. Lower ones send the item's JSON
        // wrapped as "asset" together with "bookId".
        if (index >= 7) {
            String editionId = book.getBookId();
            mediator.handleBookDownloadAction(index, editionId);
        } else {
            String jsonString = item.toJson();
            try {
                // The item JSON is parsed again so that "asset" nests as an object rather than as
                // an escaped string.
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("asset", jsonObject);
                jsonObj.put("bookId", book.getBookId());
                mediator.handleAssetDownloadAction(index, jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the counts only when the visible tab is the enrichment fragment; otherwise the call
     * has no effect.
     */
    public void refreshEnrichmentTab(int successCount, int totalCount) {
        Fragment currentFragment = tabNavigator.getCurrentFragment();
        if (currentFragment instanceof EnrichmentFragment) {
            EnrichmentFragment enrichmentFragment = ((EnrichmentFragment) currentFragment);
            enrichmentFragment.adjustDownloadCount(successCount, totalCount);
        }
    }

    public String getBookId() {
        return book.getBookId();
    }

    public String getBookTitle() {
        return book.getTitle();
    }

    @Override
    public void onBookmarkOpened(JSONObject bookmark) {
        try {


            // When the screen was not opened from the bookshelf, HDLReports entries are refused
            // while AppGlobals.userRoleCode is "2", and no result is returned.
            if (!this.IsLauchedFromBookshelf) {
                if (bookmark.has("type")) {
                    String func_type = bookmark.getString("type");
                    if (func_type.equals("HDLReports") && AppGlobals.userRoleCode.equals("2")) {
                        AppUtils.showMessage(this, getString(R.string.OVERVIEW_REPORT_VALIDATION_MSG), 0);
                        return;
                    }
                }
            }


            // "idref" is expected to hold a JSON string with a spineId, which replaces it. If it
            // is not JSON, the exception is caught and the bookmark goes on with its idref
            // unchanged.
            String obj = bookmark.getString("idref");
            JSONObject json = new JSONObject(obj);
            String spineId = json.getString("spineId");
            bookmark.put("idref", spineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after any JSON error as well, so the caller always gets result code 1 with the
        // bookmark in "data", except when the report check above returns early.
        Intent intent = new Intent();
        intent.putExtra("data", bookmark.toString());
        setResult(1, intent);
        finish();
    }

    @Override
    public void onBookmarkDeleted(JSONObject bookmark) {
        // Action 103 carries the bookmark JSON to the mediator.
        mediator.handleOverviewAction(103, bookmark.toString());
    }

    public void requestCancelDownload() {
        // Action 101 with the book id; reached through the cancel icon, which is only visible in
        // the downloading state.
        mediator.handleOverviewAction(101, book.getBookId());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the superclass.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception while setting up, such as a missing current book, logs the error and
        // closes the screen.
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_overview);

        try {
            appFacade = OpenPageFacade.getInstance();
            BookshelfController bookshelf = ((BookshelfController) appFacade.O3("LIBRARY_PROXY"));
            book = bookshelf.getCurrentBook();

            if (getIntent().hasExtra("isRedeemScreen")) {
                isRedeemScreen = getIntent().getBooleanExtra("isRedeemScreen", false);
                AppUtils.showMessage(this, getString(R.string.MYGROUP_REDEEM_MESSAGE), 1);
            }
            // Registered before views exist, so update relies on the views bound in the next call.
            book.addObserver(this);

            bindViews();
            // Needs tabHost and pager from bindViews, and must exist before setupTabs adds tabs
            // through it.
            tabNavigator = new FilterTabAdapter(ActivityOverview.this, tabHost, pager);
            populateBookInfo();
            setupTabs();

            setupActionBar();
            // Runs after setupTabs, which sets the launch flag this method reads.
            applyLaunchState();

            ApplicationMediator applicationMediator = (ApplicationMediator) appFacade.N3("ApplicationMediator");
            mediator = applicationMediator.getOverviewMediator();
            mediator.attachActivity(this);
            volleyHelper = ImageCacheLoader.getInstance(getApplicationContext());
            imageLoader = volleyHelper.getImageLoader();
            // A redeem screen lets the mediator load the cover; otherwise loadCoverImage runs,
            // which needs imageLoader set just above.
            if (isRedeemScreen) {
                mediator.loadRedeemCover(book.getBookId(), book.getCover());
            } else {
                loadCoverImage(imgCover);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }


    @Override
    public void onDestroy() {
        // Cleanup errors are swallowed. For example, if onCreate stopped early, mediator may still
        // be null and its detach throws into this catch.
        super.onDestroy();
        try {
            if (book != null) {
                book.deleteObserver(this);
            }
            appFacade.J3("INITIALIZE_BOOKDETAIL");
            appFacade.J3("INITIALIZE_ANNOTATION");
            mediator.detachActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all menu selections are consumed here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the saved state bundle from being empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * A redeem screen opens the access dialog. Otherwise any update type other than -1 takes
     * precedence: it checks the network, posts "cleartoc" to the book, then sends action 100. A
     * downloaded book opens the reader, and statuses 4, -1 and 0 start a download; statuses 2 and
     * 3 do nothing.
     */
    public void onReadClicked() {
        if (isRedeemScreen) {
            showRegisterAccessDialog();
            return;
        }

        int downloadStatus = book.getDownloadStatus();
        int UpdateRequiredOnType = book.getUpdateRequiredOnType();

        if (UpdateRequiredOnType != -1) {
            // A network type below 1 is treated as offline and only shows a message.
            if (NetworkUtil.getNetworkType(this) < 1) {
                AppUtils.showMessage(this, getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), 0);
            } else {
                book.notifyChange("cleartoc", "");
                mediator.handleOverviewAction(100, book.getBookId());
            }
        } else if (downloadStatus == 1) {
            openReaderAtPosition(book.getBookId());
        } else if (downloadStatus == 4 || downloadStatus == -1 || downloadStatus == 0) {
            if (NetworkUtil.getNetworkType(this) < 1) {
                AppUtils.showMessage(this, getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), 0);
            } else {
                mediator.handleOverviewAction(100, book.getBookId());
            }
        }
    }

    /**
     * For a remote cover URL, first tries the "<bookId>" plus pngExtension file in the book's
     * directory. If it decodes, the book's cover is switched to that local path, observers are
     * notified, and the bitmap cache is seeded under its sized key. Otherwise the URL is loaded
     * with the loader_img placeholder and the no_cover fallback.
     */
    public void loadCoverImage(NetworkImageView imageView) {
        String imgPath = book.getCover();
        Log.d("Robin", "CoverImagePath*****" + imgPath);

        if (imgPath.indexOf("http://") != -1 || imgPath.indexOf("https://") != -1) {
            String directory = StoragePaths.getInstance().getBookDirectory(book.getBookId());
            String imgName = book.getBookId() + AppConstants.pngExtension;
            String imageAbsolutePath = directory + "/" + imgName;
            Bitmap myBitmap = BitmapFactory.decodeFile(imageAbsolutePath);
            if (myBitmap != null) {
                book.setCover(imageAbsolutePath);
                book.notifyChange("coverImageDownloaded", null);
                ImageCacheLoader.bitmapCache.put(ImageCacheLoader.buildSizedKey(imageAbsolutePath), myBitmap);
                imgPath = imageAbsolutePath;
            }
        }
        imageLoader.get(imgPath, volleyHelper.createImageListener(imageView, R.drawable.loader_img, R.drawable.no_cover, book.getBookId()));
        imageView.setImageUrl(imgPath, imageLoader);
    }

    @Override
    public void update(Observable observable, Object data) {
        AppEvent event = (AppEvent) data;
        if (event.eventName.equals("downloadStatusChanged")) {
            Integer downloadStatus = (Integer) event.payload;
            // Passes false, so reaching status 1 always shows Read Now without checking expiry or
            // updates.
            applyDownloadStatus(downloadStatus, false);

            // On completion: logs analytics, sends action 104, re-enables the tabs, then on the UI
            // thread hides the banner and, if the resource allows, tells a visible overview
            // fragment to show enrichments.
            if (downloadStatus == 1) {
                AnalyticsTracker.trackEvent((OpenPageApplication) getApplication(), "Bookshelf", "Book Download Success", book.getBookId());
                mediator.handleOverviewAction(104, book.getBookId());
                refreshTabs();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtBookStatus.setVisibility(View.GONE);
                        if (getResources().getBoolean(R.bool.showEnrichmentInOverview)) {
                            Fragment currentFragment = tabNavigator.getCurrentFragment();
                            if (currentFragment instanceof OverviewFragment) {
                                ((OverviewFragment) currentFragment).showEnrichment();
                                ((OverviewFragment) currentFragment).setStatusVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * From the bookshelf the current download status sets the button; otherwise the button is
     * hidden. A redeem screen then relabels the button, overriding the label set above.
     */
    public void applyLaunchState() {
        if (IsLauchedFromBookshelf) {
            int downloadStatus = book.getDownloadStatus();
            applyDownloadStatus(downloadStatus, true);
        } else {
            btnRead.setVisibility(View.GONE);
        }

        if (isRedeemScreen) {
            helper.setButtonStyle(btnRead, this, getString(R.string.BOOKSHELF_REDEEM_ACCESS_TITLE), R.drawable.selected_read_btn);
        }
    }

    @Override
    public void onBookmarksChanged() {

        for (int i = 0; i < tabNames.length; i++) {
            if (tabNames[i].equals("bookmarks")) {
                setTabEnabled(i, false);
                break;
            }
        }
    }
}
