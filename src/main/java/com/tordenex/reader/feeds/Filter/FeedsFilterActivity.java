/*
 * Hosts the filter popup: a tab host over a non-swipeable pager with Chapter/Topic, Annotations
 * and, when allowed, Groups tabs, each backed by a fragment that receives the same arguments
 * bundle holding the model. onCreate sizes the window as a popup and picks a mediator from the
 * facade using the launchFromFeeds extra. It then takes the mediator's model and builds the tabs.
 * Fragments fetch their item lists back through the public getters, which delegate to the
 * mediator. Apply promotes the working selections to their applied fields, closes the popup and
 * asks the mediator to refresh, while Cancel and Back discard the working selections.
 */
package com.tordenex.reader.feeds.Filter;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import app.bookshelf.adapter.FilterTabAdapter;
import app.download2.AppConstants;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.NonSwipeableViewPager;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultCallback;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.overview.ViewHelper;
import com.tordenex.reader.feeds.mediator.FeedsMediator;
import com.tordenex.reader.feeds.mediator.MediatorView;
import com.tordenex.reader.feeds.mediator.ReTagMediator;
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;
import java.util.List;

public class FeedsFilterActivity extends BaseActivity implements ResultCallback {

	private Button cancelButton, applyButton;
	private boolean launchFromFeeds, groupsEnabled;
	private FeedsModel filterData;
	private MediatorView mediator;
	private FilterTabAdapter tabAdapter;
	private NonSwipeableViewPager pager;
	private TabHost tabHost;
	private Class<?> fragmentClass;
	private String tabTitle;
	private ViewHelper tabViewFactory;

	/**
	 * The Groups tab is dropped when groupsEnabled or the canShareAnnotation flag is false, or
	 * when there are no groups. getGroups is reached only when both are true, so with three groups
	 * all three tabs stay. The method reads groupsEnabled, which onCreate sets just before
	 * setupTabs.
	 */
	private String[] getTabNames() {
		List<String> tabNamesArray = new ArrayList<String>();
		tabNamesArray.add("Chapter/Topic");
		tabNamesArray.add("Annotations");
		tabNamesArray.add("Groups");
		if (!groupsEnabled || !getResources().getBoolean(R.bool.canShareAnnotation)) {
			tabNamesArray.remove("Groups");
		} else if (groupsEnabled && getGroups().size() == 0) {
			tabNamesArray.remove("Groups");
		}
		return tabNamesArray.toArray(new String[tabNamesArray.size()]);
	}

	private void initMediator() {
		f.a.a.a.c.b.a_2 facade = OpenPageFacade.getInstance();
		// A false extra selects the retag mediator and a true extra the feeds mediator, each
		// looked up by its name string.
		if (launchFromFeeds == false) {
			mediator = (ReTagMediator) facade
					.N3("ReTagViewMediator");
		} else {
			mediator = (FeedsMediator) facade
					.N3("FeedsViewMediator");
		}
		// The model must be fetched before setupTabs, which places it in every tab's arguments.
		filterData = mediator.getFeedsData();
	}

	private void initViews() {
		pager = (NonSwipeableViewPager) findViewById(R.id.filter_pager);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup() must run before tabs are added to a TabHost obtained through findViewById.
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);

		cancelButton = (Button) findViewById(R.id.btnCancelFilter);
		cancelButton.setOnClickListener(clickListener);

		applyButton = (Button) findViewById(R.id.btnApplyFilter);
		applyButton.setOnClickListener(clickListener);

		tabViewFactory = new ViewHelper(this);
	}

	private View createTabIndicator(String title) {
		// The result may be null, in which case setupTabs falls back to a plain text indicator.
		return tabViewFactory.findTabView(title);
	}

	private void setupTabs() {
		String[] titles = getTabNames();
		int tabCount = titles.length;
		// Every tab shares this single bundle, so all three fragments read the same model key.
		Bundle args = new Bundle();
		args.putSerializable(AppConstants.feedsModelKey, filterData);
		for (int i = 0; i < tabCount; i++) {
			// selectTabFor sets the fragmentClass and tabTitle fields, which the next lines
			// consume.
			selectTabFor(titles[i]);
			View view = createTabIndicator(tabTitle);
			if (view != null) {
				tabAdapter.addTab(tabHost.newTabSpec(titles[i]).setIndicator(view), fragmentClass, args);
			} else {
				tabAdapter.addTab(tabHost.newTabSpec(titles[i]).setIndicator(tabTitle), fragmentClass, args);
			}
			// Runs right after addTab, so index i is the tab just added.
			styleTabTitle(i);
		}
	}

	private void selectTabFor(String name) {
		// An unknown name leaves a null class and an empty title, but getTabNames only produces
		// the three known names.
		fragmentClass = null;
		tabTitle = "";
		if(name.equals("Chapter/Topic")) {
			fragmentClass = TopicFilterFragment.class;
			tabTitle = getString(R.string.COMMON_FILTER_TOPIC_CHAPTER);
		} else if (name.equals("Annotations")) {
			fragmentClass = AnnotationFilterFragment.class;
			tabTitle = getString(R.string.COMMON_ANNOTATION);
		} else if (name.equals("Groups")) {
			fragmentClass = GroupsFilterFragment.class;
			tabTitle = getString(R.string.FEEDS_FILTER_GROUPS);
		}
	}

	private void styleTabTitle(int index) {
		TextView titleView = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		titleView.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setAllCaps(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		applyPopupLayout(this);
		setContentView(R.layout.activity_filters);

		launchFromFeeds = getIntent().getBooleanExtra("launchFromFeeds", false);

		initMediator();
		initViews();

		// Set after initViews and before setupTabs, which is the point where getTabNames reads it.
		groupsEnabled = AppGlobals.userRoleCode.equals("2");

		tabAdapter = new FilterTabAdapter(this, tabHost, pager);
		setupTabs();
	}

	/**
	 * Dims the window behind the popup on every device. On tablets the popup is centred at half
	 * dim, with full height and a fixed width in landscape, or full width and a fixed height in
	 * portrait. Phones keep their current window attributes.
	 */
	public static void applyPopupLayout(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params;
		Resources resources = activity.getResources();
		if (activity.getResources().getBoolean(R.bool.isTablet)) {
			int orientation = activity.getResources().getConfiguration().orientation;
			params = activity.getWindow().getAttributes();
			params.alpha = 1.0f;
			params.dimAmount = 0.5f;

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				params.width = resources.getDimensionPixelSize(R.dimen.filer_popup_width);
			} else {
				params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = resources.getDimensionPixelSize(R.dimen.filer_popup_height);
			}
		} else {
			params = activity.getWindow().getAttributes();
		}
		activity.getWindow().setAttributes(params);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnCancelFilter:
					onBackPressed();
					break;
				case R.id.btnApplyFilter:
					// Each non-null working list moves to its applied field and is then nulled, so
					// the next opening starts from the applied values. Chapters and topics move
					// from selected to pending, and groups move from allTags to selectedTags.
					filterData.setApplied(true);

					ArrayList<String> allChapters = filterData.getSelectedChapters();
					if (allChapters != null) {
						filterData.setPendingChapters(allChapters);
						filterData.setSelectedChapters(null);
					}

					ArrayList<String> allTopics = filterData.getSelectedTopics();
					if (allTopics != null) {
						filterData.setPendingTopics(allTopics);
						filterData.setSelectedTopics(null);
					}

					ArrayList<String> allTags = filterData.getAllTags();
					if (allTags != null) {
						filterData.setSelectedTags(allTags);
						filterData.setAllTags(null);
					}
					// The popup finishes before the feeds refresh, and this case then falls
					// through to default, which only breaks.
					FeedsFilterActivity.this.finish();
					mediator.refreshFeeds();
				default:
					break;
			}
		}
	};

	/**
	 * These getters delegate to whichever mediator is current. The Annotations tab reads
	 * getChapterNames, the Chapter/Topic tab reads getAnnotationTypes and the Groups tab reads
	 * getBookshelfBooks.
	 */
	public ArrayList<String> getChapterNames() {
		return mediator.getFilterTypes();
	}

	public ArrayList<Group> getGroups() {
		return mediator.getBooksForView();
	}

	public ArrayList<Book> getAnnotationTypes() {
		return mediator.getFilteredEntries();
	}

	public ArrayList<Group> getBookshelfBooks() {
		return mediator.getBookList();
	}

	@Override
	public void onResult(f.a.a.a.b.c_2 baseModel) {
		// Only the mediator is replaced here; filterData still refers to the model taken in
		// initMediator.
		mediator = (FeedsMediator) baseModel;
	}

	@Override
	public void onBackPressed() {
		// Discards the working selections so the next opening starts from the applied values; the
		// Cancel button also comes through here.
		filterData.setSelectedChapters(null);
		filterData.setSelectedTopics(null);
		filterData.setAllTags(null);
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup size depends on orientation, so it is recomputed after rotation.
		applyPopupLayout(this);
	}
}
