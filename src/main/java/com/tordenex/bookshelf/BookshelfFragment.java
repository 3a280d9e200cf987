/*
 * Drives the bookshelf screen: it binds a list-style and a grid-style GridView, each inside a
 * SwipeRefreshLayout, from the hosting BookshelfActivity's layout, keeps one BookshelfAdapter per
 * view over the shared books list, and shows only the view matching the activity's default view
 * mode. Taps on a book, its item buttons and the per-book popup menu become named AppEvent objects
 * that postEvent pushes through the BookshelfNotifier Observable to observers registered with
 * addBookshelfListener; the fragment itself only posts them. Most handlers look the book up with
 * findBook in the books field, so setBooks, showBooks or updateBooks must have supplied a list
 * first. Views, resources and the activity reference are wired in onActivityCreated,
 * initDependencies before bindViews, and the public update methods depend on that.
 * updateMembershipStatus fills the message bar above the shelf from the membership's type, status
 * and the number of books.
 */
package com.tordenex.bookshelf;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Membership;
import com.tordenex.bookshelf.model.Subscription;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DebugLog;
import com.taldatra.util.NetworkUtil;
import com.taldatra.customviews.ContextMenuPopup;
import app.bookshelf.adapter.BookshelfAdapter;
import app.download2.AppConstants;
import app.download2.AnalyticsTracker;
import app.ui.dialog.ReaderHelper;
import app.ui.dialog.LoadingDialog;
import app.core.event.AppEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display the books
 */
public class BookshelfFragment extends Fragment {


    /**
     * Created lazily by getInstance and cleared in onDestroy, but only when the fragment being
     * destroyed is this same object.
     */
    private static BookshelfFragment sInstance; // Singleton fragment

    /**
     * Compared with AppConstants.viewList and viewGrid; read from the activity in
     * initDependencies, bindViews and updateBooks, and set directly by showBooks, so it must be
     * non-null before refreshAdapters or refreshCurrentAdapter run.
     */
    private String viewMode;

    /**
     * Each refresh layout wraps one of the two views; a pull on either one clears the other's
     * spinner and asks the activity to sync.
     */
    private SwipeRefreshLayout listRefreshLayout;
    private SwipeRefreshLayout gridRefreshLayout;

    /**
     * The list layout is also a GridView, bound to R.id.list_library; onConfigurationChanged gives
     * it two columns in landscape and one otherwise.
     */
    private GridView listView;
    private GridView gridView;

    /**
     * listAdapter and gridAdapter each wrap the same books list; currentAdapter only holds
     * whichever adapter createBookAdapter built last.
     */
    private BookshelfAdapter listAdapter;
    private BookshelfAdapter gridAdapter;
    private BookshelfAdapter currentAdapter;

    /**
     * Shared by both adapters and searched by findBook; replaced as a whole by setBooks, showBooks
     * and updateBooks.
     */
    private ArrayList<Book> books;

    /**
     * Both are non-null only while a book popup is showing; showBookMenu refuses to open another
     * while contextMenu is set, and the dismiss listener from buildContextMenu resets both to
     * null.
     */
    private ListView contextListView = null;
    private PopupWindow contextMenu = null;

    /**
     * Refreshed from the activity's selected tab by getCurrentTab and overwritten with the
     * membership type in updateMembershipStatus; showBookMenu compares it with the literals
     * library and portal.
     */
    private String currentTab = "";

    /**
     * The message bar views and buttons are looked up once in bindViews and then reused by
     * updateMembershipStatus, positionSortButton, setSortVisibility and the filter methods.
     */
    private Button extendMembershipButton = null;
    private RelativeLayout messageLayout = null;
    private Button sortByButton = null;
    private final Button placeholderButton = null;
    private TextView messageText = null;
    private TextView subjectFilterText;
    private Button clearFilterButton;
    private View separatorView = null;

    private AppUtils localeHelper;

    private final int defaultFlag = 0;
    /**
     * Set by the cast in initDependencies; almost every method reaches the host through it, so
     * nothing that uses it may run before onActivityCreated.
     */
    private BookshelfActivity activity;
    /**
     * Created in bindViews over activityLayout; clearBookshelfView and filterBookshelf do nothing
     * until it exists.
     */
    private FullScreenOverlay bookshelfView;
    private RelativeLayout activityLayout;

    /**
     * Captured once in initDependencies and later read by showBooks, positionSortButton,
     * handleBookAction and onConfigurationChanged.
     */
    private Resources resources;
    /**
     * Recreated on every initDependencies call, so observers added to an earlier notifier stop
     * receiving events after the activity is recreated.
     */
    private BookshelfNotifier notifier;

    /**
     * Listens for clicks on the sort and clear filter buttons
     */
    android.view.View.OnClickListener clickListener= new android.view.View.OnClickListener() {


        @Override
        public void onClick(View v) {

            // Shared by the sort and clear-filter buttons: sort asks the activity to reload the
            // books, clear asks it to refresh everything and then hides the filter label and
            // button.
            switch (v.getId()) {
                case R.id.btnSortBy:
                    activity.reloadBooks();
                    break;

                case R.id.btnClearFilter:
                    activity.refreshAll();
                    setFilterVisibility(View.GONE);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Display menu items for a book
     */
    private void showBookMenu(String bookId, View anchorView) {

        // The tab is re-read from the activity on every open, because subscription matching and
        // the choice of menu variant both depend on it.
        currentTab = getCurrentTab();

        // Only one menu at a time: another tap on a more button while a menu is open does nothing
        // until the dismiss listener clears contextMenu.
        if (contextMenu != null)
            return;

        ArrayList<String> list = new ArrayList<String>();

        String [] items;

        // Defaults for the download and update entries; the download-status switch below may
        // replace them.
        String downloadString = getResources().getString(R.string.BOOKSHELF_DOWNLOAD);
        String updateString   = getResources().getString(R.string.COMMON_UPDATE);
        Integer downloadStatus = findBook(bookId).getDownloadStatus();
        Book book = findBook(bookId);
        int bookStatus = book.getBookStatus();
        int updateRequiredType = book.getUpdateRequiredOnType();

        ArrayList<Subscription> subscriptions = book.getSubscriptions();

        String subStatus = "";
        String expiry = "";
        // When several subscriptions have the current tab's type, the last match wins because the
        // loop keeps overwriting; with no match, subStatus and expiry stay empty strings.
        for (int l = 0; l < subscriptions.size(); l++) {
            Subscription subscription = (Subscription) book.getSubscriptions().get(l);
            String type = subscription.getType();
            if (type.equals(currentTab)) {
                subStatus = subscription.getStatus();
                expiry = subscription.getExpiry();
            }
        }
        Boolean isExpired = false;

        // isExpired becomes true whenever the expiry text lacks that substring, which includes the
        // case where no subscription matched and expiry is empty.
        if (!expiry.contains("2599")) {
            isExpired = true;
        }

        // Download status 2 or 3 turns both the download and update entries into the cancel label,
        // status 1 turns the download entry into delete, and any other status keeps the defaults.
        switch (downloadStatus) {
            case 2: case 3:
                downloadString = getResources().getString(R.string.BOOKSHELF_CANCEL_DOWNLOAD);
                updateString = getResources().getString(R.string.BOOKSHELF_CANCEL_DOWNLOAD);
                break;

            case 1:
                downloadString = getResources().getString(R.string.BOOKSHELF_DELETE_TITLE);
                break;
        }

        Boolean isPortal = book.hasPortalAccess();

        // The branches are tested in order and the first match decides the menu; every variant
        // starts with the overview entry. Book status 3 outranks everything, then an expired
        // subscription, then an update requirement of type 1 or 2, then the tab. Example: library
        // tab, book status 1, active subscription, no update required and download status 1 gives
        // overview, delete, return.
        if (bookStatus == 3 && currentTab.equals("library")) {
            items = new String[] {getResources().getString(R.string.OVERVIEW),getResources().getString(R.string.BOOKSHELF_RETURN_BOOK)};
        } else if (bookStatus == 3) {
            items = new String[] {getResources().getString(R.string.OVERVIEW),getResources().getString(R.string.BOOKSHELF_REMOVE)};
        } else if (subStatus.equals("expired") && currentTab.equals("portal")) {
            items = new String[] {getResources().getString(R.string.OVERVIEW),getResources().getString(R.string.BOOKSHELF_BUY),getResources().getString(R.string.BOOKSHELF_REMOVE)};
        } else if (subStatus.equals("expired") && currentTab.equals("library")) {
            items = new String[] {getResources().getString(R.string.OVERVIEW),getResources().getString(R.string.BOOKSHELF_RETURN_BOOK)};
        } else if (subStatus.equals("expired")) {
            items = new String[] {getResources().getString(R.string.OVERVIEW),getResources().getString(R.string.BOOKSHELF_REMOVE)};
        } else if ((updateRequiredType == 1 || updateRequiredType == 2) && currentTab.equals("library")) {
            items = new String[] {getResources().getString(R.string.OVERVIEW),updateString, getResources().getString(R.string.BOOKSHELF_RETURN_BOOK)};
        } else if (updateRequiredType == 1 || updateRequiredType == 2) {
            items = new String[] {getResources().getString(R.string.OVERVIEW),updateString, getResources().getString(R.string.BOOKSHELF_REMOVE)};
        } else if (currentTab.equals("library")) {
            items = new String[] {getResources().getString(R.string.OVERVIEW),downloadString, getResources().getString(R.string.BOOKSHELF_RETURN_BOOK)};
        } else if (currentTab.equals("portal") && subStatus.equals("active") && isPortal) {
            items = new String[] {getResources().getString(R.string.OVERVIEW),downloadString, getResources().getString(R.string.BOOKSHELF_BUY)};
        } else if (currentTab.equals("portal") && subStatus.equals("active") && isExpired) {
            items = new String[] {getResources().getString(R.string.OVERVIEW),downloadString, getResources().getString(R.string.BOOKSHELF_EXTEND)};
        } else {
            items = new String[] {getResources().getString(R.string.OVERVIEW),downloadString, getResources().getString(R.string.BOOKSHELF_MY_GROUPS_OPTION)};
        }

        for (int i=0; i< items.length; i++)
            list.add(items[i]);

        // The item strings become id/label maps for the popup, and the popup is placed relative to
        // the tapped button.
        ArrayList<HashMap<String, Object>> menuItems = toMenuItems(list);

        PopupWindow popup = buildContextMenu(menuItems, bookId);

        showPopupAt(anchorView, popup);
    }

    /**
     * Create the adapter and attach it to the given grid view
     */
    private BookshelfAdapter createBookAdapter(int layout, GridView gridView, ArrayList<Book> books) {
        // Each call replaces currentAdapter, so after initAdapters it refers to the grid adapter.
        // The anonymous subclass routes item taps to handleBookTap and button taps to
        // handleBookAction.
        currentAdapter = new BookshelfAdapter(activity, layout, books, getCurrentTab()) {

            @Override
            public void onItemClick(View bookItem) {
                handleBookTap(bookItem);
            }

            @Override
            public void onItemButtonClick(View button) {

                // handleBookAction expects this tag to be either 0 or an action and a book id
                // joined by an underscore.
                final String action = (String) button.getTag();
                handleBookAction(action, button);
            }

			@Override
			public void onDownloadStateChanged(final Integer state) {
				// Download states 1, -1, 0 and 4 close any open popup; other states, including 2
				// and 3, which the menu shows as cancellable, leave it open.
				if (state == 1 ||
						state == -1 ||
						state == 0 ||
						state == 4)
					dismissPopup(state);
			}
        };

        /**
         * Set the data with the adapter and update the view
         */
        currentAdapter.notifyDataSetChanged();
        // Binding here means each call also swaps the adapter of the view it was given.
        gridView.setAdapter(currentAdapter);

        return currentAdapter;
    }

    /**
     * Create the list and grid adapters and set the visibility of the views
     * @param books
     */
    private void initAdapters(final ArrayList<Book> books) {

        // Ensures that we call this in the main thread to avoid
        // java.lang.IllegalStateException: The content of the adapter has changed
        // but ListView did not receive a notification error
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both adapters are rebuilt from scratch on every call, each bound to its own
                // view, and both share the same books list.
                listAdapter = createBookAdapter(R.layout.adapter_bookshelf, listView, books);
                gridAdapter = createBookAdapter(R.layout.adapter_grid_bookshelf, gridView, books);

                // Same visibility rules as bindViews, using the mode the activity reports now
                // rather than the viewMode field.
                if (getViewModeSetting().equals(AppConstants.viewGrid)) {
                    listView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    gridRefreshLayout.setVisibility(View.VISIBLE);
                    listRefreshLayout.setVisibility(View.GONE);
                }
                else {
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    gridRefreshLayout.setVisibility(View.GONE);
                    listRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Position the sort button in relation to the text message
     */
    private void positionSortButton() {

        // The sort button is moved below the message bar and aligned right only while the bar is
        // visible; otherwise it keeps the position from the layout.
        if (messageLayout.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, messageLayout.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            int pixelRight = getResources().getDimensionPixelSize(R.dimen.library_list_margin);
            int pixelMargin = getResources().getDimensionPixelSize(R.dimen.marginSortBy);

            params.setMargins(0, pixelMargin, pixelRight, pixelMargin);
            // Padding is given in raw pixels while the text size is in sp, so only the text scales
            // with the user's font setting.
            sortByButton.setPadding( 10,5,10,5);

            boolean isTablet = getResources().getBoolean(R.bool.isTablet);

            if(isTablet)
                sortByButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            else
                sortByButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            params.height = (int) resources.getDimension(R.dimen.sortByBtnHeight);
            // The button is removed first because a view that already has a parent cannot be added
            // to another ViewGroup.
            activityLayout.removeView(sortByButton);
            activityLayout.addView(sortByButton, params);
        }
    }

    /**
     * Send the event to open reader
     * @param bookId
     * @param spinePercent
     * @param spineIdRef
     */
    private void sendOpenReader(String bookId, String spinePercent, String spineIdRef) {

        // Builds the showReader payload: key is the book id, href the #pos_ position fragment,
        // idref the spine id or empty, and the launch origin is fixed at 5. With org.json, putting
        // a null href removes the key, so a book without a stored position has no href entry.
        JSONObject extras = new JSONObject();
        try {
            extras.put("key", bookId);
            extras.put("href", spinePercent);
            extras.put("idref", spineIdRef);
            extras.put("readerLaunchOrigin",5);
            postEvent("showReader", extras);
        } catch (JSONException e) {
            // On a JSON failure the error is only logged and no event is posted.
            e.printStackTrace();
        }
    }

    /**
     * Change the visibility of filtering views
     * @param viewGone
     */
    private void setFilterVisibility(int viewGone) {
        // Both filter views always share one visibility.
        subjectFilterText.setVisibility(viewGone);
        clearFilterButton.setVisibility(viewGone);
    }

	/**
	 * Returns the static instance of the BookshelfFragment, creating it if needed
	 * @return
	 */
	public static final BookshelfFragment getInstance() {
		
		// Creates the fragment on first use; the same object is returned until onDestroy clears
		// the reference.
		if (sInstance == null) {
			sInstance = new BookshelfFragment(); 
		} 
		
		return sInstance; 
	}


    /**
	 * Set the data and refresh the views
	 * @param books
	 */
	public void setBooks(ArrayList<Book> books) {
		// setBooks always rebuilds both adapters through initAdapters, whichever mode is showing.
		this.books = books;
		initAdapters(books);
	}


    /**
	 * Refresh the adapter of the current view mode and reload the books
	 */
	public void refreshAdapters() {

		// Acts only when the adapter for the current mode exists; setBooks then creates fresh
		// adapters for both views from the stored list.
		if (viewMode.equals(AppConstants.viewList) && listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			setBooks(books);
		} 
	
		if (viewMode.equals(AppConstants.viewGrid) && gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
			setBooks(books);
		}
	}

    /**
     * Stop showing the refreshing progress after the specified number of milliseconds
     */
    public void stopRefreshAfterDelay() {
        // The delay is in milliseconds. A no-argument Handler binds to the calling thread's
        // Looper, so this must be called on a thread that has one, normally the main thread.
        final int delay = 2000;

        Handler handler = new Handler();

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // Both spinners are cleared regardless of which one was pulled.
                if (gridRefreshLayout != null && gridRefreshLayout.isRefreshing())
                    gridRefreshLayout.setRefreshing(false);

                if (listRefreshLayout != null && listRefreshLayout.isRefreshing())
                    listRefreshLayout.setRefreshing(false);
            }
        };

        handler.postDelayed(runnable, delay);
    }

	public void clearBookshelfView() {
		// Dismisses the overlay that filterBookshelf shows; nothing happens before bindViews has
		// created it.
		if (bookshelfView != null)
			bookshelfView.dismiss();
	}

    /**
     * Place overlay over the bookshelf
     * @param msg
     */
    public void filterBookshelf(String msg) {

        // Shows msg over the shelf through the overlay; a call before bindViews is ignored.
        if (bookshelfView != null) {
            bookshelfView.show(msg);
        }
    }

    /**
     * Show the sort button
     */
    public void setSortVisibility(int visibility) {

		if (sortByButton != null) {

			// The requested visibility is applied only when the default bookshelf features flag is
			// set; otherwise the button stays hidden.
			if (activity.getResources().getBoolean(R.bool.isDefaultBookshelfFeaturesAvailable))
				sortByButton.setVisibility(visibility);
			else
				sortByButton.setVisibility(View.GONE);

		}
    }

	public void updateSubjectFilter() {

		// Any exception, such as getString before the fragment is attached or a view not yet
		// bound, is swallowed, so the filter views keep their previous state.
		try {
			// Set text above bookshelf list
			String filterString = getString(R.string.BOOKSHELF_BOOKS_FILTER_TEXT);
			// The subject name comes from the subjectFilter preferences file and defaults to
			// empty, so the label can end in the separator with nothing after it.
			SharedPreferences preferences = activity.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
			String subjectName = preferences.getString("subjectName", "");

			subjectFilterText.setText(filterString+" : "+subjectName);

			// The filter views are shown only when both the runtime check and the resource flag
			// allow it.
			if (AppUtils.isSubjectFilterSupported(activity) &&
					activity.getResources().getBoolean(R.bool.sarasSubjectFilter))
				setFilterVisibility(View.VISIBLE);
			else
				setFilterVisibility(View.GONE);

		} catch (Exception e) {}

	}


    @Override
    public void onResume() {
        super.onResume();
    }


    private void dismissPopup (final Integer state) {
		// PopupWindow must be handled on the main thread, so the dismiss is posted there and this
		// can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismissing fires the listener from buildContextMenu, which nulls contextMenu and
				// contextListView.
				if (contextMenu != null)
					contextMenu.dismiss();
			}
		});
	}

    /**
     * Listens for clicks on the context menu
     */
	class ContextMenuClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        	// Dismissed first so a new menu can open afterwards; the dismiss listener nulls the
        	// same fields as well.
        	if (contextMenu != null) {
        		contextMenu.dismiss();
	        	contextMenu = null;
        	}
	    	// The row's parent is the menu list view, whose tag was set in buildContextMenu;
	    	// splitting on underscores and taking index 1 gives the id. Example:
	    	// bookshelfContextMenu_42 gives 42.
	    	String bookId = ((String) ((View) v.getParent()).getTag()).split("_")[1];
            // The action is compared with localized label strings, so this relies on the row tag
            // holding the label text that toMenuItems put in.
            String action = (String) v.getTag();
            if (action.equals(getResources().getString(R.string.OVERVIEW)))
            	postEvent("showOverview", bookId);
            else
            	handleMenuAction(action, bookId);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key", "key");
    }

    @Override
    public void onStop() {

        // Closes an open menu when the fragment stops; its dismiss listener clears the fields.
        if (contextMenu != null)
            contextMenu.dismiss();

        super.onStop();
    }


    public void openExternalViewer(String email, String courseCode) {
        final String EREADER_PACKAGE = "air.com.example.ereader";
        final String NEW_EREADER = "jblop1://view";
        // Parameters are joined by plain concatenation, so courseCode and email go into the URI
        // exactly as given.
        final String PARAMETERS = "courseCode" + "=" + courseCode + "&" + "useremail" + "=" + email;
        final String PLAY_STORE = "https://play.google.com/store/apps/details?id=";

        final String INTENT = "#Intent;end;";

        try {
            // The URI is the custom scheme, then a question mark and the parameters, then the
            // intent end suffix.
            String uri = NEW_EREADER + "?" + PARAMETERS  + INTENT;
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(uri));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // FLAG_ACTIVITY_NEW_TASK with the browsable and default categories lets an external
            // app that handles the scheme receive the view request.
            startActivity(intent);

        } catch (ActivityNotFoundException notFound) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE+EREADER_PACKAGE));
            startActivity(intent);
            notFound.printStackTrace();
        }
    }

    public void showBooks(String mode, ArrayList<Book> books) {
        this.viewMode = mode;
        this.books = books;
        // When the resource flag enables the language option, the language is reapplied before the
        // views change.
        if ( resources.getBoolean ( R.bool.useLanguageOptionInBookshelf ) ) {
            localeHelper.applyLanguage ( getActivity ( ) );
        }
        // The hidden view gets null, so only its visibility changes; the shown view's adapter
        // receives the list, so that adapter must already exist.
        if (viewMode.equals(AppConstants.viewList)) {
            updateGridList(View.GONE, null);
            updateListList(View.VISIBLE, this.books);
        }
        else {
            updateListList(View.GONE, null);
            updateGridList(View.VISIBLE, this.books);
        }
    }



    public boolean refreshCurrentAdapter() {

        // A false result means nothing was refreshed: either the mode matches neither constant or
        // its adapter has not been created yet.
        if (viewMode.equals(AppConstants.viewGrid) && gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
            return true;
        } else if (viewMode.equals(AppConstants.viewList) && listAdapter != null) {
            listAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public void updateBooks(ArrayList<Book> localBooks) {

        // Create the adapters if they don't exist yet, else update the current view
        this.books = localBooks;
        // The mode is re-read from the activity rather than taken from the field, so a changed
        // default view applies here.
        this.viewMode = getViewModeSetting();

        if (viewMode.equals(AppConstants.viewGrid)) {
            // The first call for a mode builds both adapters; later calls only pass the data to
            // the existing one. A mode matching neither constant leaves the views as they were,
            // though books is still replaced.
            if (gridAdapter == null)
                initAdapters(this.books);
            else
                updateGridList(View.VISIBLE, this.books);
        } else if (viewMode.equals(AppConstants.viewList)) {
            if (listAdapter == null)
                initAdapters(this.books);
            else
                updateListList(View.VISIBLE, this.books);
        }
    }



    /**
     * Set the visibility of the list and update its data
     * @param visibility
     * @param books
     */
    private void updateListList(int visibility, ArrayList<Book> books) {

        // The view and its refresh layout always share the same visibility.
        listView.setVisibility(visibility);
        listRefreshLayout.setVisibility(visibility);

        /**
         * Keep the grid refresh layout on top while it is refreshing
         */
        if (gridRefreshLayout.isRefreshing())
            gridRefreshLayout.bringToFront();

        // A null list means a visibility change only; the adapter's data is left alone.
        if (books != null) {
            listAdapter.setBooks(books);
            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Set the visibility of the grid and update its data
     * @param visibilityType
     * @param books
     */
    private void updateGridList(int visibilityType, ArrayList<Book> books) {

        // Mirrors updateListList for the grid, including keeping a refreshing list spinner in
        // front.
        gridView.setVisibility(visibilityType);
        gridRefreshLayout.setVisibility(visibilityType);

        /**
         * Keep the list refresh layout on top while it is refreshing
         */
        if (listRefreshLayout.isRefreshing())
            listRefreshLayout.bringToFront();

        // A null list means a visibility change only; the adapter's data is left alone.
        if (books != null) {
            gridAdapter.setBooks(books);
            gridAdapter.notifyDataSetChanged();
        }
	}


    public void addBookshelfListener(Observer observer) {
        // Observers receive each AppEvent through update when postEvent runs; notifier only exists
        // after initDependencies, so this must come after onActivityCreated.
        notifier.addObserver(observer);
    }

    public synchronized void removeBookshelfListener(Observer observer) {
        notifier.deleteObserver(observer);

    }


    public String getViewModeSetting() {
        // Needs activity, which initDependencies sets.
        return activity.getDefaultView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order matters: initDependencies sets activity, resources and localeHelper, which
        // bindViews uses to find the views and mirror them for RTL.
        initDependencies();
        bindViews();
        setHasOptionsMenu(false);

        // The loading dialog is prepared against the host activity once the views are bound.
        LoadingDialog.init(getActivity());
    }

    /**
     * Initialize all the variables and any singletons needed in the fragment
     */
    private void initDependencies() {
        // The notifier is created before anything can post, since postEvent dereferences it.
        notifier = new BookshelfNotifier();

        resources = getResources();
        // The cast assumes the host is a BookshelfActivity; any other host throws
        // ClassCastException.
        activity = (BookshelfActivity) getActivity();
        // Reads from activity, so it must follow the cast above.
        viewMode = getViewModeSetting();
        localeHelper = AppUtils.getInstance();
    }

    /**
     * Find the views and set their properties and click listeners
     */
    private void bindViews() {

        viewMode = getViewModeSetting();

        // The views are looked up in the activity's layout, not in the root view returned by
        // onCreateView.
        listRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayoutListView);
        gridRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayoutGridView);

        gridRefreshLayout.setColorSchemeResources(R.color.base_color, R.color.red, R.color.orange, R.color.light_blue);
        listRefreshLayout.setColorSchemeResources(R.color.base_color, R.color.red, R.color.orange, R.color.light_blue);

        listView = (GridView) activity.findViewById(R.id.list_library);
        gridView = (GridView) activity.findViewById(R.id.grid_library);

        // Must follow both view lookups because it mirrors both views.
        fixRtlLayout();

        if (viewMode.equals(AppConstants.viewGrid)) {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            gridRefreshLayout.setVisibility(View.VISIBLE);
            listRefreshLayout.setVisibility(View.GONE);
        }
        else {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            gridRefreshLayout.setVisibility(View.GONE);
            listRefreshLayout.setVisibility(View.VISIBLE);
        }

        separatorView = activity.findViewById(R.id.viewSeprator);
        messageLayout = (RelativeLayout) activity.findViewById(R.id.tabsMessageLayout);
        activityLayout = (RelativeLayout) activity.findViewById(R.id.activityBookshelfLayout);
        // The overlay is attached to the activity's root RelativeLayout, so it covers the whole
        // shelf area.
        bookshelfView = new FullScreenOverlay(activity, activityLayout);
        messageText = (TextView) messageLayout.findViewById(R.id.txtTabsMessage);
        extendMembershipButton = (Button) messageLayout.findViewById(R.id.btnExtendMembership);

        // Only the extend button is checked for null; the other views found here must exist in the
        // layout.
        if (extendMembershipButton != null) {
            extendMembershipButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.openAboutUsPage("extendMembership", "");
                }
            });
        }

        sortByButton = (Button) activity.findViewById(R.id.btnSortBy);
        clearFilterButton = (Button)activity.findViewById(R.id.btnClearFilter);
        subjectFilterText = (TextView)activity.findViewById(R.id.txtSubjectFilter);
        // Runs after messageLayout, sortByButton and activityLayout are found, since it uses all
        // three.
        positionSortButton();

        sortByButton.setOnClickListener(clickListener);
        clearFilterButton.setOnClickListener(clickListener);

        // Pulling either view stops the other spinner and asks the activity to sync;
        // stopRefreshAfterDelay later clears both.
        listRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                gridRefreshLayout.setRefreshing(false);
                activity.syncBooks();
            }
        });

        gridRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                listRefreshLayout.setRefreshing(false);
                activity.syncBooks();
            }
        });
    }


    /**
     * Open the book to the page specified in its groups field
     * @param bookId
     */
    private void openBookAtLastPosition(String bookId) {

        Book book = findBook(bookId);

        String spineIdRef = "";
        String spinePosition = null;
        // groups holds a JSON object with spineId and positionPercent. Example: spineId ch3 and
        // positionPercent 40 give idref ch3 and href #pos_40; spineId 0, an empty or null value,
        // or unparsable JSON gives an empty idref and a null href. A valid spineId without
        // positionPercent leaves idref set and href null.
        String json = book.getGroups();

        if (json != null && !json.equals("")) { // If we have stored position info

            try {
                JSONObject obj = new JSONObject(json);

                String spineId = obj.getString("spineId");

                if (!spineId.equals("0")) { // Zero means no stored position
                    spineIdRef = spineId;
                    spinePosition = obj.getString("positionPercent");
                    spinePosition = "#pos_" + spinePosition;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sendOpenReader(bookId, spinePosition, spineIdRef);
    }

    /**
     * Handle the book action
     * @param action
     * @param button
     */
    private void handleBookAction(String action, View button) {

        String actionBookId[];

        // Handle the new book action
        if (action.equals("0")) {
            // The tag 0 marks the new-book item and is posted unchanged as the event data.
            postEvent("borrowBook", action);
            return;
        }

        // Example: tag downloadBtn_17 splits into action downloadBtn and book id 17.
        actionBookId = action.split("_");
        action = actionBookId[0];
        String bookId = actionBookId[1];

        Book book = findBook(bookId);

        // For an unpublished book only a dialog is shown and none of the actions run.
        if (!book.isPublished()) {

            showNotPublishedMessage(book.getTitle(), resources.getString(R.string.BOOKSHELF_BOOK_NOT_PUBLISHED));
            return;
        }

        // Any other action prefix is ignored.
        if (action.equals("moreBtn")) {
            showBookMenu(bookId, button);
        } else if (action.equals("cancelBtn")) {
            postEvent("cancelAnnotationDownload", bookId);
        } else if (action.equals("downloadBtn")) {
            startDownload(isNetworkAvailable(), bookId);
        }
    }

    /**
     * Start download and track it
     * @param isConnected
     * @param bookId
     */
    private void startDownload(boolean isConnected, String bookId) {

        // if there is no internet connection, then display message
        if (!isConnected)
            showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
        else {
            // Only when online is the download event posted, followed by an analytics event
            // carrying the book id; offline only a toast appears.
            postEvent("addBookForDownload", bookId);

	        AnalyticsTracker.trackEvent((OpenPageApplication)  activity.getApplication(), "Bookshelf", "Book Download Start", bookId);
	
        }
    }

    /**
     * Handle the menu action
     * @param action
     * @param bookId
     */
    private void handleMenuAction(String action, String bookId) {

        // Connectivity is sampled once, and the action is matched against the same localized
        // strings showBookMenu used, in this order. Delete, groups, cancel and remove need no
        // connection. When download status 2 or 3 shows cancel in place of update, the cancel
        // branch handles it because the strings are identical.
        Boolean isConnected = isNetworkAvailable();

        if (action.equals(getResources().getString(R.string.BOOKSHELF_DOWNLOAD))) {
            startDownload(isConnected, bookId);
        } else if (action.equals(getResources().getString(R.string.BOOKSHELF_DELETE_TITLE))) {
            postEvent("deleteContent", bookId);
        } else if (action.startsWith(getResources().getString(R.string.BOOKSHELF_MY_GROUPS_OPTION))) {
            postEvent("myGroups", bookId);
        } else if (action.equals(getResources().getString(R.string.BOOKSHELF_CANCEL_DOWNLOAD))) {
            postEvent("cancelAnnotationDownload", bookId);
        } else if (action.equals(getResources().getString(R.string.BOOKSHELF_REMOVE))) {
            postEvent("removeBook", bookId);
        } else if (action.equals(getResources().getString(R.string.COMMON_UPDATE))) {
            if (!isConnected) {
                showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
            } else
                postEvent("reDownloadBook", bookId);
        } else if (action.equals(getResources().getString(R.string.BOOKSHELF_RETURN_BOOK))) {
            if (!isConnected) {
                showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
            } else
                postEvent("returnBook", bookId);
        } else if (action.equals(getResources().getString(R.string.BOOKSHELF_BUY))) {
            if (!isConnected) {
                showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
            } else
                postEvent("buyBook", bookId);
        } else if (action.equals(getResources().getString(R.string.BOOKSHELF_EXTEND))) {
            if (!isConnected) {
                showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
            } else
                postEvent("extendBook", bookId);
        }
    }

    /**
     * Handle the tap in the text or image elements in the book item inside the bookshelf page
     * @param bookView
     */
    private void handleBookTap(View bookView) {

        // The item view's tag is the bare book id, with no action prefix.
        String bookId = (String) bookView.getTag();

        Book book = findBook(bookId);
        Integer status = book.getDownloadStatus();
        String eReader_type = book.getType();
        String email = activity.getUserEmail();

        // Books of type eReader 1.0 open in the external viewer with the user's email and the
        // book's category as the course code, whatever their download status.
        if (eReader_type.equals("eReader 1.0")) {
            openExternalViewer(email, book.getCategory());
            return;
        } else {
            // A downloaded book, status 1, opens at its last position unless an update of type 1
            // or 2 is pending, in which case it is downloaded again; any other status shows the
            // overview.
            if (status == 1) {
                int type = book.getUpdateRequiredOnType();
                if (type == 1 || type == 2) {
                    postEvent("reDownloadBook", bookId);
                } else {
                    openBookAtLastPosition(bookId);
                }
            } else {
                postEvent("showOverview", bookId);
            }
        }

    }

    /**
     * Display a menu for the book when the more button is selected
     */
    private void showPopupAt(View bookView, PopupWindow popup) {

        int[] bookLocation = new int[2]; // The X and Y position
        bookView.getLocationOnScreen(bookLocation); // The X and Y will be set into the bookLocation array
        int leftX = bookLocation [0];
        // getLocationOnScreen gives the view's top-left corner, so bottomY holds the top edge.
        int bottomY = bookLocation [1];

        int deviceHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        int bookHeight = bookView.getMeasuredHeight();
        // The menu height comes from ContextMenuPopup rather than from the popup being shown.
        int menuHeight = ContextMenuPopup.getListHeight();

        // Example: top at 1500, height 200, menu 400 on a 1920-pixel display gives 2100, more than
        // 1920, so the menu opens at the view's top; otherwise it opens 10 pixels above the view's
        // bottom edge.
        if ((bottomY + bookHeight + menuHeight) > deviceHeight) { // If the menu would go past the bottom of the display
            popup.showAtLocation(bookView, Gravity.NO_GRAVITY, leftX, bottomY); // Show the popup higher
        }
        else {
            popup.showAtLocation(bookView, Gravity.NO_GRAVITY, leftX, bottomY + bookHeight - 10); // Show the popup below the book
        }
    }

    /**
     * Show a short toast message
     * @param msg
     */
    private void showToast(String msg) {
        // Always uses the short duration.
        AppUtils.showToast(activity, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Observable's setChanged and clearChanged are protected; overriding them as public lets
     * postEvent in the enclosing fragment call them.
     */
    class BookshelfNotifier extends Observable {

        @Override
        public void clearChanged() {
            super.clearChanged();
        }

        @Override
        public void setChanged() {
            super.setChanged();
        }

    }

    /**
     * Send events to those who are listening to events
     * when the object state changes
     * @param eventName
     * @param eventData
     */
    private void postEvent(String eventName, Object eventData) {

        // Without setChanged, notifyObservers delivers nothing. Observers are called synchronously
        // on the posting thread, so all listener work finishes before postEvent returns.
        AppEvent event = new AppEvent(eventName, eventData);
        notifier.setChanged();
        notifier.notifyObservers(event);
        notifier.clearChanged();
    }

    /**
     * Show a dialog message when the book is not published
     * @param title
     * @param message
     */
    private void showNotPublishedMessage(final String title, final String message) {

        // The dialog helper is fetched on the calling thread, while the dialog itself is shown on
        // the UI thread.
        final ReaderHelper dialogHelper = ReaderHelper.getDialogHelper();

		activity.runOnUiThread(new Runnable() {
    		@Override
    	    public void run() {
    			dialogHelper.showDialog(activity, title, message);
    		}
    	});
	}

    /**
     * Displays the date in standard format
     * @param date
     * @return
     */
    private String formatDate(Date date) {

        // A null date yields an empty string; otherwise the result is the day, the abbreviated
        // month name in the device locale and a four-digit year.
        String parsedDate = "";

        if (date != null) {
            parsedDate += new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date);
        }
        return parsedDate;
    }

    /**
     * Retrieve the book if available using the id
     * @param bookId
     * @return
     */
	private Book findBook(String bookId) {

		// If nothing is found will return null
		Book foundBook = null;
		Book book;

		// A linear scan where the first matching id wins; the result is null when the id is not in
		// books, and books itself must be non-null.
		for (int i=0; i < books.size(); i++) {
			book = books.get(i);

			if(book.getBookId().equals(bookId)) {
				foundBook = book;
				break;
			}
		}
		return foundBook;
	}

    /**
     * Build the popup for display
     * @param menuItems
     * @param bookId 
     * @return
     */
    private PopupWindow buildContextMenu(ArrayList<HashMap<String, Object>> menuItems, String bookId) {

        // Each menu gets a new list view.
        contextListView = new ListView(activity);
        
		// It is stored in contextMenu right away, which is what makes showBookMenu refuse a second
		// menu.
		contextMenu = ContextMenuPopup.createPopupWindow(menuItems, activity,
				contextListView);

		// ContextMenuClickListener parses this tag back to find the book id.
		contextListView.setTag("bookshelfContextMenu_" + bookId);

		contextListView
				.setOnItemClickListener(new ContextMenuClickListener());

		// Clearing both fields on dismiss allows the next menu to open, whatever closed this one.
		contextMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				contextMenu = null;
				contextListView = null;
            }
        });

        return contextMenu;
    }

    /**
     * List of objects containing each item to be displayed
     * @param menuItems
     * @return
     */
    private ArrayList<HashMap<String, Object>> toMenuItems (ArrayList<String> menuItems) {

        ArrayList<HashMap<String, Object>> menuItemList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item;

        int length = menuItems.size();

        // Create a menu item for each item in our items list
        for (int i=0; i < length; i++) {
            // id and label are the same localized text, which is why menu selections are matched
            // by label.
            item = new HashMap<String, Object>();
            item.put("id", menuItems.get(i));
            item.put("label", menuItems.get(i));
            menuItemList.add(item);
        }

        return menuItemList;
    }

    /**
     * Check if network is currently connected
     * @return
     */
    private Boolean isNetworkAvailable() {

        // Any network type of 1 or more counts as connected; 0 or below counts as offline.
        if (NetworkUtil.getNetworkType(activity) >= 1)
            return true;

        return false;
    }

    private String getCurrentTab() {

        // Also updates the currentTab field as a side effect.
        String tabType = activity.getSelectedTab();
        currentTab = tabType;
        return currentTab;
    }

    /**
     * Mirror the list and grid for RTL languages on API 19 and lower
     */
    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void fixRtlLayout(){

        // On API 19 and lower with an RTL language, each view is forced to layout direction 0,
        // left to right, and flipped 180 degrees around the Y axis, so the whole view appears
        // mirrored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                && localeHelper.isRtlLanguage(activity)) {

            listView.setLayoutDirection(0);
            listView.setRotationY(180);

            gridView.setLayoutDirection(0);
            gridView.setRotationY(180);

            DebugLog.debug("gridViewSupportRTLinLowerVersion ",""+Build.VERSION.SDK_INT);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        // Orientation is read from the resources captured at init rather than from newConfig;
        // landscape gives the list view two columns and everything else one. The grid view's
        // column count is not changed here.
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (Integer.valueOf(resources.getConfiguration().orientation) == (Configuration.ORIENTATION_LANDSCAPE))
            listView.setNumColumns(2);
        else
            listView.setNumColumns(1);

        /* Hide the context menu if it is displayed */
        if (contextMenu != null)
            contextMenu.dismiss();
    }

    public void updateMembershipStatus(Membership membership) {
        // A null membership leaves the message bar untouched.
        if (membership == null)
            return;
        String status = membership.getStatus();
        Boolean enabled = membership.getEnabled();
        String type = membership.getType();
        String expiry = membership.getExpiry();
        // Button text, bar visibility and the info icon are reset on every call before the
        // branches below adjust them.
        extendMembershipButton.setText(R.string.BOOKSHELF_EXTEND_MEMBERSHIP);
        // The membership type replaces currentTab until getCurrentTab next runs.
        currentTab = type;
        messageLayout.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);

        if (!activity.getResources().getBoolean(R.bool.isDefaultBookshelfFeaturesAvailable))
            sortByButton.setVisibility(View.GONE);
        else
            sortByButton.setVisibility(View.VISIBLE);

        messageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.info, 0, 0, 0);

        // A disabled tab shows only the disabled text and returns early, skipping the type-based
        // button rules and the click listener below.
        if (!enabled) {
            messageText.setText(getString(R.string.BOOKSHELF_TAB_DISABLED));
            extendMembershipButton.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
            return;
        } else {
            // The branches are tried in order and the first match sets the message; an active
            // portal membership with books hides the whole bar.
            if (status.equals("active") && books != null && books.size() > 0 && type.equals("portal")) {
                messageLayout.setVisibility(View.GONE);
            } else if (status.equals("active") && books != null && books.size() > 0 && type.equals("organization")) {
                // With the op1Support flag set, an organization with books hides the text;
                // otherwise it shows the membership name, and either way the info icon is cleared.
                if ( !activity.getResources().getBoolean(R.bool.op1Support)) {
                    messageText.setText(membership.getName());
                }else {
                    messageText.setVisibility(View.GONE);
                }
                messageText.setCompoundDrawables(null,null,null,null);
            } else if (type.equals("library") && expiry.equals("-1") && status.equals("active")) {
                messageText.setText(getString(R.string.BOOKSHELF_NO_LIBRARY_MEMBERSHIP_SUBSCRIPTION));
                extendMembershipButton.setText(R.string.BOOKSHELF_BUY_MEMBERSHIP);
            } else if (status.equals("active") && (books == null || (books != null) && books.size() == 0)) {
                sortByButton.setVisibility(View.GONE);

                String actionExtension = activity.getSearchQuery();
                if (!actionExtension.equals("")) {
                    messageLayout.setVisibility(View.GONE);
                } else if (type.equals("organization")) {

                    messageText.setText(getString(R.string.BOOKSHELF_NO_BOOKS_ASSIGNED));
                    sortByButton.setVisibility(View.GONE);
                } else {
                    getString(R.string.BOOKSHELF_NO_BOOK_IN_MEMBERSHIP_SUBSCRIPTION);
                    messageText.setVisibility(View.GONE);
                }
            } else if (status.equals("active") && type.equals("library") && books != null && books.size() > 0) {
                // The template uses [] for the date, ? for the book count and @ for the quota.
                // Example: 3 books and rank 5 fill them with the formatted expiry, 3 and 5; rank
                // -1 shows AppConstants.maxCount as the quota instead.
                Date localDate = AppUtils.getInstance().parseDate(membership.getExpiry());
                String format = formatDate(localDate);
                String formatShort = getString(R.string.BOOKSHELF_LIBRARY_EXPIRY_INFO);
                int RANK_FOR_UNLIMITED_QUOTA = -1;
                int quota;
                String flatFormat = formatShort.replace("[]", format);
                // The count comes from the activity, not from books.size().
                int size = activity.getBookCount();
                String convertDisplay = flatFormat.replace("?", Integer.toString(size));

                int rank = membership.getRank();
                if(rank == RANK_FOR_UNLIMITED_QUOTA){
                    quota=AppConstants.maxCount;
                }else{
                    quota=rank;
                }

                String finalConvertString = convertDisplay.replace("@", Integer.toString(quota));
                messageText.setText(finalConvertString);
            } else if (status.equals("expired") && type.equals("library")) {
                messageText.setText(getString(R.string.BOOKSHELF_LIBRARY_MEMBERSHIP_EXPIRED));
            } else if (status.equals("expired") && type.equals("organization")) {
                // An expired organization membership makes the activity rebuild its tabs and
                // leaves the text as set earlier.
                activity.rebuildTabs();
            } else if (status.equals("expired")) {
                messageText.setText(getString(R.string.BOOKSHELF_MEMBERSHIP_EXPIRED));
            }
        }

        // The extend button and separator are hidden for portal and organization and shown for
        // library. For eReader 1.0, the support message replaces the text when there are books;
        // otherwise the text and the sort button are hidden.
        if (type.equals("portal") || (type.equals("organization"))) {
            extendMembershipButton.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        } else if (type.equals("library")) {
            extendMembershipButton.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
       } else if(type.equals("eReader 1.0")){
           if ( books != null && books.size() > 0 ) {
               messageText.setText ( getString ( R.string.op1SupportMessage ) );
           } else {
               sortByButton.setVisibility ( View.GONE );
               messageText.setVisibility(View.GONE);
           }
        }
        messageText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView text = (TextView)v;
               if(text.getText().length() > 0){

               }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; bindViews still looks up
        // the fields through the activity.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.activity_bookshelf, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the current singleton clears the static reference, so destroying an older instance
        // does not drop a newer one.
        if (sInstance == this)
            sInstance = null;
    }
}
