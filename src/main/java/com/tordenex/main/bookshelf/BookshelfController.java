/*
 * Keeps the bookshelf's in-memory model: a master list of Book objects, the user's memberships,
 * and per-type lists (portal, library, organization, eReader) filtered from the master list, then
 * sorted or narrowed by search text. Data arrives asynchronously. The database helper and file
 * downloader report events to update(), and background tasks call server endpoints and apply the
 * replies on the main thread, merging books, memberships, bookmarks and annotations into both the
 * database and the model. A typical path runs from loadBookshelf to the BOOKSHELF_DATA_FETCHED
 * event, which wraps rows into Books and rebuilds the lists; a server refresh through
 * uploadBookshelfState and applyBookshelfResponse then inserts or updates books and rebuilds
 * again. C3 is the only place dbHelper and fileDownloader are assigned, and many public methods
 * also need currentBook set through selectBook or setCurrentBook.
 */
package com.tordenex.main.bookshelf;

import android.os.AsyncTask;
import android.util.Log;

import com.taldatra.util.AppUtils;
import com.taldatra.util.ArchiveReader;
import com.taldatra.util.FileDownloader;
import com.taldatra.util.ImageCacheLoader;
import com.tordenex.bookshelf.BackgroundTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Membership;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.ReaderSettings;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.mediator.OpenPageFacade;

import app.ui.dialog.LoadingDialog;
import app.core.event.AppEvent;
import app.common.net.HttpClient2;
import app.bookshelf.data.model.Highlight;
import app.download2.AppConstants;
import app.download2.StorageKeys;
import app.download2.StoragePaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as an Observer of the database helper, the file downloader and every Book it creates, so
 * all of their events arrive in update().
 */
public class BookshelfController extends f.a.a.a.c.e.a_2 implements f.a.a.a.b.g_2, Observer
{
	/**
	 * Taken from OpenPageFacade in the constructor; used to look up proxies by key ("USER_PROXY",
	 * "DOWNLOAD_PROXY") through O3 and to pass server error codes and messages to R3.
	 */
	private final f.a.a.a.c.b.a_2	mediator;

	/**
	 * Raw rows from the last BOOKSHELF_DATA_FETCHED event; books is rebuilt from them.
	 */
	private ArrayList<JSONObject>	bookJsonList	= new ArrayList<>();
	/**
	 * Master list of every known book; the per-type lists below are filtered views taken from it
	 * by subscription type.
	 */
	private ArrayList<Book>			books			= new ArrayList<>();
	/**
	 * The open book; many public methods dereference it without checking, so it must be set first.
	 */
	private Book					currentBook;

	private OpenPageDatabaseHelper	dbHelper;
	private ArchiveReader			archiveReader;
	private FileDownloader			fileDownloader;

	/**
	 * Set when BOOKDETAIL_NO_DATA starts a local detail read, reported with BOOKDETAIL_FETCHED,
	 * then reset.
	 */
	private Boolean					fetchedFromServer	= false;

	/**
	 * Whether the bookmarks hold changes not yet sent to the server; it is passed to every
	 * saveBookmarks call and gates getBookmarksForSync.
	 */
	private Boolean					dirty				= false;
	private StoragePaths			storagePaths		= null;
	/**
	 * Read by isSupportedBookType; setFilters must supply it before applyMemberships runs with
	 * filtersEnabled true.
	 */
	private String[]				filters;
	private JSONObject				pendingObject		= null;

	/**
	 * Null until memberships are loaded or defaulted; rebuildBookLists does nothing while it is
	 * null.
	 */
	private ArrayList<Membership>	memberships			= null;
	/**
	 * The four per-type lists stay null until rebuildBookLists sees a membership of that type.
	 */
	private ArrayList<Book>			portalBooks			= null;
	private ArrayList<Book>			libraryBooks		= null;
	private ArrayList<Book>			organizationBooks	= null;
	private ArrayList<Book>			eReaderBooks		= null;
	private UserProfile				userProfile			= null;

	/**
	 * An empty string means no search filter; refilterBooks returns early on it.
	 */
	private String					searchText			= "";

	/**
	 * Set when the search text is cleared, so the next applyBookshelfResponse rebuilds the lists
	 * even when the server returns no books.
	 */
	private Boolean					forceRefresh		= false;

	/**
	 * Chooses which default memberships applyMemberships creates.
	 */
	private Boolean					filtersEnabled		= true;

	/**
	 * Index of the last entry in libraryBooks, which after a rebuild is the placeholder book with
	 * id "0".
	 */
	private int						cursor				= 0;
	/**
	 * Written by the date and progress sorts with the current list's type key; the progress
	 * comparator reads it at compare time.
	 */
	private String					sortType;
	/**
	 * Passed to every populateFromJson call; set by setShowSecuredEnrichment.
	 */
	private boolean					populateOption		= false;

	/**
	 * Book ids of the shared plan; filterBooksByType keeps only these when both plan flags are
	 * true.
	 */
	private final ArrayList<String>	listOfBooks			= new ArrayList<String>();

	private boolean					sharedPlanEnabled	= false;

	private boolean					sharedPlanActive	= false;

	/**
	 * Appended to the plan URL in fetchPlanBooks; it is reused when the request object carries no
	 * planId.
	 */
	private String					planId				= "";

	private String					subjectName			= "";

	/**
	 * When true, eReader-type books from the server bypass the normal insert and go through
	 * replaceLibraryBooks into a separate table.
	 */
	private Boolean eReaderEnabled = false;

	/**
	 * Set after a shared plan bookshelf loads; cleared by onBookshelfRefreshed.
	 */
	private boolean	refreshPending		= false;

	/**
	 * Picks between resetting annotation ranges and deleting annotations on changed spines, and
	 * decides whether syncBookDetail fetches the TOC first.
	 */
	private boolean	rangeResetEnabled	= true;

	/**
	 * Stores only the storage paths and the mediator; dbHelper and fileDownloader stay null until
	 * C3 runs.
	 */
	public BookshelfController(String msg)
	{
		super(msg);
		this.storagePaths = StoragePaths.getInstance();
		bookJsonList = new ArrayList<JSONObject>();
		mediator = OpenPageFacade.getInstance();
	}

	/**
	 * Builds a one-entry array holding an active organization subscription with
	 * CAN_SHARE_TO_SERVER false. wrapBooks gives it to rows that have no subscriptions, so
	 * filterBooksByType still files them under organization.
	 */
	private JSONArray createDefaultSubscriptions() {
		JSONArray subscriptions = new JSONArray();
		JSONObject sub = new JSONObject();
		try {
			sub.put("type", "organization");
			sub.put("id", "");
			sub.put("status", "active");
			sub.put("expiry", "Sat Nov 09 2115 23:59:00.000 IST");
			sub.put("startDate", "Fri Nov 13 2015 00:01:00.000 IST");
			sub.put("CAN_SHARE_TO_SERVER", false);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		subscriptions.put(sub);
		return subscriptions;
	}

	/**
	 * Same default organization subscription without the share flag; used for rows saved from a
	 * shared plan bookshelf and for eReader library rows.
	 */
	private JSONArray createDefaultSubscriptionsNoFilter() {
		JSONArray subscriptions = new JSONArray();
		JSONObject sub = new JSONObject();
		try {
			sub.put("type", "organization");
			sub.put("id", "");
			sub.put("status", "active");
			sub.put("expiry", "Sat Nov 09 2115 23:59:00.000 IST");
			sub.put("startDate", "Fri Nov 13 2015 00:01:00.000 IST");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		subscriptions.put(sub);
		return subscriptions;
	}

	/**
	 * Merges server bookmarks into the stored ones for a book. Server items whose id is not stored
	 * come first, then every stored item, so a stored copy wins when ids clash. Example: server
	 * [a, b] and stored [b(dirty)] give [a, b(stored)] with dirty true. An empty server list saves
	 * nothing, and with nothing stored the server list is saved as clean.
	 */
	private void mergeBookmarks(JSONArray bookmarks, String bookId) {
		JSONArray dbItems = null;
		JSONObject dbItemsObJ = dbHelper.getBookmarks(bookId);
		// Local flag that shadows the field; it is copied into the field through setDirty before
		// saving.
		Boolean dirty = false;
		try {
			if( dbItemsObJ.has("isDirty") ) {
				dirty = dbItemsObJ.getBoolean("isDirty");
			}
			if( dbItemsObJ.has("bookmarksData") ) {
				dbItems = dbItemsObJ.getJSONArray("bookmarksData");
			}
			else{
				dbItems = new JSONArray();
			}
		} catch (JSONException e) {
			dbItems = null;
			e.printStackTrace();
		}
		JSONArray finalArray = new JSONArray();
		if( bookmarks.length() > 0 ) {
			if( dbItems.length() > 0 ) {
				try {
					for( int i=0; i < bookmarks.length(); i++ ) {
						JSONObject json = bookmarks.getJSONObject(i);
						Boolean exists = containsBookmarkId(json.getString("id"), dbItems);
						if( !exists ) {
							finalArray.put(json);
							// Adding any new server item resets the flag, so afterwards only the
							// stored items' isDirty and isDeleted decide it; if every server id
							// already exists, the flag read from the database is kept.
							dirty = false;
						}
					}
					for( int i=0; i < dbItems.length(); i++ ) {
						JSONObject json = dbItems.getJSONObject(i);
						finalArray.put(json);
						if( json.getBoolean("isDirty") || json.getBoolean("isDeleted")) {
							dirty = true;
						}
					}
					setDirty(dirty);
					dbHelper.saveBookmarks(finalArray, bookId, dirty);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				setDirty(false);
				dbHelper.saveBookmarks(bookmarks, bookId, false);
			}

		}
	}

	/**
	 * Linear scan by id; entries that fail to parse are skipped rather than stopping the search.
	 */
	private boolean containsBookmarkId(String anId, JSONArray bookmarks) {
		boolean found = false;
		for( int i=0; i<bookmarks.length(); i++ ) {
				try {
					JSONObject json = bookmarks.getJSONObject(i);
					String id = json.getString("id");
					if( id.equals(anId)) {
						found = true;
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

		}
		return found;
	}


	// Stores each file of a file annotation in the upload and download tables
	private void saveFilesFromJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			String annotationId = json.getString("id");
			String bookId = json.getString("bookId");
			JSONArray array = json.getJSONArray("files");
			for( int i=0, size = array.length(); i < size; i++ ) {
				JSONObject listJson = array.getJSONObject(i);
				// The file's own id moves to fileId and the annotation id takes its place, so
				// every file row points back to its parent annotation.
				listJson.put("fileId", listJson.getString("id"));
				listJson.put("id", annotationId);
				listJson.put("bookId", bookId);
				try {
					// Same status 3, clean, not downloaded markers that saveVoiceAnnotation uses
					// for server-sourced annotations.
					listJson.put("status", 3);
					listJson.put("isDirty", false);
					listJson.put("downloadStatus", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dbHelper.insertAnnotationUpload(listJson);
				dbHelper.insertAnnotationDownload(listJson);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The only place dbHelper and fileDownloader are assigned, so it must run before any method
	 * that uses them. Observing the downloader is how the cover download results reach update().
	 */
	@Override
	protected void C3(String aNotificationName) {
		super.C3(aNotificationName);
		this.dbHelper = OpenPageDatabaseHelper.getInstance();
		this.fileDownloader = FileDownloader.getInstance();
		if (fileDownloader != null)
			fileDownloader.addObserver(this);
	}

	public Book getCurrentBook() {
		return currentBook;
	}

	public ArchiveReader getBookArchive() {
		return archiveReader;
	}

	/**
	 * The first argument names the book directory and the png file; the second is the download
	 * source. Completion arrives as successLoadingCoverImageForRedeem, and applyRedeemCover then
	 * puts the file on currentBook.
	 */
	public void loadRedeemCover(String coverUrl, String coverPath) {
		String bookPath = storagePaths.getBookDirectory(coverUrl);
		String fileName = coverUrl + AppConstants.pngExtension;
		fileDownloader.download(coverPath, bookPath, fileName,
				"successLoadingCoverImageForRedeem");
	}

	/**
	 * Fetches a plan on a background thread. Unless the reply has an error, its listOfBooks is
	 * copied into the given object, stored by storeSharedPlan, and the object is passed to A3 as
	 * populateSharedPrefernce.
	 */
	public void fetchPlanBooks(final JSONObject object) {

		class BookshelfAsync extends BackgroundTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {
				final HttpClient2 client = new HttpClient2();
				if( object.has("planId")) {
					// Without a planId in the object the stored planId is used;
					// applyBookshelfResponse relies on this when it passes an empty object.
					planId = object.optString("planId");
				}
				return client.get(ApiUrls.getPlanUrl() + planId);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null && !result.equals("")) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						if( jsonObj.has("error")) {
							int errorCode = jsonObj.getInt("error");
							mediator.R3("INITIALIZE_EXCEPTION_HANLDER", errorCode, jsonObj.optString("message"));

						}
						else {
							if (jsonObj.has("listOfBooks")) {
								JSONArray array = jsonObj.getJSONArray("listOfBooks");
								object.put("listOfBooks", array);
							}
							storeSharedPlan(object);
							A3("populateSharedPrefernce", object);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		final BookshelfAsync task = new BookshelfAsync();
		task.execute();
	}

	/**
	 * Replaces listOfBooks with the string form of each entry and refreshes planId and
	 * subjectName. optString yields an empty string for a missing key. An object without
	 * listOfBooks throws inside the try, leaving the list cleared.
	 */
	private void storeSharedPlan(JSONObject object) {

		try {

			if (!listOfBooks.isEmpty()) {
				listOfBooks.clear();
			}
			if (object != null && !object.equals("")) {
				JSONArray array = object.getJSONArray("listOfBooks");
				for (int i = 0; i < array.length(); i++) {
					listOfBooks.add(array.get(i).toString());
				}

				planId = object.optString("planId");
				subjectName = object.optString("subjectName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts an empty books array plus any filters to the bookshelf endpoint while a loading dialog
	 * is shown. On a reply without error it sets refreshPending and hands the reply to
	 * applySharedPlanBookshelf.
	 */
	public void fetchSharedPlan(final Boolean fromServer) {

		class BookshelfAsync extends BackgroundTask<Void, Void, String> {
			private final JSONArray	emptyArray	= null;
			private final JSONObject dataObj = null;
			final LoadingDialog loadingDialog = LoadingDialog.getInstance();

			@Override
			protected String doInBackground(Void... params) {
				final HttpClient2 client = new HttpClient2();
				JSONObject json = new JSONObject();
				try {
					json.put("books", new JSONArray());
					addFiltersToRequest(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return client.post(ApiUrls.getBookshelfUrl(),
						json.toString(), emptyArray);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Dismissed before the result is checked, so the dialog closes for null, error and
				// success replies alike.
				loadingDialog.dismiss();
				if (result != null && !result.equals("")) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						if( jsonObj.has("error")) {
							String msg = jsonObj.optString("error");
							mediator.R3("INITIALIZE_EXCEPTION_HANLDER", msg, jsonObj.optString("message"));
						}
						else {
							refreshPending = true;
							applySharedPlanBookshelf(jsonObj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingDialog.show("Loading...", "", false);
			}
		}
		final BookshelfAsync task = new BookshelfAsync();
		task.execute();
	}

	/**
	 * Merges the reply's memberships, registers for database events and saves the books with the
	 * no-filter default subscriptions; the database reports the outcome through update().
	 */
	private void applySharedPlanBookshelf(JSONObject jsonObj) {
		JSONArray array = jsonObj.optJSONArray("books");
		applyMemberships(jsonObj.optJSONArray("membership"));
		dbHelper.addObserver(this);
		if (eReaderEnabled) {
			dbHelper.clearOp1Library();
		}
		dbHelper.saveBookshelf(array, eReaderEnabled, createDefaultSubscriptionsNoFilter());
	}

	/**
	 * Removes every eReader-type book from books and clears the stored eReader table, then inserts
	 * each server entry into the table and into books, observed and with default subscriptions.
	 * eReaderBooks is emptied here and is filled again by the next rebuildBookLists.
	 */
	private void replaceLibraryBooks(JSONArray array) {

		for (int i = 0; i < books.size(); i++) {
			Book aBook = books.get(i);
			if (aBook.getType().equals("eReader 1.0")) {
				books.remove(aBook);
				// Stepping back keeps the index on the element that shifted into the removed slot,
				// so consecutive eReader books are all removed.
				i--;
			}
		}
		if( eReaderBooks != null ) {
			eReaderBooks.clear();
		}


		dbHelper.clearOp1Library();
		if( array != null ) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject bookJson = array.getJSONObject(i);

					bookJson.put("subscriptions", createDefaultSubscriptionsNoFilter());
					dbHelper.insertOp1Library(bookJson);
					Book book = new Book();
					book.populateFromJson(bookJson, populateOption);
					// Reuses a cover already on disk instead of waiting for a download.
					prepareBookLocation(book);
					books.add(book);

					book.addObserver(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Packs memberships and the four per-type lists into one object keyed by type name; with
	 * org.json, putting a null list removes its key.
	 */
	private JSONObject getMembershipState() {
		JSONObject membershipState = new JSONObject();

		try {
			membershipState.put("membership", memberships);
			membershipState.put("portal", portalBooks);
			membershipState.put("library", libraryBooks);
			membershipState.put("organization", organizationBooks);
			membershipState.put("eReader 1.0", eReaderBooks);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return membershipState;
	}

	private void applyMembershipArray(JSONArray memberships2) {
		applyMemberships(memberships2);
	}

	/**
	 * Replaces the membership list with one built from each object in the array; fed by
	 * MEMBERSHIP_INFO_FETCHED.
	 */
	private void loadMemberships(JSONArray object) {
		memberships = new ArrayList<Membership>();
		try {
			for (int i = 0, size = object.length(); i < size; i++) {
				JSONObject membJson = (JSONObject) object.get(i);
				addMembership(membJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String getAudioId(String id) {
		return dbHelper.getAudioIdForAnnotation(id);
	}

	/**
	 * Keeps books that hold a subscription of the given type, in master-list order. When both
	 * shared plan flags are true, only books whose id appears in listOfBooks pass.
	 */
	private ArrayList<Book> filterBooksByType(String type) {
		ArrayList<Book> temp = new ArrayList<Book>();
		ArrayList<Subscription> subs;
		for (int i = 0; i < books.size(); i++) {
			Book aBook = books.get(i);

			subs = aBook.getSubscriptions();
			if (subs != null) {
				for (int j = 0; j < subs.size(); j++) {
					Subscription sub = subs.get(j);

					if (sub.getType().equals(type)) {
						if (sharedPlanEnabled && sharedPlanActive) {
							if (listOfBooks.contains(aBook.getBookId())) {
								temp.add(aBook);
							}
						} else {
							temp.add(aBook);
						}
					}
				}
			}
		}
		return temp;
	}

	/**
	 * Marks a server voice annotation as synced, clean and not yet downloaded, then writes it to
	 * both the upload and download tables.
	 */
	private void saveVoiceAnnotation(JSONObject aJson) {
		try {
			aJson.put("status", 3);
			aJson.put("isDirty", false);
			aJson.put("downloadStatus", 0);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		dbHelper.insertAnnotationUpload(aJson);
		dbHelper.insertAnnotationDownload(aJson);
	}

	/**
	 * Posts the reading location to the last-read endpoint with the caller's headers; only an
	 * error reply is acted on, by passing it to R3.
	 */
	private void sendBookmarkRequest(final String location, final String bookId, final Map<String, String> headers) {
		class LoadToc extends BackgroundTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {
				return new HttpClient2().postWithHeaders(
						ApiUrls.getLastReadUrl(bookId), location, null, headers);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null && !result.equals("")) {
					try {
						JSONObject jsonobj = new JSONObject(result);

						if( jsonobj.has("error")) {
							int res = jsonobj.getInt("error");
							mediator.R3("INITIALIZE_EXCEPTION_HANLDER", res, jsonobj.optString("message"));

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}
		final LoadToc task = new LoadToc();
		task.execute();
	}

	/**
	 * The location goes into the book's groups and the database's lastReadLocation;
	 * getBookTimestamp later parses that same string for the date sort. The server is told only
	 * when the reader connection is set up and ReaderSettings.visible is true.
	 */
	public void saveReadingPosition(String bookId, String location,
			boolean readerConnectionSetUp, Map<String, String> authTokenHeader) {
		try {
			currentBook.setGroups(location);
			dbHelper.updateLibraryField(bookId, "lastReadLocation", location);

			if( readerConnectionSetUp && ReaderSettings.visible) {
				sendBookmarkRequest(location, bookId, authTokenHeader);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The database keeps the settings as a JSON string inside a wrapper object, while the model
	 * keeps the object itself; the model update always goes to currentBook.
	 */
	public void saveSettings(String bookId, JSONObject settings) {
		JSONObject updatedSettings = new JSONObject();

		try {
			updatedSettings.put("settings", settings.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dbHelper.updateBookExtraParam(bookId, "settings", updatedSettings);
		currentBook.setSettings(settings);
	}

	/**
	 * Sorts each non-null per-type list in place, since the array holds the list references
	 * themselves. Titles are trimmed and lower-cased; "ascending" gives A to Z and any other value
	 * the reverse. Returns 0 in every case.
	 */
	public int sortBooksByTitle(final String sortType) {
		Object[] objs = { libraryBooks, portalBooks, organizationBooks, eReaderBooks};
		for (Object val : objs) {
			ArrayList<Book> aList = (ArrayList<Book>) val;
			if( aList != null ) {
				try {
					Collections.sort(aList, new Comparator<Book>() {
					    @Override
						public int compare(Book lhs, Book rhs) {
					        String lTitle = lhs.getTitle().trim();
					        lTitle = lTitle.toLowerCase();
					        String rTitle = rhs.getTitle().trim();
					        rTitle = rTitle.toLowerCase();
					        // This brace-less if owns the whole if/else below, so the final return
					        // 0 is reached only when a title is empty, which makes such books
					        // compare equal.
					        if (!lTitle.equals("") && !rTitle.equals(""))
					        	if( sortType.equals("ascending")) {
					        		return lTitle.compareTo(rTitle);
					        	}
					        	else {
					        		return rTitle.compareTo(lTitle);
					        	}
					    	return 0;
					    }
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	/**
	 * On first launch, or when the bookmark is already dirty, it is dropped outright; otherwise it
	 * is marked dirty and deleted, so getBookmarkLists reports its id in the deleted list at the
	 * next sync.
	 */
	public void removeBookmark(String hId) {
		Boolean firstLaunch = AppGlobals.isFirstLaunch;
		String oId = AppGlobals.openBookId;

		ArrayList<Highlight> highlights = currentBook.getHighlights();
		int size = highlights.size();
		for (int i = 0; i < size; i++) {
			if (highlights.get(i).getId().equals(hId)) {
				Boolean isDel = highlights.get(i).isDirty();
				if (!firstLaunch && !isDel) {
					highlights.get(i).setDirty(true);
					highlights.get(i).setDeleted(true);
				} else {
					highlights.remove(highlights.get(i));
				}

				setDirty(true);
				break;
			}
		}

		JSONArray bookmarksArray = currentBook.getHighlightsJson(false);

		// With no bookmarks left there is nothing to sync, so the flag is cleared before saving.
		if (bookmarksArray == null || bookmarksArray.length() <= 0) {
			setDirty(false);
		}

		// The bookmarks are stored under AppGlobals.openBookId.
		dbHelper.saveBookmarks(bookmarksArray, oId, isDirty());
		// On first launch, an emptied list is announced through z3 as updateBookmarksTab.
		if (bookmarksArray.length() < 1 && firstLaunch) {
			z3("updateBookmarksTab");
		}
	}

	/**
	 * An open book takes precedence, so bookId selects the book only when none is open; it still
	 * chooses the row being saved.
	 */
	private void refreshBookmarks(String bookId) {
		Book book = (currentBook == null) ? findBookById(bookId)
				: currentBook;
		JSONArray bookmarksArray = book.getHighlightsJson(false);
		dbHelper.saveBookmarks(bookmarksArray, bookId, isDirty());
	}

	/**
	 * Prefixes fileName with the folder of the package document, dropping a leading slash.
	 * Example: "/OEBPS/content.opf" and "toc.json" give "OEBPS/toc.json"; a package path with no
	 * slash leaves fileName unchanged.
	 */
	public String resolveBookFile(String fileName, Book aBook) {

		String packageDocPath = aBook.getPackageDocPath();
		if (packageDocPath.indexOf("/") == 0) {
			packageDocPath = packageDocPath.substring(1);
		}
		if (packageDocPath.contains("/")) {
			int lastIndx = packageDocPath.lastIndexOf('/');
			String temp = packageDocPath.substring(0, lastIndx + 1);
			fileName = temp + fileName;
		}

		return fileName;
	}

	/**
	 * Serialises each enrichment item of the current book; items whose JSON fails to parse are
	 * skipped.
	 */
	public String getBookmarksJson() {
		final JSONArray items = new JSONArray();
		Book book = getCurrentBook();
		final ArrayList<ContentItem> bookmarksList = book.getEnrichmentItems();
		for (ContentItem item : bookmarksList) {
			JSONObject anObject = null;
			try {
				anObject = new JSONObject(item.toJson());
				items.put(anObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return items.toString();
	}

	public void reloadBookmarks() {
		JSONArray bookmarksArray = currentBook.getHighlightsJson(false);
		dbHelper.saveBookmarks(bookmarksArray, currentBook.getBookId(), isDirty());
	}

	/**
	 * Returns the first case-insensitive match, or null.
	 */
	public Book findBookByIsbn(String isbn) {
		int size = books.size();
		Book book;
		for (int i = 0; i < size; i++) {
			book = books.get(i);
			String bookIsbn = book.getIsbn();
			if (bookIsbn.equalsIgnoreCase(isbn)) {
				return book;
			}
		}
		return null;
	}

	public void setCurrentBook(Book book) {
		currentBook = book;
	}

	/**
	 * Case-insensitive match on id; null when absent, which several callers do not check.
	 */
	public Book findBookById(String bookId) {
		int size = books.size();
		Book book;
		for (int i = 0; i < size; i++) {
			book = books.get(i);
			if (book.getBookId().equalsIgnoreCase(bookId)) {
				return book;
			}
		}
		return null;
	}

	/**
	 * Looks the book up only when it differs from the open one; a book with download status 1 then
	 * has its TOC, enrichments and quizzes loaded.
	 */
	public void selectBook(String bookId) {
		if (currentBook == null || !currentBook.getBookId().equals(bookId))
			currentBook = findBookById(bookId);

		if( currentBook != null && currentBook.getDownloadStatus() == 1 ) {
			loadBookContent(currentBook, "all", true);
		}
	}

	public ArrayList<Book> getBooks() {

		return books;
	}

	public void setReadOnly(Boolean b) {
		currentBook.setAutoDownload(b);
	}

	public Highlight findBookmarkById(String bookmarkId) {
		ArrayList<Highlight> highlights = currentBook.getHighlights();
		int size = highlights.size();
		Highlight bookmark;
		for (int i = 0; i < size; i++) {
			bookmark = highlights.get(i);
			if (bookmark.getId().equals(bookmarkId)) {
				return bookmark;
			}
		}
		return null;
	}

	/**
	 * Acts only for profile role "3". It takes the subscription matching aBookId, or the first one
	 * when no id is given; INSTRUCTOR access sets userRoleCode to "2" and anything else to "1".
	 * Other roles leave userRoleCode unchanged.
	 */
	public void updateUserRole(String aBookId) {
		UserProxy userProxy = (UserProxy) mediator
				.O3("USER_PROXY");
		if (userProxy.getProfile().getRole()
				.equals("3")) {
			Subscription instructorSubscription = null;

			if( aBookId != null && !aBookId.equals("")) {
				instructorSubscription = currentBook.findSubscription(aBookId);
			}
			else {
				instructorSubscription = currentBook.getSubscriptions().get(0);
			}

			if (instructorSubscription.getAccessLevel()
					.equalsIgnoreCase("INSTRUCTOR")) {
				AppGlobals.userRoleCode = "2";
			} else {
				AppGlobals.userRoleCode = "1";
			}
		}
	}

	public JSONObject getBookshelfState() {
		return getMembershipState();
	}

	/**
	 * Clearing the text forces the next server reply to rebuild the lists.
	 */
	public void setSearchText(String st) {
		searchText = st;
		if( st.equals("") ) {
			forceRefresh = true;
		}
	}

	public String getSearchText() {
		return searchText;
	}

	/**
	 * Returns the highlights for syncing only while dirty; otherwise an empty array, so clean
	 * bookmarks are never re-sent.
	 */
	public JSONArray getBookmarksForSync() {
		JSONArray emptyBookmarksArray = new JSONArray();
		JSONArray bookmarksArray = (isDirty()) ? currentBook
				.getHighlightsJson(true) : emptyBookmarksArray;

		return bookmarksArray;
	}

	public JSONArray getCachedData() {
		return dbHelper.getSessionAnnotationIds();
	}

	public void setShowSecuredEnrichment(boolean aFlag) {
		populateOption = aFlag;
	}


	public void setOp1Support(Boolean trueFlag) {
		eReaderEnabled = trueFlag;
	}

	public JSONObject getReadingState() {
		return currentBook.getSettings();
	}

	/**
	 * Index 0 holds dirty, non-deleted bookmarks as JSON to create; index 1 holds the ids of
	 * dirty, deleted ones. Clean bookmarks are in neither.
	 */
	public ArrayList<JSONArray> getBookmarkLists() {
		ArrayList<JSONArray> aList = new ArrayList<JSONArray>();

		JSONArray created = new JSONArray();
		JSONArray deleted = new JSONArray();

		ArrayList<Highlight> bookmarks = currentBook.getHighlights();
		Highlight bkmk;

		for (int i = 0, size = bookmarks.size(); i < size; i++) {
			bkmk = bookmarks.get(i);
			if (bkmk.isDirty()) {
				if (bkmk.isDeleted()) {
					deleted.put(bkmk.getId());
				} else {
					created.put(bkmk.toJson(true));
				}

			}

		}

		aList.add(created);
		aList.add(deleted);
		return aList;
	}

	public void setPendingObject(JSONObject aJson) {
		pendingObject = aJson;
	}

	public JSONObject getPendingObject() {
		return pendingObject;
	}

	// Keeps the placeholder book (id "0") and books whose isbn, author, title or description match the search text
	private ArrayList<Book> filterBySearchText(ArrayList<Book> listToFilter) {

		// An empty search text matches every book, because contains("") is true; a null list
		// passes through as null.
		final String currSearchTxt = searchText.toLowerCase();
		if (listToFilter == null)
			return null;
		ArrayList<Book> list = new ArrayList<Book>();
		Book book;
		String isbn;
		String author;
		String title;
		String desc = "";

		for (int i = 0; i < listToFilter.size(); i++) {
			book = listToFilter.get(i);

			if (book.getBookId().equals("0")) {
				list.add(book);
				continue;
			}

			isbn = book.getIsbn().toLowerCase();
			author = book.getAuthor().toLowerCase();
			title = book.getTitle().toLowerCase();

			desc = "";
			if (book.getDescription() != null) {
				desc = book.getDescription().toLowerCase();
			}

			if (isbn.contains(currSearchTxt) || author.contains(currSearchTxt)
					|| title.contains(currSearchTxt)
					|| desc.contains(currSearchTxt)) {
				list.add(book);
			}
		}

		return list;
	}

	/**
	 * The part of the message after "ajax" is the request path. A path containing QuizService
	 * keeps only what follows it and targets the quiz host; otherwise the base host is used.
	 * Example: "xajax/statePOST:{}" sends a POST to the base host plus "/state" with body "{}";
	 * without "POST" the path is fetched with GET.
	 */
	public String requestAjax(String message) {
		final String separator = "ajax";
		final String[] hostAndPath = message.split(separator);
		String host;
		String path = hostAndPath[1];

		final String quizIndicator = "QuizService";
		JSONObject jsonObject = null;
		Boolean post = false;
		if (path.contains(quizIndicator)) {
			path = path.split(quizIndicator)[1];
			host = ApiUrls.quizUrl;
		} else {
			host = ApiUrls.baseUrl;
		}

		if (path.indexOf("POST") != -1) {
			String[] splits = path.split("POST:");
			path = splits[0];
			post = true;
			try {
				// The body after "POST:" is URL-decoded as UTF-8 before it is parsed as JSON.
				message = URLDecoder.decode(splits[1], "UTF-8");
				jsonObject = new JSONObject(message);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		String urlPath = host + path;
		HttpClient2 client = new HttpClient2();

		if (post) {
			return client.post(urlPath,
					jsonObject.toString(), null);
		} else {
			return client.get(urlPath);
		}
	}

	/**
	 * Downloads the cover of the book with this id into its directory as id plus png extension.
	 * Completion arrives as successLoadingCoverImage, and applyCoverImage recovers the id from the
	 * file name. An unknown id downloads nothing.
	 */
	public void loadCoverImage(String imgName) {
		String coverPath = storagePaths.getBookDirectory(imgName);
		String fileName = imgName + AppConstants.pngExtension;
		Book aBook = findBookById(imgName);
		if( aBook != null ) {
			String coverUrl = aBook.getCover();
			fileDownloader.download(coverUrl, coverPath, fileName,
					"successLoadingCoverImage");
		}
	}

	/**
	 * Returns the book's last sync time; the id must belong to a known book.
	 */
	public String getBookPlan(String id) {
		return findBookById(id).getLastSyncTime();
	}

	public void refreshBookshelf() {
		rebuildBookLists();
		updateBookCursor();
		A3("UPDATED_BOOKSHELF", getMembershipState());
	}

	/**
	 * Sorts each non-null per-type list newest first by the timestamp stored in the book's groups
	 * JSON.
	 */
	public void sortBooksByDate() {
		Object[] objs = { libraryBooks, portalBooks, organizationBooks,
				eReaderBooks };
		String[] keyNames = { "library", "portal", "organization",
				"eReader 1.0" };
		for (int i = 0; i < objs.length; i++) {
			ArrayList<Book> currentList = (ArrayList<Book>) objs[i];
			if( currentList != null ) {
				sortType = keyNames[i];

				try {
					Collections.sort(currentList, new Comparator<Book>() {
						@Override
						public int compare(Book leftBook, Book rightBook) {

							try {

								String lhsStr = getBookTimestamp(leftBook);
								String rhsStr = getBookTimestamp(rightBook);

								Long lhsDate = AppUtils.getInstance().parseTimestamp(lhsStr);
								Long rhsDate = AppUtils.getInstance().parseTimestamp(rhsStr);

								Long lhs = lhsDate;
								Long rhs = rhsDate;

								return rhs.compareTo(lhs);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return 0;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the timestamp field of the groups JSON, or an empty string when groups is null,
	 * empty, not JSON or has no timestamp.
	 */
	private String getBookTimestamp(Book book) {
		String str = book.getGroups();

		String timestr = "";

		if (str != null) {
			try {
				if (!str.equals("")) {
					JSONObject subJson = new JSONObject(str);

					if (subJson.has("timestamp")) {
						timestr = subJson.getString("timestamp");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return timestr;
	}

	/**
	 * Sorts each list newest first by the start date of the book's subscription for that list's
	 * type. sortType is set before each sort because the comparator reads it while sorting. Pairs
	 * with a missing subscription or a zero date compare equal. Returns 0 in every case.
	 */
	public int sortBooksByProgress() {
		Object[] objs = { libraryBooks, portalBooks, organizationBooks,
				eReaderBooks };
		String[] keyNames = { "library", "portal", "organization",
				"eReader 1.0" };
		for (int i = 0; i < objs.length; i++) {
			ArrayList<Book> currentList = (ArrayList<Book>) objs[i];
			if( currentList != null ) {
				sortType = keyNames[i];
				try {
					Collections.sort(currentList, new Comparator<Book>() {
					    @Override
						public int compare(Book lhs, Book rhs) {
					        try {
								Subscription lTitle = lhs
										.findSubscription(sortType);
								Subscription rTitle = rhs
										.findSubscription(sortType);


								if (lTitle != null && rTitle != null) {
									String lhsStr = lTitle.getStartDate();
									String rhsStr = rTitle.getStartDate();
									AppUtils utils = AppUtils.getInstance();
									Long lhsDate = utils.parseTimestamp(lhsStr);
									Long rhsDate = utils.parseTimestamp(rhsStr);

									if (lhsDate.longValue() != 0L && rhsDate.longValue() != 0L) {
										return rhsDate.compareTo(lhsDate);
									}
								}
								return 0;
							} catch (Exception e) {
								e.printStackTrace();
								return 0;
							}
					    }
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	/**
	 * Example: source URL S and package path "OEBPS/content.opf" give "OEBPS//TOCData.json",
	 * collapsed to "OEBPS/TOCData.json", then S plus that. The collapse runs before S is prefixed,
	 * so the double slash of a URL scheme in S is untouched.
	 */
	protected String buildTocUrl(Book aBook) {
		String path = aBook.getPackageDocPath();
		if (path.contains("/")) {
			final int parentDirIndex = path.lastIndexOf('/');
			String temp = path.substring(0, parentDirIndex + 1);
			path = temp;
		} else {
			path = "";
		}
		path += "/TOCData.json";
		path = path.replace("//", "/");
		path = aBook.getSrcUrl() + path;
		return path;
	}

	/**
	 * Stores the server's shared reading data both in the model's groups and as the database's
	 * lastReadLocation.
	 */
	private void saveLastReadLocation(Book aBook, String sharedData) {
		aBook.setGroups(sharedData);
		dbHelper.updateLibraryField(aBook.getBookId(), "lastReadLocation",
				sharedData);
	}

	/**
	 * Posts the access code, plus the book id when given, to the book access endpoint; the reply
	 * goes to handleUpdateResponse.
	 */
	public void validateCode(final String code, final boolean fromRedeem,
			final String bookId) {


		class ActivateBrowse extends BackgroundTask<Void, Void, String> {

			private final JSONArray	emptyArray	= null;
			private final JSONObject emptyObj = null;


			@Override
			protected String doInBackground(Void... params) {
				HttpClient2 client = new HttpClient2();
				JSONObject dataObj = new JSONObject();
				try {
					dataObj.put("code", code);
					if (bookId != null) {
						dataObj.put("bookId", bookId);

					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				return client.post(ApiUrls.getBookAccessUrl(),
						dataObj.toString(), emptyArray);
			}

			@Override
			protected void onPostExecute(String result) {

				super.onPostExecute(result);
				handleUpdateResponse( result, fromRedeem );
			}
		}
		ActivateBrowse activate = new ActivateBrowse();
		activate.execute();
	}

	/**
	 * Returns false for a blank or error reply; otherwise asks the mediator to check the network
	 * for a bookshelf update, tagged isFromRedeemScreen when the request came from redeem. A reply
	 * that is not JSON still returns true.
	 */
	protected boolean handleUpdateResponse(String response, boolean fromRedeem){
		if (response != null && response.trim().length() > 0) {
			JSONObject json;
			try {
				json = new JSONObject(response);
				if( json.has("error")) {
					String msg = json.optString("error");
					mediator.R3("INITIALIZE_EXCEPTION_HANLDER", msg, json.optString("message"));
					return false;
				}
				if( fromRedeem ) {
					mediator.Q3("checkNetworkStatusForBookshelfUpdate", "isFromRedeemScreen");
				}
				else {
					mediator.P3("checkNetworkStatusForBookshelfUpdate");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return true;
		}
		return false;
	}

	/**
	 * The payload is built on the calling thread before the task starts, so it reflects books as
	 * they are at call time.
	 */
	private void uploadBookshelfState(final Boolean hasSsoLogin) {

		final String payload = buildSyncPayload(hasSsoLogin).toString();

		class ProcessBookshelf extends BackgroundTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {
				HttpClient2 client = new HttpClient2();
				return client.post(ApiUrls.getBookshelfUrl(),
						payload, null);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// Called for every reply, including null and failed ones, before the result is
				// examined.
				z3("removeSwipeRefreshListener");

				if( result !=null && !result.equals("")) {

					JSONObject bookshelfJson;
					String res;
					try {
						bookshelfJson = new JSONObject(result);
						if( bookshelfJson.has("error")) {
							res = bookshelfJson.optString("error");
							mediator.R3("INITIALIZE_EXCEPTION_HANLDER", res, bookshelfJson.optString("message"));

						}
						else {
							dbHelper.addObserver(BookshelfController.this);
							applyBookshelfResponse(result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						z3("bookshelfUpdateFailed");
					}

				}
			}
		}
		final ProcessBookshelf task = new ProcessBookshelf();
		task.execute();
	}

	/**
	 * Builds one entry per non-eReader book with id, status, subscriptions, version, shared
	 * location and user state, then adds any filters.
	 */
	private JSONObject buildSyncPayload(Boolean hasSsoLogin) {
		JSONObject booksJson = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject json = null;

		try {
			if (books != null && books.size() > 0) {
				for (int i = 0; i < books.size(); i++) {
					Book aBook = books.get(i);
					if (!aBook.getType().equals("eReader 1.0")) {
						json = new JSONObject();
						json.put("id", aBook.getBookId());
						json.put("bookStatus", aBook.getBookStatus());
						json.put("subscriptions",
								aBook.getSubscriptionsJson(ReaderSettings.active));
						json.put("version", aBook.getVersion());
						JSONObject shareObj = parseJson(aBook.getGroups());

						// Shared reading data is sent only when the groups JSON carries a
						// timestamp.
						if (shareObj != null && shareObj.has("timestamp")) {
							json.put(AppConstants.sharedKey, shareObj);
						}

						JSONObject usrStateObj = new JSONObject();

						if (aBook.getUserState() != null && !aBook.getUserState().equals("")) {
							usrStateObj.put("state", aBook.getUserState());
						}

						if (aBook.getAttemptId() != null) {
							usrStateObj.put("attemptId", aBook.getAttemptId());
						}

						// userState is added when either attemptId or userState is non-null, so it
						// can hold only attemptId or be empty when the state is an empty string.
						if (aBook.getAttemptId() != null || aBook
								.getUserState() != null) {
							json.put("userState", usrStateObj);
						}

						array.put(json);
					}
				}
			}
			booksJson.put("books", array);
			addFiltersToRequest(booksJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return booksJson;
	}

	/**
	 * Returns null for null, empty or unparsable text instead of throwing.
	 */
	private JSONObject parseJson(String str) {
		JSONObject json = null;
		if (str != null) {
			try {
				if (!str.equals("")) {
					json = new JSONObject(str);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Points the cursor at the last library entry; with the placeholder appended by
	 * rebuildBookLists, an empty library yields 0. It is unchanged while libraryBooks is null.
	 */
	private void updateBookCursor() {

		if( libraryBooks == null ) {
			return;
		}

		int size = libraryBooks.size();

		cursor = size - 1;
    }

	public void setSarasSubjectFilter(boolean value) {
		sharedPlanEnabled = value;
	}

	public void setSubjectFilterAvailable(boolean value) {
		sharedPlanActive = value;
	}

	public void setOrphanAnnotationSupport(boolean value) {
		rangeResetEnabled = value;
	}

	public int getCursor() {
		return cursor;
	}

	/**
	 * Returns early only when TOC, enrichments and quizzes are all loaded. A missing archive
	 * leaves the previous archiveReader in place. Otherwise each call replaces it, and
	 * getBookArchive returns the latest one.
	 */
	public void loadBookContent(Book aBook, String tocOnly, Boolean forceRefresh) {

		if( aBook.getTocEntries().size() >= 1 && aBook.getEnrichmentItems().size() >= 1 && aBook.getGlossaryEntries().size() >= 1) {
			return;
		}

		// The archive path is keyed by ISBN, so books sharing an ISBN share one archive.
		String bookPath = storagePaths.getBookPath(aBook.getIsbn());
		if( !new File(bookPath).exists() ) {
			return;
		}

		this.archiveReader = new ArchiveReader();
		String key = aBook.getEncryptionKey();
		String keyString = "";

		// The archive is encrypted when the book carries a key
		if( key != null && !key.equals("")) {
			keyString = AppUtils.decrypt(key, AppConstants.secretKeyBytes);
		}

		archiveReader.open(bookPath, keyString);

		if (archiveReader.isLoaded()) {

			// Enrichments and quizzes load only when tocOnly is "all"; any other value loads the
			// TOC alone.
			loadTocData(aBook, forceRefresh);
			if (tocOnly.equals("all")) {
				loadEnrichments(aBook);
				loadQuizzes(aBook);
			}
		}
	}

	/**
	 * Reads the local book detail file on a background thread, trying the encrypted format before
	 * plain text.
	 */
	private void fetchBookDetail() {

		BackgroundTask<Void, Void, Void> task = new BackgroundTask<Void, Void, Void>() {

			private JSONObject	json	= null;

			@Override
			protected Void doInBackground(Void... params) {
				if (currentBook == null) {
					return null;
				}
				String path = storagePaths.getBookDetailPath(currentBook.getBookId());

				// Read the encrypted file first, then fall back to plain text
				try {
					String data = AppUtils.getInstance().readEncryptedFile(path);
					json = new JSONObject(data);
				} catch (Exception e1) {
					String data = AppUtils.getInstance().readFile(path);
					try {
						json = new JSONObject(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				// Parsed detail is saved to the database as assessment mapping and book detail,
				// and any chapter mapping is set on currentBook.
				if (json != null) {
					dbHelper.addObserver(BookshelfController.this);
					dbHelper.saveAssessmentMapping(json, currentBook.getBookId());
					dbHelper.saveBookDetail(json,
							currentBook.getBookId());

					try {
						if(json.has("chaptersAssessmentMapping")) {
							JSONArray  chaptersAssessmentMapping = json.getJSONArray("chaptersAssessmentMapping");
							currentBook.setChaptersAssessmentMapping(chaptersAssessmentMapping);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					// When no detail could be read, the read status is set and the detail reload
					// is requested; online, the open book's detail and sync flags are first reset
					// to 1.
					if (AppGlobals.isOffline) {
						setReadStatus(AppConstants.bookReadStatus);
						saveBookshelf();
					}else {
						setBookDetailStatus(AppGlobals.openBookId, 1, 1);
						setReadStatus(AppConstants.bookReadStatus);
						saveBookshelf();
					}
				}
				super.onPostExecute(param);
			}
		};

		task.execute();
	}

	/**
	 * Updates the model and the database only when the book is known.
	 */
	public void saveLastSyncTime(String bookId, String time) {
		Book book = findBookById(bookId);
		if( book != null ) {
			book.setLastSyncTime(time);
			JSONObject obj = new JSONObject();
			try {
				obj.put("lastSyncTime", time);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			dbHelper.updateBookParams(bookId, "lastSyncTime", obj);
		}
	}

	/**
	 * Loads the TOC only when none is loaded or a refresh is forced, preferring TOCDataRange.json
	 * and falling back to TOCData.json; an empty read leaves the book unchanged.
	 */
	private void loadTocData(Book aBook, Boolean forceRefresh) {

		if( aBook.getTocEntries().size() < 1 || forceRefresh) {

			String tocFN = resolveBookFile("TOCDataRange.json", aBook);

			String tocStr = archiveReader.readText(tocFN);
			if( tocStr.equals("")) {
				tocFN = resolveBookFile("TOCData.json", aBook);
				tocStr = archiveReader.readText(tocFN);
			}
			if( !tocStr.equals("")) {
				aBook.parseToc(tocStr);
			}
		}
	}

	/**
	 * Enrichments are cached in the database by ISBN, so a book whose ISBN was loaded before skips
	 * the archive. Archive data is stored first, then applied to the book.
	 */
	private void loadEnrichments(Book aBook){
		boolean bookmarkEnabled = aBook.isEnrichmentSecured();

		if( aBook.getEnrichmentItems().size() < 1 ) {

			JSONArray enrichmentsJson = dbHelper.getEnrichments(aBook.getIsbn());
			if( enrichmentsJson != null && enrichmentsJson.length() > 0 ) {
				aBook.populateEnrichment(enrichmentsJson, aBook.getBookId(), bookmarkEnabled);
			}
			else {
				String enrichmentsFN = resolveBookFile("enrichments.json", aBook);

				String enrichmentsStr = archiveReader.readText(enrichmentsFN);
				if( !enrichmentsStr.equals("") ) {

					try {
						JSONArray jsonArray = new JSONArray(enrichmentsStr);
						dbHelper.saveEnrichments(jsonArray, aBook.getIsbn(), aBook.getBookId(), bookmarkEnabled);
						aBook.populateEnrichment(jsonArray, aBook.getBookId(), bookmarkEnabled);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads quizs.json from the archive and gives it to parseGlossary, only when no glossary
	 * entries are loaded.
	 */
	private void loadQuizzes(Book aBook){
		if( aBook.getGlossaryEntries().size() < 1 ) {

			String quizzesFN = resolveBookFile("quizs.json", aBook);

			String quizzesStr = archiveReader.readText(quizzesFN);
			if( !quizzesStr.equals("")) {
				aBook.parseGlossary(quizzesStr);
			}
		}
	}

	/**
	 * Fetches the TOC from the server only when the book's download status is neither 1 nor 2, a
	 * refresh is forced and no TOC is loaded; otherwise TOC_DATA_FETCHED is passed to z3 at once.
	 */
	public void loadTocIfNeeded(Boolean forceRefresh, boolean bookmarkEnabled) {
		Book currentBook = getCurrentBook();

		if( currentBook.getDownloadStatus() != 2 && currentBook.getDownloadStatus() != 1
				&& forceRefresh && currentBook.getTocEntries().size() < 1 ) {
			String tocUrl = buildTocUrl(currentBook);

			fetchTocFromServer(tocUrl, currentBook.getBookId(), bookmarkEnabled);
		}
		else {
			z3("TOC_DATA_FETCHED");
		}
	}

	/**
	 * A reply that parses as a JSON object is checked only for an error; an object without one is
	 * not parsed as TOC. TOC_DATA_FETCHED goes to z3 whatever the reply.
	 */
	private void fetchTocFromServer(final String aUrl, final String bookId, final boolean bookmarkEnabled) {
		class LoadToc extends BackgroundTask<Void, Void, String> {

			@Override
			protected String doInBackground(Void... params) {
				return downloadTocJson(aUrl, bookmarkEnabled);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
                Log.d("JSLogs", "fetchTOCDataFromServer");
				if( result != null && !result.equals("")) {
					try {
						JSONObject jsonobj = new JSONObject(result);

						if( jsonobj.has("error")) {
							String res = jsonobj.optString("error");
							mediator.R3("INITIALIZE_EXCEPTION_HANLDER", res, jsonobj.optString("message"));

						}
					} catch (JSONException e) {
						// Not a JSON object, so the response is the TOC itself
						 getCurrentBook().parseToc(result);
					}
				}
				z3("TOC_DATA_FETCHED");
			}

		}
		final LoadToc task = new LoadToc();
		task.execute();
	}

	public void unregisterObservers() {
		dbHelper.removeObserver(this);
		fileDownloader.deleteObserver(this);
	}

	/**
	 * Writes the flag into the open book's settings and saves them under AppGlobals.openBookId;
	 * with no settings nothing happens.
	 */
	public void saveBookshelfFlag(String key, boolean value) {
		JSONObject obj = currentBook.getSettings();

		if( obj != null ) {
			try {
				obj.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			saveSettings(AppGlobals.openBookId, obj);
		}
	}

	/**
	 * With a login the state is uploaded to the server; otherwise subscription expiries are
	 * recomputed locally. refreshPending is cleared in both cases.
	 */
	public void onBookshelfRefreshed(Boolean hasSsoLogin, Boolean fromRedeemScreen) {

		 if( hasSsoLogin ) {
			uploadBookshelfState(fromRedeemScreen);
		 }
		 else {
			 refreshSubscriptionStatus();
			z3("removeSwipeRefreshListener");
		 }
		 refreshPending = false;
	 }

	/**
	 * Rechecks every subscription that is not expired: an expiry before now makes it expired,
	 * otherwise or with no expiry it becomes active. Expired entries never return to active. Each
	 * book's subscriptions are written back to the database.
	 */
	private void refreshSubscriptionStatus() {
		AppUtils utils = AppUtils.getInstance();
		for (int i = 0; i < books.size(); i++) {
			Book aBook = books.get(i);
			ArrayList<Subscription> subs = aBook.getSubscriptions();
			for (int j = 0; j < subs.size(); j++) {
				Subscription sub = subs.get(j);
				if (!sub.getStatus().equals("expired")) {
					String expiry = sub.getExpiry();
					if (expiry != null && !expiry.equals("")) {
						if (utils.compareWithCurrentDate(utils.parseDate(expiry)).equals("isLesser")) {
							sub.setStatus("expired");
						} else {
							sub.setStatus("active");
						}
					} else {
						sub.setStatus("active");
					}
				}
			}
			JSONArray subsJson = aBook.getSubscriptionsJson(false);
			JSONObject updatedSettings = new JSONObject();
			try {
				updatedSettings.put("subscriptions", subsJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dbHelper.updateBookExtraParam(aBook.getBookId(), "subscriptions", updatedSettings);
		}
		if (memberships == null) {
			return;
		}
		for (int i = 0; i < memberships.size(); i++) {
			Membership membership = memberships.get(i);
			String status = membership.getStatus();
			String expiry = membership.getExpiry();
			// Memberships with expiry "-1", as created by addMembershipEntry, are never rechecked.
			if (!status.equals("expired") && !expiry.equals("-1")) {
				if (utils.compareWithCurrentDate(utils.parseDate(expiry)).equals("isLesser")) {
					membership.setStatus("expired");
				} else {
					membership.setStatus("active");
				}
				dbHelper.saveMembership(membership.toJson(), "update");
			}
		}
		// Reached only when memberships exist, since a null list returns above.
		A3("UPDATED_BOOKSHELF", getMembershipState());
	}

	/**
	 * The user profile is re-read each call because applyMemberships needs its user id. An empty
	 * shelf asks the database for memberships and books, whose results come back to update(); a
	 * loaded shelf goes straight to the network check.
	 */
	public void loadBookshelf() {

		this.userProfile = ((UserProxy) mediator
				.O3("USER_PROXY")).getProfile();

		if( books.isEmpty() ) {
			dbHelper.addObserver(this);
			dbHelper.loadMemberships(userProfile.getUserId());
			dbHelper.loadBookshelf(eReaderEnabled);
		}
		else {
			z3("checkNetworkStatusForBookshelfUpdate");
		}
	}

	/**
	 * The result arrives in update() as BOOKMARKS_FETCHED.
	 */
	public void loadBookmarks(String bookId) {
		dbHelper.addObserver(this);
		dbHelper.loadBookmarks(bookId);
	}

	/**
	 * The affected spines are the changed spines (assessments JSON) followed by the deleted spines
	 * (linked items), as applyBookUpdate recorded them. Bookmarks on them are removed; then either
	 * highlights are deleted and annotation ranges reset, with the topic pair used only for the
	 * deleted spines, or the annotations on those spines are deleted.
	 */
	private void syncBookFilesWith(Book aBook, JSONObject topicChapterPair) {
		String bookId = aBook.getBookId();
		JSONArray assmData = aBook.getAssessmentsJson();
		JSONArray attachmentsData = aBook.getLinkedItems();

		JSONArray affectedSpines = null;
		try {
			affectedSpines = concatArrays(assmData, attachmentsData);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if( affectedSpines != null && affectedSpines.length() > 0 ) {
			removeStaleBookmarks(affectedSpines, bookId);
			if( rangeResetEnabled ) {
				dbHelper.deleteHighlightsInSpines(affectedSpines, bookId);
				if( assmData != null && assmData.length() > 0 ) {
					dbHelper.resetAnnotationRanges(assmData, bookId, null);
				}
				if( attachmentsData != null && attachmentsData.length() > 0 ) {
					dbHelper.resetAnnotationRanges(attachmentsData, bookId, topicChapterPair);
				}
			}
			else if( affectedSpines.length() > 0 ){
				dbHelper.deleteAnnotationsInSpines(affectedSpines, bookId);
			}
		}
	}

	/**
	 * Spine cleanup runs first, then the sync time, annotations, bookmarks and deletions, and
	 * finally the spine changes are cleared and the version recorded as synced. A reply without
	 * lastSyncTime throws and skips everything after the spine cleanup.
	 */
	public void applySyncData(JSONObject jsonObject, Book newBook, JSONObject topicChapterPair) {
		String bookId = newBook.getBookId();

		syncBookFilesWith(newBook, topicChapterPair);
		JSONArray annotations = null;

		try {
			String syncDateStr = jsonObject.getString("lastSyncTime");

			// The sync time is saved under AppGlobals.openBookId, not under newBook's id.
			saveLastSyncTime(AppGlobals.openBookId, syncDateStr);

			JSONArray lastSavedAnnotations = new JSONArray();
			JSONArray defaultSavedAnnotations = new JSONArray();
			JSONArray arr = new JSONArray();

			if (jsonObject.has("annotations")) {
				annotations = jsonObject.getJSONArray("annotations");

				if (annotations.length() > 0) {
					syncAnnotations(annotations, bookId);
				}
			}

			if (jsonObject.has("bookmarks")) {
				JSONArray bookmarks = jsonObject.getJSONArray("bookmarks");
				mergeBookmarks(bookmarks, bookId);
			}

			if (jsonObject.has("deletedAnnotations")) {
				JSONArray delAnnos = jsonObject
						.getJSONArray("deletedAnnotations");
				deleteAnnotations(delAnnos);
			}

			clearSpineChanges(newBook);
			markBookSynced(newBook);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Recording the current version as oldVersion, in the database and on the book, marks the
	 * update as applied.
	 */
	private void markBookSynced(Book aBook) {
		String  bookVersion = aBook.getVersion();
		String  bookId = aBook.getBookId();
		JSONObject fieldsToUpdate = new JSONObject();
		try {
			fieldsToUpdate.put("oldVersion", bookVersion);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		dbHelper.updateBookExtraParam(bookId, "oldVersion", fieldsToUpdate);
		aBook.setOldVersion(bookVersion);
	}

	/**
	 * Clears the stored changed and deleted spines so a later syncBookFilesWith finds nothing to
	 * clean.
	 */
	private void clearSpineChanges(Book aBook) {
		String bookId = aBook.getBookId();
		dbHelper.updateBookSpineChanges(bookId, null, null);
		aBook.setAssessmentsJson(null);
		aBook.setLinkedItems(null);
	}

	/**
	 * Applies a server change to an annotation that has no local edits. Voice annotations are
	 * checked for a new audio id, file annotations have their files resynced, and the row is then
	 * updated with both flags false.
	 */
	private void applyAnnotationChange(String jsonObjectStr, String bookId) {

		Boolean dirty = false;
		try {
			JSONObject json = new JSONObject(jsonObjectStr);

			String type = "";
			if( json.has("type" ) ) {
				type = json.getString("type");
			}

			if( type.equals("voice") ) {
				updateVoiceAnnotation(json);
			}

			if( type.equals("file") ) {
				syncFileAnnotations(json.toString(), bookId);
				json.put("downloadStatus", 0);
			}

			dbHelper.updateAnnotation(json, dirty, dirty);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A different audio id from the stored one resets the download status, so the new audio is
	 * fetched again.
	 */
	private void updateVoiceAnnotation(JSONObject json) {
		try {
			String id = json.getString("id");
			if (!json.getString("audioId").equals(getAudioId(id))) {
				json.put("downloadStatus", 0);
				dbHelper.updateAnnotationDownloadStatusFromObject(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remaps each file's ids as saveFilesFromJson does, then inserts the file when
	 * findUploadedFile finds nothing and otherwise updates its download status.
	 */
	private void syncFileAnnotations(String jsonStr, String bookId) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			String annotationId = json.getString("id");
			JSONArray array = json.getJSONArray("files");
			for( int i=0, size = array.length(); i < size; i++ ) {
				JSONObject fileJson = array.getJSONObject(i);
				String fileId = fileJson.getString("id");
				fileJson.put("fileId", fileId);
				fileJson.put("id", annotationId);
				fileJson.put("bookId", bookId);
				if (findUploadedFile(fileId) == null) {
					fileJson.put("status", 3);
					fileJson.put("isDirty", false);
					fileJson.put("downloadStatus", 0);
					dbHelper.insertAnnotationUpload(fileJson);
					dbHelper.insertAnnotationDownload(fileJson);
				} else {
					json.put("downloadStatus", 0);
					dbHelper.updateAnnotationDownloadStatusFromObject(fileJson);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the elements of each array in order, skipping null arrays. Example: [a, b], null,
	 * [c] give [a, b, c].
	 */
	private JSONArray concatArrays(JSONArray... arrs)
		    throws JSONException {
		    JSONArray result = new JSONArray();
		    for (JSONArray arr : arrs) {
		        if (arr == null) {
		            continue;
		        }
		        for (int i = 0; i < arr.length(); i++) {
		            result.put(arr.get(i));
		        }
		    }
		    return result;
		}

	private void deleteAnnotations(final JSONArray array) {
		dbHelper.deleteAnnotations(array);
	}

	/**
	 * The book id is the last path segment before the png extension. Example: ".../42/42.png"
	 * gives "42". A file whose id matches no book is ignored.
	 */
	private void applyCoverImage(String filename) {
		String[] pathArray = filename.split(File.separator);
		String imgName = pathArray[pathArray.length - 1];
		String bookId = imgName.split(AppConstants.pngExtension)[0];
		Book b = findBookById(bookId);
		if (b != null) {
			b.setCover(filename);
			b.notifyChange("coverImageDownloaded", null);
		}
	}

	/**
	 * Sets the downloaded cover on the given book and passes coverImageDownloaded to notifyChange.
	 */
	private void applyRedeemCover(String filename, Book book) {
		String[] pathArray = filename.split(File.separator);
		String assetId = pathArray[pathArray.length - 1];
		String bookId = assetId.split(AppConstants.pngExtension)[0];
		book.setCover(filename);
		book.notifyChange("coverImageDownloaded", null);
	}

	/**
	 * Runs a blocking GET and joins the reply's lines without separators. The Referer header is
	 * added only when bookmarkEnabled is true. Any IOException yields an empty string, since data
	 * is assigned only after the whole read.
	 */
	protected String downloadTocJson(String urlStr, boolean bookmarkEnabled) {
		String data = "";
		try {
			URL url = new URL(urlStr);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setRequestMethod("GET");
			uc.setRequestProperty("Content-Type", "application/json");
			if (bookmarkEnabled) {
				uc.setRequestProperty(AppConstants.refererHeader, "http://reader.example");
			}

			BufferedReader in = null;
			try {
				in = new BufferedReader(
						new InputStreamReader(uc.getInputStream()));
				String line;
				StringBuffer stBuff = new StringBuffer();
				while ((line = in.readLine()) != null) {
					stBuff.append(line);
				}
				data = stBuff.toString();
			} finally {
				if (in != null) {
					in.close();
				}
				uc.disconnect();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * syncAnnotations reads a null result as an annotation not yet stored, false as clean and true
	 * as holding local edits.
	 */
	private Boolean isAnnotationSynced(String annoId) {
		return dbHelper.isAnnotationDirty(annoId);
	}

	/**
	 * Registers for database events and asks for the open book's detail; the result arrives as
	 * BOOKDETAIL_DATA_FETCHED or BOOKDETAIL_NO_DATA.
	 */
	public void saveBookshelf() {
		dbHelper.addObserver(this);
		dbHelper.loadBookDetail(currentBook.getBookId(), currentBook.getDetailStatus());
	}


	/**
	 * With filters enabled it adds default portal and library memberships when their types appear
	 * in the filters, and an eReader one, each only when missing, with expiry "-1". With filters
	 * off and no memberships given, one organization default is added and nothing else. Each given
	 * membership then updates the stored one of the same type or is inserted. userProfile must
	 * already be loaded.
	 */
	private void applyMemberships(JSONArray memberships) {
		if( filtersEnabled ) {

			if( findMembershipByType("portal") == null && isSupportedBookType("portal"))
			{
				addMembershipEntry("portal", "-1", "active");
			}
			if( findMembershipByType("library") == null && isSupportedBookType("library") )
			{
				addMembershipEntry("library", "-1", "active");
			}
			if( findMembershipByType("eReader 1.0") == null )
			{
				addMembershipEntry("eReader 1.0", "-1", "active");
			}
		}
		else if( memberships == null || memberships.length() <= 0 ) {
			addMembershipEntry("organization", "-1", "active");
			return;
		}
		if( memberships == null ) {
			return;
		}
		JSONObject membJson;
		try {
			for (int i = 0; i < memberships.length(); i++) {
				membJson = (JSONObject) memberships.get(i);
				Membership membership = findMembershipByType((String)membJson.get("type"));
				membJson.put("userId", userProfile.getUserId());
				// Memberships without the DRM flag default to true, matching the defaults created
				// below.
				if (!membJson.has(AppConstants.drmMobileKey)) {
					membJson.put(AppConstants.drmMobileKey, true);
				}
				if (membership != null) {
					dbHelper.saveMembership(membJson, "update");
					membership.populate(membJson);
				} else {
					dbHelper.saveMembership(membJson, "insert");
					addMembership(membJson);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a membership both in the database and in the in-memory list.
	 */
	private void addMembershipEntry(String type, String expiry, String status) {
		JSONObject membJson = new JSONObject();
		try {
			membJson.put("type", type);
			membJson.put("expiry", expiry);
			membJson.put("userId", userProfile.getUserId());
			membJson.put("status", status);
			membJson.put(AppConstants.drmMobileKey, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dbHelper.saveMembership(membJson, "insert");
		addMembership(membJson);
	}

	/**
	 * Creates the list on first use and fills in the user id when the JSON lacks it.
	 */
	private void addMembership(JSONObject membJson) {
		if( memberships == null ) {
			memberships = new ArrayList<Membership>();
		}
		if( !membJson.has("userId") ) {
			try {
				membJson.put("userId", userProfile.getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Membership membership = new Membership();
		membership.populate(membJson);
		memberships.add(membership);
	}

	/**
	 * Adds a one-element filters array of type tPSubscription, valued with
	 * ReaderSettings.fontPath, only when ReaderSettings.enabled is true.
	 */
	private void addFiltersToRequest(JSONObject obj) {
		Log.d("", "inside of Library proxy **************************************************");
		if (ReaderSettings.enabled) {
			JSONObject filterObj = new JSONObject();
			JSONArray filters = new JSONArray();
			try {
				filterObj.put("type", "tPSubscription");
				filterObj.put("value", ReaderSettings.fontPath);
				filters.put(filterObj);
				obj.put("filters", filters);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the download proxy to cancel the book's download notification; called when spine info
	 * cannot be read.
	 */
	private void downloadBookCover(Book aBook ) {
		DownloadManagerProxy dmProxy = (DownloadManagerProxy) mediator.O3("DOWNLOAD_PROXY");
		dmProxy.cancelDownloadNotification(aBook);
	}

	public void setFilters(Boolean enabled, String[] filters) {
		this.filtersEnabled  = enabled;
		this.filters = filters;
	}

	/**
	 * Substring match, so a filter such as "library_books" counts as supporting "library".
	 */
	private boolean isSupportedBookType(String aType) {
		for (int i = 0; i < filters.length; i++) {
			if (filters[i].contains(aType)) {
				return true;
			}
		}
		return false;
	}

	public Boolean isDirty() {
		return dirty;
	}

	public void setDirty(Boolean flag) {
		this.dirty = flag;
	}

	/**
	 * For each membership type, the matching list is replaced by a fresh filtered copy of books;
	 * unknown types are ignored, and lists for types without a membership keep their previous
	 * contents. The search filter is not applied here, so callers run refilterBooks afterwards.
	 */
	public void rebuildBookLists() {
		try {
			if( memberships == null ){
				return;
			}
			ArrayList<Book> filteredList;
			for (int i = 0; i < memberships.size(); i++) {
				String type = memberships.get(i).getType();
				filteredList = filterBooksByType(type);

				if (type.equals("portal")) {
					portalBooks = new ArrayList<Book>();
					portalBooks = filteredList;
				} else
					if (type.equals("library")) {
						libraryBooks = new ArrayList<Book>();
						libraryBooks = filteredList;
						// Placeholder entry shown at the end of the library list
						Book aBook = new Book();
						// The placeholder has id "0"; filterBySearchText keeps it and
						// updateBookCursor points at it.
						aBook.setBookId("0");
						libraryBooks.add(aBook);
					}
					else
						if (type.equals("organization")) {
							organizationBooks = new ArrayList<Book>();
							organizationBooks = filteredList;
						}
						else
							if (type.equals("eReader 1.0")) {
								eReaderBooks = new ArrayList<Book>();
								eReaderBooks = filteredList;
							}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first membership of the type, or null.
	 */
	public Membership findMembershipByType(String type) {
		if( memberships == null ) {
			return null;
		}
		for( int i=0; i<memberships.size(); i++ ) {
			Membership aMembership = memberships.get(i);
			if( aMembership.getType().equals(type)) {
				return aMembership;
			}
		}
		return null;
	}

	public boolean hasOrganizationBooks() {
		return (organizationBooks != null && organizationBooks.size() > 0);
	}

	public boolean hasEReaderBooks() {
		return (eReaderBooks != null && eReaderBooks.size() > 0);
	}

	/**
	 * Removes the first match from the library view only, leaving the master list unchanged, then
	 * moves the cursor.
	 */
	private void removeBookById(String aBookId) {
		for (int i = 0; i < libraryBooks.size(); i++) {
			if (libraryBooks.get(i).getBookId().equals(aBookId)) {
				libraryBooks.remove(i);
				break;
			}
		}
		updateBookCursor();
	}

	/**
	 * A book with several subscriptions loses only its library subscription and stays on the
	 * shelf. A book with one subscription has its files, data and row deleted and leaves the
	 * master list. The book must exist.
	 */
	public void removeBook(String aBookId) {
		Book aBook = findBookById(aBookId);
		ArrayList<Subscription> subscriptions = aBook.getSubscriptions();

		int size = subscriptions.size();
		if (size > 1) {
			for (int i = 0; i < size; i++) {
				if (subscriptions.get(i).getType().equals("library")) {
					subscriptions.remove(i);
					break;
				}
			}
			JSONArray subsJson = aBook.getSubscriptionsJson(false);
			JSONObject updatedSettings = new JSONObject();

			try {
				updatedSettings.put("subscriptions", subsJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			dbHelper.updateBookExtraParam(aBook.getBookId(), "subscriptions", updatedSettings);
			removeBookById(aBookId);
		} else {
			removeBookById(aBookId);
			DownloadManagerProxy dmProxy = (DownloadManagerProxy) OpenPageFacade
					.getInstance().O3("DOWNLOAD_PROXY");
			dmProxy.deleteStaleFiles(aBookId, false);
			dmProxy.removeBookData(aBookId);
			dbHelper.deleteBook(aBookId, false);
			books.remove(aBook);
		}
	}

	/**
	 * Rebuilds the full lists before sending them, because filtering narrowed them in place.
	 */
	public void clearSearch() {
		searchText = "";
		rebuildBookLists();
		updateBookCursor();
		A3("bookshelfSearchActionPerformed", getMembershipState());
	}

	/**
	 * A new text first rebuilds the full lists, since refilterBooks narrows whatever lists it is
	 * given; repeating the same text just re-filters already filtered lists with no change.
	 */
	public void applySearch(String text) {
		if (!searchText.equals(text)) {
			rebuildBookLists();
		}
		searchText = text;
		refilterBooks();
		A3("bookshelfSearchActionPerformed", getMembershipState());
	}

	/**
	 * With b false the detail flags are reset to 0/0 and the book row deleted; with b true the row
	 * stays and only the save-sync flag is set to 1.
	 */
	public void deleteBook(String aBookId, Boolean b) {
		if( !b ) {
			setBookDetailStatus(aBookId, 0, 0);
			dbHelper.deleteBook(aBookId, b);
		}
		else {
			setBookDetailStatus(aBookId, 0, 1);
		}
	}

	/**
	 * Removes the book's files, data and row, drops it from the master list, rebuilds the views
	 * and passes the new state to A3.
	 */
	public void deleteBookAndRefresh(String aBookId) {
		Book aBook = findBookById(aBookId);
		DownloadManagerProxy dmProxy = (DownloadManagerProxy) OpenPageFacade
				.getInstance().O3("DOWNLOAD_PROXY");
		dmProxy.deleteStaleFiles(aBookId, false);
		dmProxy.removeBookData(aBookId);
		deleteBook(aBookId, false);
		books.remove(aBook);
		rebuildBookLists();
		updateBookCursor();
		A3("UPDATED_BOOKSHELF", getMembershipState());
	}

	/**
	 * With false, the local detail file is used when present; otherwise AppGlobals.isOffline is
	 * set and only the database detail is reloaded. With true, the detail is fetched from the
	 * server and written as the detail file, and an error sets AppGlobals.isOffline.
	 */
	public void refreshBookDetail(boolean isOffline) {
		if( !isOffline ) {
			if( hasLocalBookFile() ) {
				AppGlobals.isOffline = false;
				fetchBookDetail();
			}
			else {
				AppGlobals.isOffline = true;
				saveBookshelf();
			}
			return;
		}
		// The id is captured before the task starts, so the request URL does not follow later
		// changes to currentBook.
		final String currentBookId = currentBook.getBookId();
		class LoadBookDetailsTask extends AsyncTask<Void, Void, Void> {

			String response = null;

			@Override
			protected Void doInBackground(Void... params) {
				final HttpClient2 client = new HttpClient2();

				try{
					response = client.get(ApiUrls.getBookDetailsUrl(currentBookId));
				} catch(Exception e )
				{
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				try {
					JSONObject resp = new JSONObject(response);
					if (resp.has("error")) {
						String res = resp.optString("error");
						mediator.R3("INITIALIZE_EXCEPTION_HANLDER", res, resp.optString("message"));

						AppGlobals.isOffline = true;
					}
					else {
						StorageKeys keys = null;
						writeBookFile(currentBook, response, keys.bookDetailFileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
					AppGlobals.isOffline = true;
				}finally {
					// Runs whether the fetch succeeded or failed, so the database detail reload
					// always follows.
					saveBookshelf();
				}
				super.onPostExecute(param);
			}
		}
		final LoadBookDetailsTask task = new LoadBookDetailsTask();
		task.execute();

	}

	private boolean hasLocalBookFile() {
		String path = storagePaths.getBookDetailPath(currentBook.getBookId());
		return new File(path).exists();
	}

	/**
	 * Overwrites the file in the book's directory with the data's bytes in the platform default
	 * charset; failures are only logged.
	 */
	private void writeBookFile(Book book, String data, String fileName) {
		String bId = book.getBookId();

		try {
			String filepath = storagePaths.getBookDirectory(bId);
			File file = new File(filepath, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data.getBytes());

				fos.flush();
			} finally {
				fos.close();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A server error marks the book synced. Otherwise the changed and deleted spines are stored in
	 * the database and on the book, and the book is marked synced only when the download proxy has
	 * no pending sync data for it. Null or empty data returns before completeBookUpdate runs.
	 */
	private void applyBookUpdate(String data, String bookId ) {
		Book aBook = findBookById(bookId);
		if (data == null || data.equals("")) {
			return;
		}
		boolean update = false;

		try {
			JSONObject dataJson = new JSONObject(data);
			if( dataJson.has("error") ) {
				markBookSynced(aBook);
			}
			else {
				JSONArray changes = null;
				JSONArray deleted = null;

				if( dataJson.has("changedSpines")) {
					changes = dataJson.getJSONArray("changedSpines");
				}
				if( dataJson.has("deletedSpines")) {
					deleted = dataJson.getJSONArray("deletedSpines");
				}
				update = true;

				dbHelper.updateBookSpineChanges(bookId, changes, deleted);

				aBook.setAssessmentsJson( changes );
				aBook.setLinkedItems( deleted );

				DownloadManagerProxy dmProxy = (DownloadManagerProxy) mediator.O3("DOWNLOAD_PROXY");
				if( !dmProxy.hasPendingSyncData(aBook) )
				{
					markBookSynced(aBook);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			markBookSynced(aBook);
		}

		completeBookUpdate(bookId, update);
	}

	/**
	 * A successful update keeps the book's data (save-sync flag 1); otherwise it is deleted. The
	 * download then restarts with the same flag.
	 */
	private void completeBookUpdate(String bookId, boolean updated) {
		DownloadManagerProxy dmProxy = (DownloadManagerProxy) mediator.O3("DOWNLOAD_PROXY");
		unlinkBook(bookId, updated);
		dmProxy.startDownload(bookId, updated);
	}

	/**
	 * Applies a bookshelf reply: memberships first, then each book. Existing books are updated,
	 * unknown ids inserted, and eReader books collected for replaceLibraryBooks when
	 * eReaderEnabled is set. The views are rebuilt when books arrived or a refresh was forced;
	 * otherwise only when the portal or library view is missing with filters enabled. The
	 * resulting state is always passed to A3.
	 */
	private void applyBookshelfResponse(String result) {
		JSONArray books = null;

		try {
			JSONObject jsonObj = new JSONObject(result);
			books = jsonObj.optJSONArray("books");
			applyMembershipArray(jsonObj.optJSONArray("membership"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONArray op1Arr = new JSONArray();
		if (books != null) {
			boolean newBookFound = false;
			for (int i = 0; i < books.length(); i++) {
				try {
					JSONObject book = (JSONObject) books.get(i);
					String bookId = book.getString("id");
					String type = book.optString("type");
					if( eReaderEnabled && type.equals("eReader 1.0")){
						op1Arr.put(book);
						continue;
					}

					Book aBook = findBookById(bookId);
					if (aBook != null) {
						// Known books without a version in the reply are skipped entirely.
						if(book.has("version")){
							if (book.has("userState")) {
								String aBookId = aBook.getBookId();
								dbHelper.saveAssessmentState(book, aBookId);
							}
							if( book.has("bookStatus") ) {
								updateExistingBook(book);
							}
							else {
								if (book.has("pendingInvites")) {
									applyPendingInvites(aBook, book);
								}
								if( book.has(AppConstants.sharedKey) ) {
									saveLastReadLocation(aBook, book.getString(AppConstants.sharedKey));
								}
							}
						}
					} else {
						newBookFound = true;
						insertNewBook(book);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// New books under an active shared plan reload the stored plan, so its book list
			// covers them.
			if (newBookFound && sharedPlanActive && sharedPlanEnabled) {
				fetchPlanBooks(new JSONObject());
			}
		}

		if (eReaderEnabled) {
			replaceLibraryBooks(op1Arr);
		}


		if ((books != null && books.length() > 0)
				|| forceRefresh) {
			Log.d("reader", "bookshelflist updated::");
			forceRefresh = false;
			rebuildBookLists();
			updateBookCursor();
			refilterBooks();
		}
		else {
			if ((portalBooks == null || libraryBooks == null)
					&& filtersEnabled) {
				rebuildBookLists();
				updateBookCursor();
			}
		}

		A3("UPDATED_BOOKSHELF", getMembershipState());
	}

	/**
	 * Narrows each per-type list in place; an empty search text leaves them untouched.
	 */
	public void refilterBooks() {
		if( searchText.equals("") ) {
			return;
		}
		portalBooks = filterBySearchText(portalBooks);
		libraryBooks = filterBySearchText(libraryBooks);
		organizationBooks = filterBySearchText(organizationBooks);
		eReaderBooks = filterBySearchText(eReaderBooks);
	}

	/**
	 * The comparison result is written into the JSON so populateFromJson records it on the book.
	 * The stored oldVersion replaces the incoming one, so the pending update stays visible until
	 * markBookSynced runs.
	 */
	private void updateExistingBook(JSONObject json) {
		String uuid = "";
		Book currentBook = null;

		try {
			uuid = json.getString("id");
			currentBook = findBookById(uuid);
			int updateType = currentBook.getUpdateRequiredOnType();
			int testResult = compareVersions(currentBook.getVersion(), json.getString("version"), updateType);

			json.put("updateRequiredOnType", testResult);
			if( testResult != -1 ) {
				// A new version needs a fresh cover, so drop the stored and cached one
				deleteBookFile(uuid);
				String coverUrl = json.getString("cover");
				currentBook.setCover(coverUrl);
				ImageCacheLoader.bitmapCache.remove(ImageCacheLoader.buildSizedKey(StoragePaths.getInstance().getCoverPath(uuid)));
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		String oldVersion = dbHelper.getOldVersion(uuid);

		try {
			json.put("oldVersion", oldVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dbHelper.saveBook(json, "update", currentBook);

		currentBook.populateFromJson(json, populateOption);

	}

	/**
	 * Updates the model's invite count and stores the reply JSON as the pendingInvites extra
	 * parameter.
	 */
	private void applyPendingInvites(Book aBook, JSONObject json) {
		aBook.setPendingInvites(json.optInt("pendingInvites"));
		dbHelper.updateBookExtraParam(aBook.getBookId(), "pendingInvites", json);
	}


	/**
	 * Sets oldVersion equal to version, so a new book is not considered in need of an update; then
	 * saves, wraps and observes it.
	 */
	private void insertNewBook( JSONObject aBook ) {
		if( aBook != null ) {
			try {
				aBook.put("oldVersion", aBook.getString("version"));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		dbHelper.saveBook(aBook, "insert", null);
		Book book =  new Book();
		book.populateFromJson(aBook, populateOption);
		books.add(book);
		book.addObserver(this);
	}

	// Returns the first changed version part (1, 2 or 3), or -1 when no update is needed
	private int compareVersions(String oldVersion, String newVersion,
			int ignoreTillType) {
		final String delimiter = "\\.";
		String[] oldV = oldVersion.split(delimiter);
		String[] newV = newVersion.split(delimiter);

		if (newVersion.length() <= 0) {
			return -1;
		}

		// An update type of 1 or 2 forces that level regardless of the numbers. Example with type
		// 0: "2.1.0" against "2.3.0" returns 2; identical strings return -1.
		if (ignoreTillType == 1 || !oldV[0].equals(newV[0])) {
			return 1;
		} else
			if (ignoreTillType == 2 || !oldV[1].equals(newV[1])) {
				return 2;
			} else
				if (!oldV[2].equals(newV[2])) {
					return 3;
				}

		return -1;
	}

	@Override
	public void l0(String key) {
		this.b_4 = key;
	}

	/**
	 * Dispatches on the event name. Each database request registers this object just before it is
	 * made, and most handlers unregister on arrival.
	 */
	@Override
	public void update(Observable observable, Object data) {
		AppEvent event = (AppEvent) data;
		String eventName = event.eventName;
		if (eventName.equals("BOOKSHELF_NO_DATA")) {
			dbHelper.removeObserver(this);
			A3("fetchBookshelfData", (Boolean)event.eventData);
		}
		else
			if (eventName.equals("BOOKSHELF_DATA_FETCHED")) {
				try { LoadingDialog.getInstance().dismiss(); } catch (Exception e) { e.printStackTrace(); }
				bookJsonList = (ArrayList<JSONObject>) event.eventData;
				// The master list is replaced wholesale; when books exist but no memberships are
				// loaded, defaults are created so the views can be built.
				books = wrapBooks(bookJsonList);
				if(memberships == null && books.size()>0){
					applyMemberships(null);
				}
				rebuildBookLists();
				updateBookCursor();
				A3("BOOKSHELF_DATA_FETCHED", getMembershipState());
				z3("checkNetworkStatusForBookshelfUpdate");
			} else
				if (eventName.equals("BOOKDETAIL_NO_DATA")) {
					dbHelper.removeObserver(this);
					fetchBookDetail();
					fetchedFromServer = true;
				} else
					if (eventName.equals("BOOKDETAIL_DATA_FETCHED")) {
						dbHelper.removeObserver(this);
						handleBookDetail(event);
						JSONObject dataJson = new JSONObject();
						try {
							dataJson.put("fetchedFromServer", fetchedFromServer);
							dataJson.put("booksList", books);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						A3("BOOKDETAIL_FETCHED", dataJson.toString());
						fetchedFromServer = false;
					}
					else
						if (event.eventName
								.equals("BOOKMARKS_FETCHED")) {
							dbHelper.removeObserver(this);

							JSONObject obj = (JSONObject) event
									.eventData;

							JSONArray bookmarksData = null;

							try {
								if( obj.has("isDirty") ) {
									setDirty( obj.getBoolean("isDirty") );
								}
								if( obj.has("bookmarksData") ) {
									bookmarksData = obj.getJSONArray("bookmarksData");
								}
								else {
									bookmarksData = new JSONArray();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}


							// Highlights are parsed only when a book is open, but the data is
							// passed to A3 either way.
							if( currentBook != null ) {
								currentBook.parseHighlights(bookmarksData.toString());
							}

							A3("BOOKMARKS_FETCHED", bookmarksData.toString());
						}
						else
							if (eventName.equals("successLoadingCoverImage")) {
								applyCoverImage((String) event.eventData);
							}

							else
								if (eventName
										.equals("successLoadingCoverImageForRedeem")) {
									applyRedeemCover((String) event.eventData, getCurrentBook());
								}
								else
									if (eventName.equals("failedToLoadFile")) {
										A3("FAILED_LOADING_COVER", (String) event.eventData);
										Log.i("eventName", "FAILED_TO_LOAD_FILE");
									}
									else
										if (eventName
												.equals("MEMBERSHIP_INFO_FETCHED")) {
											// The membership payload arrives as a JSON string and
											// is parsed before loading.
											String membInfo = (String) event.eventData;
											JSONArray membInfoJsonArr = null;
											try {
												membInfoJsonArr = new JSONArray(
														membInfo);
											} catch (JSONException e) {
												e.printStackTrace();
											}

											loadMemberships(membInfoJsonArr);
										}
	}

	/**
	 * Fills the open book with the detail the database returned.
	 */
	private void handleBookDetail(AppEvent event) {
		JSONObject detailJson = (JSONObject) event.eventData;
		currentBook.populateFromJson(detailJson, populateOption);
	}

	/**
	 * Wraps each row in an observed Book, giving rows without subscriptions the default
	 * organization subscription.
	 */
	private ArrayList<Book> wrapBooks(ArrayList<JSONObject> array) {
		ArrayList<Book> bookList = new ArrayList<Book>();
		for (int i = 0; i < array.size(); i++) {
			JSONObject json = array.get(i);
			Book currentBook = new Book();

			if( !json.has("subscriptions") )
			{
				try {
					json.put("subscriptions", createDefaultSubscriptions());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			currentBook.populateFromJson(json, populateOption);
			bookList.add(currentBook);
			currentBook.addObserver(this);
		}
		return bookList;
	}

	/**
	 * Resets page count, download, progress and search database status, in the model and the
	 * database, and empties the loaded content so loadBookContent reads it again.
	 */
	private void clearBookProgress(Book aBook) {
		String bookId = aBook.getBookId();
		Integer zero = 0;
		aBook.setPageCount(0);
		aBook.setDownloadStatus(0);
		aBook.setReadingProgress(0);
		dbHelper.updateDownloadStatus(zero, bookId);
		aBook.setSearchDbDownloadStatus(0);
		dbHelper.updateSearchDbStatus(zero, bookId);
		aBook.getTocEntries().clear();
		aBook.getEnrichmentItems().clear();
		aBook.getGlossaryEntries().clear();
	}

	/**
	 * Deletes the assets, files and data shared by the book's ISBN and resets its detail flag.
	 * Then each book with that ISBN is cleared and either fetches spine changes from this book's
	 * oldVersion, for update type 1, or restarts its download.
	 */
	public void resetBooksWithIsbn(String bookId) {
		if (bookId != null && !bookId.equals("")) {
			Book aBook = findBookById(bookId);
			if (aBook != null) {
				ArrayList<String> bookIds = dbHelper.getBookIdsForIsbn(aBook.getIsbn());
				if (bookIds != null) {
					int size = bookIds.size();
					DownloadManagerProxy dmProxy = (DownloadManagerProxy) mediator.O3("DOWNLOAD_PROXY");
					dmProxy.deleteBookAssets(aBook.getIsbn());
					dmProxy.deleteIsbnFiles(aBook.getIsbn());
					deleteIsbnData(aBook.getIsbn());
					JSONObject fieldsToUpdate = new JSONObject();
					try {
						fieldsToUpdate.put("isBookDetailPopulated", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					aBook.setDetailStatus(0);
					dbHelper.updateBookExtraParam(bookId, "isBookDetailPopulated", fieldsToUpdate);
					for (int i = 0; i < size; i++) {
						Book sameIsbnBook = findBookById(bookIds.get(i));
						int updateType = sameIsbnBook.getUpdateRequiredOnType();
						clearBookProgress(sameIsbnBook);
						if (updateType == 1) {
							String oldVersion = aBook.getOldVersion();
							fetchBookSpines(sameIsbnBook.getBookId(), oldVersion);
						} else {
							dmProxy.startDownload(sameIsbnBook.getBookId(), false);
						}
					}
				}
			}
		}
	}

	public void deleteIsbnData(String isbn) {
		dbHelper.deleteIsbnData(isbn);
	}

	/**
	 * Writes both flags in one database update and mirrors them on the model; the book must exist.
	 */
	public void setBookDetailStatus(String bookId, int bookDetailStatus, int isSaveSyncPopulated) {
		Book currentBook = findBookById(bookId);

		JSONObject fieldsToUpdate = new JSONObject();
		try {
			fieldsToUpdate.put("isSaveSyncPopulated", isSaveSyncPopulated);
			fieldsToUpdate.put("isBookDetailPopulated", bookDetailStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dbHelper.updateBookExtraParam(bookId, "bookDetailAndSaveSync", fieldsToUpdate);

		currentBook.setDetailStatus(bookDetailStatus);
		currentBook.setSaveSyncStatus(isSaveSyncPopulated);
	}

	/**
	 * Without range reset, or without deleted spines, sync data is applied directly with no topic
	 * pair. Otherwise the TOC is downloaded on a background thread first, and applyTopicSpine
	 * derives the chapter, topic and spine pair from it.
	 */
	public void syncBookDetail(final JSONObject jsonObject, final Book newBook) {

		if (!rangeResetEnabled) {
			applySyncData(jsonObject, newBook, null);
			return;
		}

		final JSONArray linkedItems = newBook.getLinkedItems();
		if(linkedItems != null && linkedItems.length()>0 ){
			class LoadTocSync extends BackgroundTask<Void, Void, String> {

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					Log.d("JSLogs", "fetchTOCDataFromServer");
					applyTopicSpine(result, jsonObject, newBook);
				}

				@Override
				protected String doInBackground(Void... params) {
					return downloadTocJson(buildTocUrl(newBook), true);
				}
			}

			final LoadTocSync task = new LoadTocSync();
			task.execute();
		}else{
			applySyncData(jsonObject, newBook, null);
		}

	}

	/**
	 * Deletes only the cached cover file; a missing file is ignored.
	 */
	private void deleteBookFile(String uuid) {

		String path = StoragePaths.getInstance().getCoverPath(uuid);

		File file = new File(path);
		file.delete();
	}

	/**
	 * When bookmarks are not required, the existing highlights are cleared so the given list
	 * replaces them; otherwise it is appended.
	 */
	public void setBookshelfBooks(JSONArray bookmarksArray, String uId, boolean bookmarksRequired) {
		Book book = (currentBook == null) ? findBookById(uId)
				: currentBook;

		if( !bookmarksRequired ) {
			book.getHighlights().clear();
		}
		applyBookmarksList(bookmarksArray.toString(), uId, bookmarksRequired);
	}

	/**
	 * Adds every bookmark inside one transaction without saving each one, then saves the whole
	 * list once through refreshBookmarks. A list not added by the user leaves the flag clean.
	 */
	private void applyBookmarksList(String anAnno, String bookId, boolean addedByUser) {
		JSONArray bookmarksArray;
		try {
			bookmarksArray = new JSONArray(anAnno);
			dbHelper.beginTransaction();
			for( Integer i=0; i<bookmarksArray.length(); i++) {
				applyBookmark(bookmarksArray.getJSONObject(i).toString(), Boolean.TRUE, bookId, addedByUser);
			}
			dbHelper.markTransactionSuccessful();
			dbHelper.endTransaction();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		if (!addedByUser) {
			setDirty(false);
		}

		refreshBookmarks(bookId);
	}

	/**
	 * The flag becomes dirty only when addHighlight returns true and the bookmark did not come
	 * from the user path; a non-local call saves at once.
	 */
	public void applyBookmark(String bookmarkStr, Boolean local, String oId, boolean addedByUser) {
		Book aBook = (currentBook == null) ? findBookById(oId)
				: currentBook;

		if (aBook.addHighlight(bookmarkStr) && !addedByUser) {
			setDirty(true);
		}

		if (local.equals(Boolean.FALSE)) {
			refreshBookmarks(oId);
		}
	}

	public String getBookmarkUrl(String bookmarkId) {
		return dbHelper.getUserState(bookmarkId);
	}

	/**
	 * Fetches the spine changes since oldVersion and passes the reply to applyBookUpdate.
	 */
	private void fetchBookSpines(final String bookId, final String oldVersion) {

		class LoadToc extends BackgroundTask<Void, Void, String> {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				applyBookUpdate(result, bookId);
			}

			@Override
			protected String doInBackground(Void... params) {
				return new HttpClient2().get(ApiUrls.getVersionChangesUrl(bookId,
						oldVersion));
			}
		}
		final LoadToc task = new LoadToc();
		task.execute();
	}

	/**
	 * Tags the annotation with its book and inserts it; voice annotations also go to the upload
	 * and download tables, and file annotations have each file stored.
	 */
	private void saveAnnotation(JSONObject json, String oId) {

		try {
			json.put("bookId", oId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		dbHelper.insertAnnotation(json);

		try {
			String type = json.getString("type");

			if (type.equals("voice")) {
				saveVoiceAnnotation(json);
			}
			else
				if (type.equals("file")) {
					saveFilesFromJson(json.toString());
					json.put("isDirty", false);
					json.put("downloadStatus", 0);
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A false flag resets both detail flags and deletes the book's data; true keeps the data and
	 * sets the save-sync flag.
	 */
	public void unlinkBook(String bookId, Boolean isUserLoggedIn) {

		if( !isUserLoggedIn ) {
			setBookDetailStatus(bookId, 0, 0);
			dbHelper.deleteBookData(bookId);
		}
		else {
			setBookDetailStatus(bookId, 0, 1);
		}
	}

	/**
	 * A parsed pair drives the range reset in applySyncData and then starts the download service.
	 * An empty reply only cancels the download notification, and no sync data is applied.
	 */
	private void applyTopicSpine(String data, JSONObject book, Book newBook) {

		if( data != null && !data.equals("")) {
			JSONObject modifiedJson = parseSpineInfo(data, newBook);

			if( modifiedJson != null ) {
				applySyncData(book, newBook, modifiedJson);
				DownloadManagerProxy dm = (DownloadManagerProxy) mediator.O3("DOWNLOAD_PROXY");
				if( dm != null ) {
					dm.startDownloadService(newBook);
				}
			}
		}
		else {
			downloadBookCover(newBook);
		}
	}

	/**
	 * Keeps stored bookmarks whose spineId is not affected, recomputes the dirty flag from the
	 * kept items and the stored flag, and saves them. Example: affected ["s2"] and stored [s1, s2]
	 * save [s1] and return true.
	 */
	private boolean removeStaleBookmarks(JSONArray affectedSpines, String uId) {
		JSONArray dbItems = null;
		JSONObject dbItemsObJ = dbHelper.getBookmarks(uId);
		Boolean dirty = false;
		try {
			if( dbItemsObJ.has("isDirty") ) {
				dirty = dbItemsObJ.getBoolean("isDirty");
			}
			if( dbItemsObJ.has("bookmarksData") ) {
				dbItems = dbItemsObJ.getJSONArray("bookmarksData");
			}
			else{
				dbItems = new JSONArray();
			}
		} catch (JSONException e) {
			dbItems = null;
			e.printStackTrace();
		}

		boolean affected = false;
		try {

			JSONObject json;

			JSONArray finalArray = new JSONArray();

			for( int i=0; i<dbItems.length(); i++ ) {
				json = dbItems.getJSONObject(i);
				String spineId = json.getString("spineId");

				Boolean exists = Boolean.FALSE;

				for( int j=0; j<affectedSpines.length(); j++ ){
					if( spineId.equals(affectedSpines.get(j))) {
						exists = Boolean.TRUE;
						affected = true;
						break;
					}
					else{
						exists = Boolean.FALSE;
					}
				}
				if( !exists ) {
					finalArray.put(json);
					if( json.getBoolean("isDirty") || json.getBoolean("isDeleted")) {
						dirty = true;
					}
				}

			}

			setDirty(dirty);
			dbHelper.saveBookmarks(finalArray, uId, isDirty());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return affected;
	}

	/**
	 * Reads only the first chapter: its id and its first spine id, whether given as an object with
	 * spineId or a plain string. topicId is set only when the first topic's first spine equals
	 * that spine. Example: spines ["s1"] and first topic "t1" with spines [{"spineId":"s1"}] give
	 * chapterId, topicId "t1", spineId "s1". A parse failure returns null.
	 */
	protected JSONObject parseSpineInfo(String responseStr, Book book) {
		JSONArray chapterData;
		JSONObject modifiedJson = null;
		try {
			String firstSpine = "";
			chapterData = new JSONArray(responseStr);
			JSONObject chapterObj = chapterData.getJSONObject(0);
			String chapterId = chapterObj.optString("id", "");
			String topicId = "";
			JSONArray spines = chapterObj.optJSONArray("spines");
			if( spines != null && spines.length() > 0 ) {
				try{
					firstSpine = spines.getJSONObject(0).getString("spineId");
				}catch( JSONException e1 ) {
					firstSpine = spines.getString(0);
				}
			}
			if( chapterObj.has("topics")) {
				JSONArray topics = chapterObj.getJSONArray("topics");
				if( topics != null ) {
					// Only the first topic is checked
					JSONObject topic = topics.getJSONObject(0);
					JSONArray topicSpines = topic.getJSONArray("spines");
					if( topicSpines != null && topicSpines.length() > 0 ) {
						String spineId = "";
						try{
							spineId = topicSpines.getJSONObject(0).getString("spineId");
						}catch( JSONException e1 ) {
							spineId = topicSpines.getString(0);
						}

						if( firstSpine.equals(spineId) ) {
							topicId = topic.getString("id");
						}
					}
				}
			}

			modifiedJson = new JSONObject();
			modifiedJson.put("chapterId", chapterId);
			modifiedJson.put("topicId", topicId);
			modifiedJson.put("spineId", firstSpine);

		} catch (JSONException e) {
			e.printStackTrace();
			downloadBookCover(book);
		}
		return modifiedJson;
	}

	/**
	 * Inside one transaction, unknown annotations are inserted as not downloaded, clean ones take
	 * the server version, and ones with local edits only get their position updated so the edits
	 * survive. Entries that fail to parse are skipped.
	 */
	private void syncAnnotations(JSONArray syncArray, String bookId) {
		String docId;
		dbHelper.beginTransaction();
		for( Integer i = 0; i < syncArray.length(); i++ ) {
			try {
				JSONObject json = syncArray.getJSONObject(i);
				docId = json.getString("id");

				Boolean isDirty = isAnnotationSynced(docId);
				if (isDirty == null) {
					json.put("downloadStatus", 0);

					saveAnnotation(json, bookId);
				}
				else
					if (!isDirty) {
						applyAnnotationChange(json.toString(), bookId);
					}
					else {
						dbHelper.updateAnnotationPosition(docId, json);
					}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		dbHelper.markTransactionSuccessful();
		dbHelper.endTransaction();
	}

	public void setSharedPlan(JSONObject jsonObject) {
		storeSharedPlan(jsonObject);
	}

	/**
	 * A no-op when the status is unchanged; otherwise it updates the model and database and passes
	 * READ_STATUS_CHANGED with the status to notifyChange.
	 */
	public void setReadStatus(int status) {
		if (currentBook.getBookReadStatus() != status) {
			currentBook.setBookReadStatus(status);
			JSONObject obj = new JSONObject();
			try {
				obj.put("bookReadStatus", status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dbHelper.updateBookExtraParam(currentBook.getBookId(), "bookReadStatus", obj);
			currentBook.notifyChange("READ_STATUS_CHANGED", status);
		}
	}

	/**
	 * Empties the book's loaded content, and deletes the enrichment and asset rows for its ISBN
	 * only when isIsbnDownloadedExcept returns true for that ISBN and id.
	 */
	public void clearBookData(String aBookId) {
		Book currentBook = findBookById(aBookId);
		currentBook.getTocEntries().clear();
		currentBook.getEnrichmentItems().clear();
		currentBook.getGlossaryEntries().clear();
		if( dbHelper.isIsbnDownloadedExcept(currentBook.getIsbn(), aBookId) ) {
			dbHelper.deleteEnrichmentsByIsbn(currentBook.getIsbn());
			dbHelper.deleteAssetDownloadsByIsbn(currentBook.getIsbn());
		}
	}

	/**
	 * Points the book at its cover path when the png file already exists in its directory.
	 */
	private void prepareBookLocation( Book aBook )
	{
		if( aBook != null ) {
			String bookId = aBook.getBookId();
			String bookPath = storagePaths.getBookDirectory(bookId);
			String fileName = bookId + AppConstants.pngExtension;
			if( new File(bookPath, fileName).exists() ) {
				aBook.setCover(storagePaths.getCoverPath(bookId));
			}
		}
	}

	private JSONObject findUploadedFile(String fileId) {
		return null;
	}
}
