/*
 * Shows a dimmed popup with two tabs, chapter/topic and enrichments, where the user edits the
 * current book's overview filter. onCreate sizes the window and takes the current book and its
 * FilterState from the facade. It then builds the views and the tabs, and each tab fragment gets
 * the same FilterState in its arguments. Apply moves whatever is in the state's selected lists
 * into its pending lists, marks the state applied, closes the popup and notifies the book model.
 * Cancel or Back discards the selected lists. A configuration change runs the window sizing again.
 */
package com.tordenex.overview;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import app.bookshelf.adapter.FilterTabAdapter;
import app.download2.AppConstants;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.NonSwipeableViewPager;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultCallback;
import com.tordenex.main.application.ApplicationMediator;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.feeds.Filter.AnnotationFilterFragment;
import com.tordenex.reader.feeds.Filter.TopicFilterFragment;

import f.a.a.a.b.c_2;
import f.a.a.a.c.b.a_2;

import java.util.ArrayList;
import java.util.List;

public class EnrichmentsFilterActivity extends BaseActivity implements
        ResultCallback {

    private TabHost tabHost;
    private FilterTabAdapter tabPagerHelper;
    private NonSwipeableViewPager filterPager;
    private ViewHelper viewHelper;

    private Button cancelButton, applyButton;
    /**
     * Overview filter of the current book, shared with both tab fragments; its selected lists hold
     * picks that are not yet committed until Apply, Cancel or Back.
     */
    private FilterState filterState;
    /**
     * Scratch outputs of selectTabClass, which setupTabs reads right after each call.
     */
    private Class<?> tabClass;
    private String tabTitle;
    private FilterView filterView;
    private Book bookshelfModel;

    /**
     * Delegates to ViewHelper; a null result makes setupTabs fall back to a plain text indicator.
     */
    private View createIndicatorView(String title) {
        return viewHelper.findTabView(title);
    }

    /**
     * The returned strings are keys matched in selectTabClass, not displayed text; the shown
     * labels come from string resources. Their order sets the tab order: topic first, enrichments
     * second.
     */
    private String [] getTabTitles() {
        List<String> titles = new ArrayList<String>();
        titles.add("Chapter/Topic");
        titles.add("Enrichments");
        return titles.toArray(new String[titles.size()]);
    }

    /**
     * Must run before setupTabs, which puts filterState into the tab arguments, and before any
     * button click, which reads filterState and bookshelfModel. The facade results are cast to the
     * mediator and controller types, and filterState is the current book's overview.
     */
    private void initMediators() {
        a_2 openPageFacade = OpenPageFacade.getInstance();
        ApplicationMediator mediator = (ApplicationMediator) openPageFacade.N3("ApplicationMediator");
        filterView = mediator.getOverviewMediator();
        bookshelfModel = ((BookshelfController) openPageFacade.O3("LIBRARY_PROXY")).getCurrentBook();
        filterState = bookshelfModel.getOverview();
    }

    private void initViews() {
        filterPager = (NonSwipeableViewPager)findViewById(R.id.filter_pager);
        tabHost = (TabHost)findViewById(R.id.tabhost);
        // A TabHost that is not hosted by a TabActivity needs setup() before any tab is added.
        tabHost.setup();
        tabHost.getTabWidget().setStripEnabled(false);
        cancelButton = (Button)findViewById(R.id.btnCancelFilter);
        cancelButton.setOnClickListener(clickListener);
        applyButton = (Button)findViewById(R.id.btnApplyFilter);
        applyButton.setOnClickListener(clickListener);
        viewHelper = new ViewHelper(this);
    }

    /**
     * Builds one tab per title. Each tab gets its fragment class and label from selectTabClass, a
     * custom indicator view or a text label, and the same Bundle, so both fragments receive
     * filterState under AppConstants.feedsModelKey.
     */
    private void setupTabs() {
        String[] tabTitles = getTabTitles();
        int i, tabCount = tabTitles.length;
        Bundle tabArgs = new Bundle();
        tabArgs.putSerializable(AppConstants.feedsModelKey, filterState);

        for (i = 0; i < tabCount; i++) {
            selectTabClass(tabTitles[i]);
            View indicatorView = createIndicatorView(tabTitle);
            if(indicatorView!=null){
                tabPagerHelper.addTab(tabHost.newTabSpec(tabTitles[i]).setIndicator(indicatorView),
                        tabClass, tabArgs);
            }else {
                tabPagerHelper.addTab(tabHost.newTabSpec(tabTitles[i]).setIndicator(tabTitle),
                        tabClass, tabArgs);
            }
            // Styling right after addTab works because the new tab's indicator is by then child i
            // of the TabWidget.
            styleTabTitle(i);
        }
    }

    /**
     * An unknown title leaves tabClass null and tabTitle empty, so a new tab title has to be
     * handled both here and in getTabTitles.
     */
    private void selectTabClass(String title) {
        tabClass = null;
        tabTitle="";
        if (title.equals("Chapter/Topic")) {
            tabClass = TopicFilterFragment.class;
            tabTitle = getString(R.string.COMMON_FILTER_TOPIC_CHAPTER);
        } else if (title.equals("Enrichments")) {
            tabClass = AnnotationFilterFragment.class;
            tabTitle = getString(R.string.COMMON_TAB_ENRICHMENT);
        }
    }

    /**
     * Finds the label by android.R.id.title, which the default text indicator provides, and sets
     * it to 14sp, bold, not all-caps, in the bookshelf tab colour.
     */
    private void styleTabTitle(int tabPos) {
        TabWidget tabWidget = tabHost.getTabWidget();
        View tab = tabWidget.getChildAt(tabPos);
        TextView tv = (TextView) tab.findViewById(android.R.id.title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
        tv.setTypeface(null, Typeface.BOLD);
        tv.setAllCaps(false);
    }

    /**
     * Always dims what lies behind the window. On tablets it also centres and resizes the window;
     * on phones the attributes are read and written back unchanged, so the window keeps its layout
     * size.
     */
    public static void setupPopupWindow(Activity activity) {
        WindowManager.LayoutParams params;
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Resources res = activity.getResources();

        boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            int orientation = activity.getResources().getConfiguration().orientation;
            params = activity.getWindow().getAttributes();
            aarHubTablet(res, orientation, params);
        } else {
            params = activity.getWindow().getAttributes();
        }
        activity.getWindow().setAttributes(params);

    }

    /**
     * Landscape gives full height with the width from filer_popup_width; portrait gives full width
     * with the height from filer_popup_height. Both keep the window opaque and dim the background
     * by half.
     */
    private static void aarHubTablet(Resources res, int orientation,
                                     WindowManager.LayoutParams params) {
        params.alpha = 1f;
        params.dimAmount = 0.5f;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.gravity = Gravity.CENTER;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            int width = res.getDimensionPixelSize(R.dimen.filer_popup_width);
            params.width = width;

        } else {
            params.gravity = Gravity.CENTER;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = res.getDimensionPixelSize(R.dimen.filer_popup_height);
            params.height = height;
        }
    }

    /**
     * Reads through bookshelfModel.getOverview() on every call and returns that overview's
     * enrichment selection list itself.
     */
    public ArrayList<String> getChapterFilters() {
        return bookshelfModel.getOverview().getEnrichmentSelection();
    }

    public ArrayList<com.tordenex.main.bookshelf.Book> getFilterItems() {
        return bookshelfModel.getTocEntries();
    }

    /**
     * Clearing both selected lists drops any picks not yet applied and leaves the pending lists as
     * they were last applied; the Cancel button also routes here.
     */
    @Override
    public void onBackPressed() {
        filterState.setSelectedChapters(null);
        filterState.setSelectedTopics(null);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes the popup again, because its dimensions depend on the current orientation.
        setupPopupWindow(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupPopupWindow(this);
        setContentView(R.layout.activity_filters);
        // Order matters: the mediators supply filterState for the tabs, initViews creates tabHost
        // and filterPager for the adapter, and setupTabs needs that adapter.
        initMediators();
        initViews();
        tabPagerHelper = new FilterTabAdapter(this, tabHost, filterPager);
        setupTabs();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnCancelFilter:
                    onBackPressed();
                    break;
                case R.id.btnApplyFilter:
                    // Apply commits the selection. Each non-null selected list becomes the pending
                    // list and is then cleared, while a null selection leaves the earlier pending
                    // list in place. Example: selected chapters [a, b] with null topics give
                    // pending chapters [a, b] and leave the pending topics unchanged.
                    filterState.setApplied(true);
                    ArrayList<String> selChapters = filterState.getSelectedChapters();
                    if (selChapters != null) {
                        filterState.setPendingChapters(selChapters);
                        filterState.setSelectedChapters(null);
                    }
                    ArrayList<String> selTopics = filterState.getSelectedTopics();
                    if (selTopics != null) {
                        filterState.setPendingTopics(selTopics);
                        filterState.setSelectedTopics(null);
                    }
                    finish();
                    // finish() only schedules the teardown, so the book model is still notified of
                    // the applied filter afterwards.
                    bookshelfModel.notifyChange("enrichmentFilterApplied", "");
                    break;
            }
        }
    };

    @Override
    public void onResult(c_2 result) {

    }
}
