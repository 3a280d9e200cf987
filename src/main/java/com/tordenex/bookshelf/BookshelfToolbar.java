/*
 * Sets up and updates a BookshelfActivity's action bar, side drawer, search item and tab badges.
 * openBookshelf must run first: it stores args and profileName, inflates the layout, binds views,
 * builds the drawer adapter, configures the action bar and then creates drawerToggle, which the
 * search listener and the sync, config and menu-selection calls use. setupMenu comes later, once
 * there is an options menu. Until then menu, viewMenuItem, searchMenuItem and searchView are null,
 * and the methods guarded on them do nothing. The hosting activity must be a BookshelfActivity
 * that also implements AdapterView.OnItemClickListener, because several calls cast it.
 */
package com.tordenex.bookshelf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.bookshelf.adapter.ItemList;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;

import app.download2.AppConstants;

public class BookshelfToolbar {

	private DrawerLayout drawerLayout;
	private ListView drawerList;

	/**
	 * Built in setupNavigationList from the "navigationList" entry of args; updateDrawerForOp1
	 * switches its eReader mode.
	 */
	public ItemList navigationAdapter;
	private final Activity activity;

	private Bundle args;
	private String profileId = "";
	private String profileName = "";
	/**
	 * Starts empty and changes only through setCurrentView; updateViewIcon compares it with
	 * AppConstants.viewGrid.
	 */
	private String currentView = "";

	MenuItem viewMenuItem = null;

	Menu menu = null;
	private ActionBar actionBar;
	private LinearLayout navList;
	private RelativeLayout drawerContainer;
	private SearchView searchView = null;
	private MenuItem searchMenuItem = null;
	private String role;
	/**
	 * Static, so every instance shares the toggle made by the most recent setupDrawer call; it is
	 * null until the first such call.
	 */
	static androidx.legacy.app.ActionBarDrawerToggle drawerToggle;

	public BookshelfToolbar(Activity activity) {
		this.activity = activity;

	}

	/**
	 * Shows the icon for the mode a tap would switch to: grid gives the list icon, and any other
	 * value, including the initial empty string, gives the thumbnail icon.
	 */
	private void updateViewIcon() {
		if (this.viewMenuItem != null) {
			if (currentView.equals(AppConstants.viewGrid)) {
				this.viewMenuItem.setIcon(R.drawable.ic_list_view);
			} else {
				this.viewMenuItem.setIcon(R.drawable.ic_thumb_view);
			}
		}

	}

	private void setMenuItemsVisible(boolean visible) {

		if (this.menu != null) {

			for (int i = 0; i < this.menu.size(); i++) {
				MenuItem item = this.menu.getItem(i);
				item.setVisible(visible);
			}
		}

	}

	/**
	 * Tests against viewList, not viewGrid: list gives the thumbnail icon and every other value
	 * gives the list icon.
	 */
	public void setViewIcon(MenuItem item, String currentView) {

		if (currentView.equals(AppConstants.viewList)) {
			item.setIcon(R.drawable.ic_thumb_view);
		} else {
			item.setIcon(R.drawable.ic_list_view);
		}

	}

	// hides the other action bar items while search is expanded
	private void setupSearchExpandListener(MenuItem searchMenuitem,
			final Menu menu) {

		// Expand strips the bar down to the search field and collapse restores it; both return
		// true so the action view actually opens or closes.
		searchMenuitem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				searchView.clearFocus();
				drawerToggle.setDrawerIndicatorEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayShowCustomEnabled(false);
				// The mask limits the change to SHOW_HOME and USE_LOGO, so SHOW_HOME is set,
				// USE_LOGO is cleared and other flags are left alone.
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME,
						ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
				// Reads the searchMenuItem field, which setupMenu assigns before installing this
				// listener, so the search item itself is skipped.
				setOtherItemsVisible(menu, searchMenuItem, false);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				((BookshelfActivity) activity).clearSearch();

				// Re-enables everything expand turned off, after the activity has cleared the
				// search.
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayShowCustomEnabled(true);
				drawerToggle.setDrawerIndicatorEnabled(true);
				setOtherItemsVisible(menu, searchMenuItem, true);
				return true;
			}

		});

	}

	private void setupDrawer() {

		// setup drawer
		drawerToggle = new androidx.legacy.app.ActionBarDrawerToggle(this.activity,
				this.drawerLayout, R.drawable.ic_drawer_menu_icon,
				R.string.BOOKSHELF_SIDE_DRAWER_ACTIONBAR_TXT,
				R.string.BOOKSHELF_MY_LIBRARY) {

			@Override
			public void onDrawerStateChanged(int state) {
				// Runs on every drawer state change, before the base handling, so the adapter's
				// eReader mode follows the tab selected at that moment.
				updateDrawerForOp1();
				super.onDrawerStateChanged(state);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				actionBar.setTitle(activity
						.getString(R.string.BOOKSHELF_MY_LIBRARY));
				// Every menu item is hidden while the drawer is open; onDrawerClosed refreshes the
				// view icon and then shows them all again.
				setMenuItemsVisible(false);
				super.onDrawerOpened(drawerView);
			}

			public void onDrawerClosed(View drawerView) {

				actionBar.setTitle(activity
						.getString(R.string.BOOKSHELF_MY_LIBRARY));
				updateViewIcon();
				setMenuItemsVisible(true);
				super.onDrawerClosed(drawerView);
			}

		};

		// Locked closed: swiping cannot open the drawer. It is driven only through the toggle and
		// closeDrawer().
		this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// Registering the toggle as the listener is what routes drawer events to the overrides
		// above.
		this.drawerLayout.setDrawerListener(drawerToggle);
		// Turns home-as-up back on, because the display-options call in setupActionBar replaced
		// every flag after its own setDisplayHomeAsUpEnabled.
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		this.actionBar.setDisplayShowTitleEnabled(true);

	}

	/**
	 * Acts only when the op1Support resource is true. The mode is reset to false and notified,
	 * then set to true and notified again when the tab is "eReader 1.0"; any other tab ends at
	 * false after a single notify.
	 */
	private void updateDrawerForOp1() {

		if (((BookshelfActivity) activity).getResources().getBoolean(
				R.bool.op1Support)) {

			String selectedTab=((BookshelfActivity) activity).getSelectedTab();
			this.navigationAdapter.setEReaderMode(false);
			this.navigationAdapter.notifyDataSetChanged();
			
			if (selectedTab.equals("eReader 1.0")){
				this.navigationAdapter.setEReaderMode(true);
				this.navigationAdapter.notifyDataSetChanged();
			} 

		}

	}

	/**
	 * Needs setContentView to have run. Fills txt_profile from the profileName field, which
	 * openBookshelf sets beforehand, hides img_profile and shows img_profile_for_jbl with the
	 * logo.
	 */
	private void bindDrawerViews() {
		this.drawerLayout = (DrawerLayout) this.activity
				.findViewById(R.id.drawer_layout);

		this.drawerList = (ListView) this.activity.findViewById(R.id.left_drawer);
		this.navList = (LinearLayout) this.activity.findViewById(R.id.navList);
		this.drawerContainer = (RelativeLayout) this.activity
				.findViewById(R.id.rl_drawer);

		TextView profileName = (TextView) this.activity.findViewById(R.id.txt_profile);
		ImageView profileImage = (ImageView) this.activity
				.findViewById(R.id.img_profile);
		profileImage.setVisibility(View.GONE);
		ImageView profilePic = (ImageView) this.activity
				.findViewById(R.id.img_profile_for_jbl);
		profilePic.setVisibility(View.VISIBLE);

		profileName.setText(this.profileName);

		profilePic.setImageResource(R.drawable.ic_logo_login_sidedrawer);

		int textColor = this.activity.getResources().getColor(R.color.base_color);
		int profile_name_color = this.activity.getResources().getColor(
				R.color.action_bar_title_page);

		
	}

	private void setupNavigationList() {
		// args must hold a serializable list under "navigationList", which is used as a raw
		// ArrayList.
		ArrayList navigation = (ArrayList) args
				.getSerializable("navigationList");
		Activity act = this.activity;
		this.navigationAdapter = new ItemList(act, navigation);
		this.drawerList.setAdapter(this.navigationAdapter);
		this.drawerList.setOnItemClickListener((AdapterView.OnItemClickListener) this.activity);

		// setOnClickListener makes a view clickable even with a null listener, so taps on the
		// drawer container are consumed there instead of reaching views beneath it.
		this.drawerContainer.setOnClickListener(null);

	}

	private void setupLayout() {

		// The layout is set first because every findViewById in binding searches it. Binding comes
		// before the list setup, which uses drawerList and drawerContainer.
		this.activity.setContentView(R.layout.activity_drawer_layout_bookshelf);
		bindDrawerViews();
		setupNavigationList();

	}

	private void setupActionBar() {
		this.actionBar = this.activity.getActionBar();
		this.actionBar.setIcon(R.drawable.blank_logo);
		this.actionBar.setTitle(this.activity
				.getString(R.string.BOOKSHELF_MY_LIBRARY));
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		this.actionBar.setHomeButtonEnabled(true);
		int displayOptions = ActionBar.DISPLAY_SHOW_TITLE;
		displayOptions |= ActionBar.DISPLAY_SHOW_HOME;
		displayOptions |= ActionBar.DISPLAY_SHOW_CUSTOM;
		// The single-argument form replaces all display flags, leaving only title, home and custom
		// view on.
		this.actionBar.setDisplayOptions(displayOptions);
		this.actionBar.show();
		fixHomeIconPadding();

	}

	private void fixHomeIconPadding() {
		// negative right padding on the home icon
		ImageView icon = (ImageView) this.activity.findViewById(android.R.id.home);
		// Left, top and bottom become 0 and right becomes -10 pixels, replacing any padding the
		// icon had.
		icon.setPadding(0, 0, -10, 0);
	}

	/**
	 * Sets the visibility of every menu item except the given one.
	 * 
	 * @param actionMenu
	 * @param hideMenu
	 * @param isVisible
	 */

	private void setOtherItemsVisible(Menu actionMenu, MenuItem hideMenu,
			boolean isVisible) {

		for (int i = 0; i < actionMenu.size(); i++) {
			MenuItem item = actionMenu.getItem(i);
			// Compares by reference, so only that exact MenuItem object is skipped.
			if (item != hideMenu) {
				item.setVisible(isVisible);
			}
		}

	}

	public void onSearchTextChanged(String text) {

	}

	public void onSearchSubmitted() {

	}

	public int getDefaultTabIndex() {

		// The first tab is the default.
		return 0;
	}

	/**
	 * Inflated without a parent, so the TabHost supplies the layout params. A count of 0 or less
	 * gets the zero colour and a positive count gets red, while indicator alone decides
	 * visibility; for example, count 3 with indicator false builds a red "3" badge that stays
	 * hidden.
	 */
	public View createTabView(String tabText, int count, boolean indicator) {
		// access internal tabs_badges.xml layout for BookShelf tabs

		View view = LayoutInflater.from(this.activity).inflate(
				R.layout.tabs_badges, null);

		TextView tabs = (TextView) view.findViewById(R.id.tabsText);
		tabs.setText(tabText);
		TextView badge = (TextView) view.findViewById(R.id.badgesText);
		badge.setText("" + count);

		if (count <= 0) {
			badge.setBackgroundColor(this.activity.getResources().getColor(
					R.color.resultCountZeroTextColor));
		} else {
			badge.setBackgroundColor(this.activity.getResources().getColor(
					R.color.red));
		}
		if (indicator) {
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
		return view;
	}

	public void openBookshelf(String profileLabel, Bundle args) {

		this.args = args;
		this.profileName = profileLabel;
		this.setupLayout();
		this.setupActionBar();
		this.setupDrawer();
		this.drawerLayout.closeDrawer(this.navList);

	}

	public void openBookshelfWithProfile(String profileLabel, String profileId,
			Bundle args) {

		this.profileId = profileId;
		this.openBookshelf(profileLabel, args);

	}

	public void launchBookshelfTab(String action, int tabIndex, Bundle arg2,
			int orderNumber, boolean showIndicator) {

		((BookshelfActivity) this.activity).addTab(action, tabIndex, arg2,
				orderNumber, showIndicator);

	}

	public void updateTabBadge(int tabIndex, int count, boolean showIndicator) {

		TabHost tabHost = ((BookshelfActivity) this.activity).getTabHost();
		Resources resources = this.activity.getResources();

		TextView badge = (TextView) tabHost.getTabWidget()
				.getChildAt(tabIndex).findViewById(R.id.badgesText);
		badge.setText("" + count);

		// Unlike createTabView, the colour is recomputed only when the badge is shown, so a hidden
		// badge keeps its old colour while its text still changes to the new count.
		if (showIndicator) {
			if (count <= 0) {
				badge.setBackgroundColor(resources
						.getColor(R.color.resultCountZeroTextColor));
			} else {
				badge.setBackgroundColor(resources.getColor(R.color.red));
			}

			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}

	}

	public void updateTabIndicator(int selectedTabIndex) {

		TabHost tabHost = ((BookshelfActivity) this.activity).getTabHost();

		// Only the strip at selectedTabIndex is shown. INVISIBLE keeps the space of the others so
		// tabs do not shift, and an index outside 0..count-1 leaves every strip invisible.
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			View tabItem = tabHost.getTabWidget().getChildAt(i);

			ImageView image = (ImageView) tabItem
					.findViewById(R.id.imageViewTabStrip);
			if (i == selectedTabIndex) {

				image.setVisibility(View.VISIBLE);
			} else {
				image
						.setVisibility(View.INVISIBLE);
			}

		}

	}

	public void updateTabTitle(int tabIndex, boolean showIndicator,
			String newTitle) {

		TabHost tabHost = ((BookshelfActivity) this.activity).getTabHost();

		// Only the badge's visibility changes here; its text and colour stay as they were.
		TextView badge = (TextView) tabHost.getTabWidget()
				.getChildAt(tabIndex).findViewById(R.id.badgesText);

		TextView title = (TextView) tabHost.getTabWidget()
				.getChildAt(tabIndex).findViewById(R.id.tabsText);

		// The concatenation turns a null title into the text "null".
		title.setText("" + newTitle);

		if (showIndicator) {

			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}

	}

	public void setProfile(String profileLabel, String isinCode) {

		TextView profile = (TextView) this.activity.findViewById(R.id.txt_profile);
		profile.setText(profileLabel);
		TextView isin = (TextView) this.activity
				.findViewById(R.id.txt_profile_id);
		// The id and role rows are made visible here, and the role text comes from the role field.
		isin.setVisibility(View.VISIBLE);
		isin.setText(isinCode);
		TextView profileRole = (TextView) this.activity
				.findViewById(R.id.txt_profile_role);
		profileRole.setVisibility(View.VISIBLE);
		profileRole.setText(this.role);

	}

	public void setProfileName(String profileName) {
		TextView profile = (TextView) this.activity.findViewById(R.id.txt_profile);
		profile.setText(profileName);

	}

	public void closeDrawer() {

		// Requires openBookshelf to have bound drawerLayout and navList.
		this.drawerLayout.closeDrawer(navList);

	}

	public void collapseSearch() {

		if (this.searchMenuItem != null) {
			this.searchMenuItem.collapseActionView();
		}

	}

	public void setupMenu(Menu menu, String currentView) {

		this.menu = menu;
		// viewMenuItem is assigned before updateViewIcon, which does nothing while it is null.
		this.viewMenuItem = menu.findItem(R.id.bookshelf_view);
		this.updateViewIcon();
		this.searchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		searchView.setIconifiedByDefault(true);

		// The search text field and close button are found through framework ids looked up by name
		// with getIdentifier.
		int searchPlateId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		final EditText searchText = (EditText) searchView
				.findViewById(searchPlateId);

		int closeButtonId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_close_btn", null, null);
		ImageView closeButton = (ImageView) searchView
				.findViewById(closeButtonId);
		// This handler empties the text field and asks the activity to clear the search; it does
		// not collapse the action view.
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchText.setText("");
				((BookshelfActivity) activity).clearSearch();

			}
		});

		// Assigned before setupSearchExpandListener because that listener's callbacks read this
		// field.
		this.searchMenuItem = menu.findItem(R.id.action_search);
		this.setupSearchExpandListener(this.searchMenuItem, menu);
		searchView.clearFocus();

	}

	public String getViewModeKey(MenuItem item) {
		int itemId = item.getItemId();
		String mode = "";
		// Returns "bookshelfView" only for the view toggle item, and an empty string for any other
		// item.
		if (itemId == R.id.bookshelf_view) {

			mode = "bookshelfView";
		} else {
			mode = "";
		}
		return mode;

	}

	public void clearSearchFocus() {
		if (this.searchView != null) {
			this.searchView.clearFocus();
		}
	}

	public void onConfigChanged(Configuration config) {
		// This and the next two methods delegate to the static drawerToggle, so setupDrawer must
		// have run first.
		drawerToggle.onConfigurationChanged(config);

	}

	public void onMenuItemSelected(MenuItem item) {

		drawerToggle.onOptionsItemSelected(item);

	}

	public void syncDrawerState() {

		drawerToggle.syncState();

	}

	public void setCurrentView(String currentView) {
		// Does not refresh the icon; the next updateViewIcon, from setupMenu or a drawer close,
		// picks up the new value.
		this.currentView = currentView;

	}

}
