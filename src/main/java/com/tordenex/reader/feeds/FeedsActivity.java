/*
 * Shows annotation feeds in two tabs, "time" and "contents", whose fragments a FilterTabAdapter
 * keeps in step between the TabHost and a pager. onCreate runs a fixed order: it finds the views,
 * sends the INITIALIZE_FEEDS_VIEW notification, builds the tabs from the presenter's FeedsModel,
 * then restores the tagged-annotation state. setupTabs and restoreTaggedState dereference
 * feedsPresenter, so it must already be set through onResult when initFeedsView returns. Flags on
 * the shared FeedsModel (showOffsets, editable, applied) decide what is shown. Filter badges
 * mirror the model's pending chapters, topics and tags, and each badge's cancel icon clears that
 * filter through the presenter.
 */
package com.tordenex.reader.feeds;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import app.bookshelf.adapter.FilterTabAdapter;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.NonSwipeableViewPager;
import com.taldatra.util.AppUtils;
import com.tordenex.components.BasePopup;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.overview.ViewHelper;
import com.tordenex.reader.annotation.GroupsDialog;
import com.tordenex.reader.annotation.feeds.AudioAnnotation;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.mediator.AnnotationMediator;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.reader.feeds.contents.ContentsFragment;
import com.tordenex.reader.feeds.contents.TimeFeedsFragment;
import com.tordenex.reader.feeds.command.FeedsMediatorCommand;
import com.tordenex.reader.feeds.mediator.FeedsMediator;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsLoadListener;
import com.tordenex.reader.feeds.presenter.FeedsView;
import com.tordenex.reader.feeds.presenter.Refreshable;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.bookshelf.Book;
import f.a.a.a.b.c_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedsActivity extends BaseActivity implements FeedsLoadListener, FeedsView, View.OnClickListener {

	private OpenPageFacade viewController;

	private ActionBar actionBar;
	private TabHost tabHost;
	private NonSwipeableViewPager feedsPager;
	private RelativeLayout expandCollapseContainer;
	private TextView expandAllText;
	private TextView collapseAllText;
	private View highlightAnchor;
	private AnnotationMediator annotationMediator;
	private GroupsDialog annotationPopup;
	private BasePopup popupHelper;
	/**
	 * Copied from feedsModel.isApplied() on each resume; its only use is to decide whether the
	 * badges are redrawn.
	 */
	private boolean hasChanges;
	private FeedsModel feedsModel;
	private CheckBox showTaggedCheckBox;
	private RelativeLayout showTaggedView;
	private TextView btnHowTo;
	private View filterSelector;
	private RelativeLayout filterLayout;
	private FrameLayout feedsLayout;
	private TextView btnFilters;
	private LinearLayout chapterLl;
	private LinearLayout annotationLl;
	private LinearLayout groupLl;
	private TextView chapterLbl;
	private TextView annotationLbl;
	private TextView groupLbl;
	private ImageView chapCancel;
	private ImageView annCancel;
	private ImageView groupCancel;
	private FeedsMediator feedsPresenter;
	/**
	 * Tag of the selected tab; it starts as "time" because that tab is added first, and
	 * setExpandCollapseVisibility reads it.
	 */
	private String currentTab = "time";
	private FilterTabAdapter adapter;
	
	// Class and title of the tab being configured
	private String tabTitle;
	/**
	 * Set by configureTab and read by setupTabs straight after, so together they hold only the tab
	 * being added; an unknown tag leaves a null class and an empty title.
	 */
	private Class<?> tabClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Android needs window features requested before setContentView; calling it afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.activity_feeds);
		initViews();
		// Alpha 0 leaves the foreground drawable clear until a popup dims it.
		setDimAlpha(0);
		// Has to run before setupTabs, which reads the model from feedsPresenter.
		initFeedsView();
		setupTabs();
		restoreTaggedState();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// The adapter is told first so the pager follows the tab before the
				// expand/collapse row is decided.
				adapter.onTabChanged(tabId);
				currentTab = tabId;
				// The time tab has no groups to expand; on the contents tab the row shows only
				// when its fragment has items, and the click listeners are bound again on each
				// switch.
				if (tabId.equals("time")) {
					setExpandCollapseVisibility(View.GONE);
				} else {
					bindExpandCollapse();
					boolean hasExpandableItems = getContentsFragment().hasFeedItems();
					if (hasExpandableItems) {
						setExpandCollapseVisibility(View.VISIBLE);
					} else {
						setExpandCollapseVisibility(View.GONE);
					}
				}
			}
		});

	}

	/**
	 * When showOffsets was left on and feeds are still loading, the box is checked again; since it
	 * starts unchecked, its listener fires and also refreshes. When loading is over, the row is
	 * hidden and the flag cleared. With the flag off, the row is hidden only when loading is over.
	 */
	private void restoreTaggedState() {
		boolean isLoading = feedsPresenter.isFeedsLoading();
		// need to restore the checked state
		if (feedsModel.isShowOffsets()) {
			if(isLoading){
				showTaggedCheckBox.setChecked(true);
			}else{
				showTaggedView.setVisibility(View.GONE);
				feedsModel.setShowOffsets(false);
			}
			feedsPresenter.refreshFeeds();
		}
		else {
			if(!isLoading){
				showTaggedView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears edit mode left on in the shared model, refreshing the view only when it was on.
	 */
	private void resetPendingUpdate() {
		if (feedsModel.isEditable()) {
			feedsModel.setEditable(false);
			feedsPresenter.refreshView();
		}
	}

	/**
	 * An entry that getString rejects is logged and skipped, so the list can be shorter than the
	 * array.
	 */
	private ArrayList<String> toStringList(JSONArray jsonArray) {
		ArrayList<String> list= new ArrayList<String>();
		for(int i=0;i<jsonArray.length();i++){
			try {
				list.add(jsonArray.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * A null result makes setupTabs fall back to a plain text indicator; overviewHelper is created
	 * in initViews, before setupTabs calls this.
	 */
	private View overviewView(String tabTag) {
		return overviewHelper.findTabView(tabTag);
	}

	private ViewHelper overviewHelper;

	/**
	 * If setGroups or toJson throws, the "update" action is still sent, carrying the empty object.
	 */
	private void saveAnnotationChanges(JSONArray groups, AnnotationModel annotation) {
		annotationPopup = null;
		JSONObject annObj= new JSONObject();
		try {
			annotation.setGroups(groups);
			annObj= annotation.toJson();
		} catch (Exception e) {
			e.printStackTrace();
		}
		annotationMediator.handleAction("",annObj, "update");
	}

	@Override
	public void handleItemAction(String action, int actionCode) {
		feedsPresenter.onAnnotationAction(action, actionCode);
		// The presenter always sees the action first; only code 105 then closes the activity.
		if (actionCode == 105) {
			finish();
		}
	}

	private void initFeedsView() {
		viewController = OpenPageFacade.getInstance();

		// initialize Feeds view
		if (!viewController.hasCommand("INITIALIZE_FEEDS_VIEW")) {
			viewController.registerCommand("INITIALIZE_FEEDS_VIEW", new FeedsMediatorCommand());
		}
		viewController.sendNotification("INITIALIZE_FEEDS_VIEW", this);
	}

	private void initSelectorBadges() {

		// On phones the badge container is moved below the Filters button with dimension-based
		// margins; on tablets the layout file's placement stands.
		if (!AppUtils.isTablet(this)) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			int leftMargin = (int) getResources().getDimension(R.dimen.filter_left_margin);
			int topMargin = (int) getResources().getDimension(R.dimen.filter_top_margin);
			layoutParams.setMargins(leftMargin, topMargin, 0, 0);
			layoutParams.addRule(RelativeLayout.BELOW, btnFilters.getId());
			filterSelector.setLayoutParams(layoutParams);
		}

		chapterLl = (LinearLayout) findViewById(R.id.chapter_topic_selector);
		annotationLl = (LinearLayout) findViewById(R.id.annotation_selector);
		groupLl = (LinearLayout) findViewById(R.id.group_selector);

		chapterLbl = (TextView) findViewById(R.id.chapter_count_badge);
		annotationLbl = (TextView) findViewById(R.id.annotation_count_badge);
		groupLbl = (TextView) findViewById(R.id.group_count_badge);

		annCancel = (ImageView) findViewById(R.id.btn_cancel_annotation_badge);
		chapCancel = (ImageView) findViewById(R.id.btn_cancel_chapter_badge);
		groupCancel = (ImageView) findViewById(R.id.btn_cancel_group_badge);

		// The activity itself handles these clicks in onClick.
		chapCancel.setOnClickListener(this);
		annCancel.setOnClickListener(this);
		groupCancel.setOnClickListener(this);
	}

	private void initViews() {
		actionBar = getActionBar();
		feedsPager = (NonSwipeableViewPager) findViewById(R.id.feeds_pager);
		expandCollapseContainer = (RelativeLayout) findViewById(R.id.expand_collapse_container);
		expandAllText = (TextView) findViewById(R.id.txt_expand_all);
		collapseAllText = (TextView) findViewById(R.id.txt_collapse_all);
		// The Tabhost Widget
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// A TabHost found with findViewById needs setup() before any tab is added.
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);

		filterLayout = (RelativeLayout) findViewById(R.id.filter_layout);
		feedsLayout = (FrameLayout) findViewById(R.id.feedsLayout);
		filterSelector =  findViewById(R.id.filter_selector_container);
		btnFilters = (TextView) findViewById(R.id.txt_filters);
		showTaggedCheckBox = (CheckBox) findViewById(R.id.chkbox_tagged_annotations);
		btnHowTo = (TextView) findViewById(R.id.txt_how_to_retag);
		showTaggedView = (RelativeLayout) findViewById(R.id.retag_annotation_view);
		showTaggedView.setVisibility(View.VISIBLE);
		// Unchecked before the listener is attached, so this reset does not trigger a refresh.
		showTaggedCheckBox.setChecked(false);
		showTaggedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setTaggedAnnotations(isChecked);
			}
		});

		overviewHelper= new ViewHelper(this);

		// Runs after btnFilters is found, because the phone layout rule uses its id.
		initSelectorBadges();
		btnFilters.setOnClickListener(actionClickListener);
		btnHowTo.setOnClickListener(actionClickListener);
		setupActionBar();

	}

	/**
	 * Shared by the expand, collapse, Filters and how-to views; expand and collapse act only when
	 * the current fragment is a ContentsFragment, and swap the two colours to mark the active
	 * choice.
	 */
	View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ContentsFragment contentsFragment = null;
			// Assumes each page fragment implements Refreshable, or the cast throws.
			Refreshable fragment = (Refreshable) adapter.getCurrentFragment();
			if (fragment instanceof ContentsFragment)
				contentsFragment = (ContentsFragment) fragment;

			switch (view.getId()) {
			case R.id.txt_expand_all:
				if (contentsFragment != null) {
					expandAllText.setTextColor(getResources().getColor(R.color.settingDialogText));
					collapseAllText.setTextColor(getResources().getColor(R.color.overlay_dot_focus));
					contentsFragment.expandAllGroups();
				}
				break;
			case R.id.txt_collapse_all:
				if (contentsFragment != null) {
					expandAllText.setTextColor(getResources().getColor(R.color.overlay_dot_focus));
					collapseAllText.setTextColor(getResources().getColor(R.color.settingDialogText));
					contentsFragment.collapseAll();
				}
				break;
			case R.id.txt_filters:
				// The filter screen starts, and the time fragment's adapter is refreshed right
				// away, without waiting for it to return.
				openFilters();
				TimeFeedsFragment timeFragment = getTimeFragment();
				if(timeFragment != null)
					timeFragment.refreshAdapter();
				break;
			case R.id.txt_how_to_retag:
				new HowToRetagDialog(FeedsActivity.this);
				break;
			}
		}
	};

	private void openFilters() {
		Intent i = new Intent(this, FeedsFilterActivity.class);
		i.putExtra("launchFromFeeds", true);
		startActivity(i);
	}

	public View getHighlightAnchor() {
		return highlightAnchor;
	}

	@Override
	public void setHighlightAnchor(View view) {
		highlightAnchor = view;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onResult(c_2 model) {
		// Must be called during initFeedsView, before setupTabs reads the presenter.
		feedsPresenter = (FeedsMediator) model;
	}

	@Override
	public void cancelVoiceDownload(String annotationId) {
		AudioAnnotation voiceAnnotation = (AudioAnnotation) annotationMediator.getAnnotation(annotationId);
		JSONObject jvoiceAnnotation = null;
		try {
			jvoiceAnnotation= new JSONObject();
			jvoiceAnnotation.put("id", annotationId);
			jvoiceAnnotation.put("bookId", AppGlobals.openBookId);
			jvoiceAnnotation.put("url",voiceAnnotation.getDownloadUrl());
			jvoiceAnnotation.put("fileId", "");
			jvoiceAnnotation.put("type", "voice");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		annotationMediator.cancelRecordingDownload(jvoiceAnnotation.toString());
	}

	@Override
	public void startVoiceDownload(String annotationId) {
		AudioAnnotation voiceAnnotation = (AudioAnnotation) annotationMediator.getAnnotation(annotationId);
		JSONObject jvoiceAnnotation = null;
		try {
			jvoiceAnnotation= new JSONObject();
			jvoiceAnnotation.put("id", annotationId);
			jvoiceAnnotation.put("label", voiceAnnotation.getLabel());
			jvoiceAnnotation.put("url",voiceAnnotation.getDownloadUrl());
			jvoiceAnnotation.put("fileId", "");
			jvoiceAnnotation.put("type", "voice");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		annotationMediator.startRecordingDownload(jvoiceAnnotation.toString());
	}

	@Override
	public ArrayList<Group> getBookList() {
		return feedsPresenter.getBookList();
	}

	@Override
	public Group getCurrentBook() {
		return feedsPresenter.getCurrentBook();
	}

	@Override
	public void launchLinkAnnotation(AnnotationModel annotation) { 
		feedsPresenter.launchLinkAnnotation(annotation);
	}

	@Override
	public void setAnnotationController(c_2 model) {
		annotationMediator = (AnnotationMediator) model;
	}

	@Override
	public ArrayList<Book> getItems() {
		return feedsPresenter.getFilteredEntries();
	}

	@Override
	public FeedsModel getFeedsModel() {
		return feedsPresenter.getFeedsData();
	}

	public void refreshCurrentFragment(){
		// Posted to the UI thread so it can be called from any thread; with no current fragment
		// nothing happens.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Refreshable fragment = (Refreshable) adapter.getCurrentFragment();
				if(fragment != null)
					fragment.refresh();
			}
		});
	}

	/**
	 * Stores the choice in the shared model, then the presenter reloads the feeds to match it.
	 */
	protected void setTaggedAnnotations(boolean isChecked) {
		feedsModel.setShowOffsets(isChecked);
		feedsPresenter.refreshFeeds();
	}

	@Override
	protected void onDestroy() {
		// The model comes from the presenter, so edit and show-all are reset and all observers
		// removed before this activity goes away.
		feedsModel.setEditable(false);
		feedsModel.setShowAll(false);
		feedsPresenter.attachActivity(null);
		feedsModel.deleteObservers();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For example, after FeedsFilterActivity applies filters and this screen resumes, the
		// badges are redrawn; otherwise they keep their last state.
		hasChanges = feedsModel.isApplied();
		if (hasChanges) {
			updateBadges();
		}
	}

	private void setupTabs() {
		feedsModel = feedsPresenter.getFeedsData();

		resetPendingUpdate();

		adapter = new FilterTabAdapter(this, tabHost, feedsPager);
		// Order sets the adapter indexes: 0 is time and 1 is contents, as getTimeFragment and
		// getContentsFragment expect; both tabs share one empty Bundle.
		String tags[] = new String[]{"time","contents"};

		Bundle settingsBundle= new Bundle();
		for(int i=0;i<tags.length;i++){

			configureTab(tags[i]);
			View customView = overviewView(tabTitle);
			if(customView != null){
				adapter.addTab(tabHost.newTabSpec(tags[i]).setIndicator(customView), tabClass, settingsBundle);
			}else{
				adapter.addTab(tabHost.newTabSpec(tags[i]).setIndicator(tabTitle), tabClass, settingsBundle);
			}
			// The tab's widget child at index i exists only after addTab, so styling follows it.
			styleTabTitle(i);
		}
	}

	private void configureTab(String tag) {
		// Resets the class and title
		tabClass= null;
		tabTitle= "";
		if (tag.equals("time")) {
			tabClass= TimeFeedsFragment.class;
			tabTitle= getString(R.string.FEEDS_TAB_TIME);
		}
		else if (tag.equals("contents")) {
			tabClass= ContentsFragment.class;
			tabTitle= getString(R.string.COMMON_TAB_CONTENT);
		}
	}

	private void setDimAlpha(int dimValue) {
		// The value is a Drawable alpha from 0 (clear) to 255; the popup uses 150.
		feedsLayout.getForeground().setAlpha(dimValue);
	}

	private void bindExpandCollapse() {
		// Bind listeners to Expand and Collapse
		if (expandAllText != null) {
			expandAllText.setOnClickListener(actionClickListener);
		}

		if (collapseAllText != null) {
			collapseAllText.setOnClickListener(actionClickListener);
		}

	}

	/**
	 * Each badge shows its count followed by a label, for example 3 pending chapters gives "3 "
	 * plus the chapter label; a count of zero hides that badge.
	 */
	private void updateBadges() {
		int chapterCount = feedsModel.getPendingChapters().size();
		int annotationCount = feedsModel.getPendingTopics().size();
		int tagsCount = feedsModel.getSelectedTags().size();

		if (chapterCount > 0) {
			chapterLl.setVisibility(View.VISIBLE);
			String objectLabel = getString(R.string.FEEDS_CHAPTER_BADGE);
			chapterLbl.setText(chapterCount + " " + objectLabel);
		} else {
			chapterLl.setVisibility(View.GONE);
		}

		if (annotationCount > 0) {
			annotationLl.setVisibility(View.VISIBLE);
			String objectLabel = getString(R.string.FEEDS_ANNOTAION_BADGE);
			annotationLbl.setText(annotationCount + " " + objectLabel);
		} else {
			annotationLl.setVisibility(View.GONE);
		}

		if (tagsCount > 0) {
			groupLl.setVisibility(View.VISIBLE);
			String objectLabel = getString(R.string.COMMON_GROUP);
			groupLbl.setText(tagsCount + " " + objectLabel);
		} else {
			groupLl.setVisibility(View.GONE);
		}

	}

	private void styleTabTitle(int i) {
		 TabWidget widget = this.tabHost.getTabWidget();
		 View tabView = widget.getChildAt(i);
		 // Looks for the title view the default text indicator supplies.
		 TextView tv = (TextView) tabView.findViewById(android.R.id.title);
		 tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		 tv.setTextColor(getResources().getColor(R.color.bookshelfTabColor));
		 tv.setTypeface(null,Typeface.BOLD);
		 tv.setAllCaps(false);
	}

	private void setupActionBar() {
		actionBar.setIcon(R.drawable.blank_logo);
		actionBar.setTitle(R.string.COMMON_FEEDS);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
		int resId = android.R.id.home;
		ImageView view = (ImageView) findViewById(resId);
		// Negative horizontal padding pulls the home icon outward on both sides.
		view.setPadding(-10, 0, -10, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		// Returns true for every item, so all menu selections are treated as handled.
		return true;
	}

	public void setExpandCollapseVisibility(int visible) {
		// On the time tab the row is hidden whatever value is passed.
		if (!currentTab.equals("time"))
			expandCollapseContainer.setVisibility(visible);
		else
			expandCollapseContainer.setVisibility(View.GONE);
	}

	@Override
	public TimeFeedsFragment getTimeFragment() {
		return (TimeFeedsFragment) adapter.getFragment(0);
	}

	@Override
	public ContentsFragment getContentsFragment() {
		return (ContentsFragment) adapter.getFragment(1);

	}

	@Override
	public void showAnnotationPopup(final AnnotationModel annotation, View v) {
		// The dialog starts from the annotation's current groups and the presenter's book list;
		// saving routes to saveAnnotationChanges with the same annotation.
		annotationPopup = new GroupsDialog(this,v,toStringList(annotation.getGroups()),getBookList()){

			@Override
			public void saveGroupChanges(JSONArray groups) {
				saveAnnotationChanges(groups,annotation);
			}
		};
		popupHelper= annotationPopup.getComponentHelper();
		annotationPopup.showDialog(null);
		// The screen is dimmed while the popup is up, and the dismiss listener clears it.
		setDimAlpha(150);
		registerPopupDismiss();
	}

	private void registerPopupDismiss() {
		popupHelper.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss() {
				// Dismissal also drops the dim back to 0.
				popupHelper.dismiss();
				setDimAlpha(0);
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Each cancel icon hides its own badge at once and clears only the matching filter in the
		// presenter.
		switch (view.getId()) {
		case R.id.btn_cancel_chapter_badge:
			chapterLl.setVisibility(View.GONE);
			feedsPresenter.clearChapterFilter();
			break;
		case R.id.btn_cancel_annotation_badge:
			annotationLl.setVisibility(View.GONE);
			feedsPresenter.clearTypeFilter();
			break;
		case R.id.btn_cancel_group_badge:
			groupLl.setVisibility(View.GONE);
			feedsPresenter.clearGroupFilter();
			break;
		}
		
	}

}
