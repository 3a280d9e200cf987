/*
 * Connects the search screen with the SearchEngine and the web reader layer. h() loads the current
 * book from the library controller, opens its search database when the download status is 1, and
 * reuses the engine under "SEARCH_PROXY" or creates one. A search comes in through performSearch
 * or the "searchTextInDB" message in s1, is checked by ensureSearchReady, and is handed to the
 * engine. When "HANDLE_SEARCH_RESULTS" arrives, loadSearchResults hands one section to the
 * SearchActivity, or for "all" the whole result JSON to ReaderWebBridge. bindActivity must run
 * before h() and before any search, since both read the activity and its resources.
 */
package com.tordenex.reader.search.mediator;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import app.download2.AppConstants;
import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.ChapterItem;
import com.tordenex.main.bookshelf.ContentItem;
import com.tordenex.reader.bridge.ReaderWebBridge;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.search.SearchDatabase;
import com.tordenex.reader.search.results2.SearchEngine;
import com.tordenex.reader.search.results2.SearchResults;

import f.a.a.a.b.d_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Mediator that connects the search view with the search proxy
public class SearchViewMediator extends f.a.a.a.c.c.a_2 implements SearchMediator {

    /**
     * The book's ISBN, set in h(); openSearchDatabase builds both the folder and the file name of
     * the search database from it.
     */
    private String bookId;
    private SearchEngine searchEngine;
    private BookshelfController libraryProxy;
    private f.a.a.a.c.b.a_2 proxyRegistry;
    private Book bookModel;
    private String bookPath;
    /**
     * Becomes true the first time the search database is opened, either in h() or in
     * ensureSearchReady, so the database is opened only once per mediator.
     */
    private Boolean dataLoaded = false;
    private Resources resources;

    /**
     * Read from resources in bindActivity; it decides whether a failed readiness check finishes
     * the activity or closes the web search box.
     */
    private Boolean useNativeComponents;

    private Activity activity;

    /**
     * bookId starts as an empty string and only gets the ISBN once h() has loaded the current
     * book.
     */
    public SearchViewMediator(Activity context) {

        // Pass up parent call stack
        super("SearchViewMediator", context);

        bookId = "";

    }

    /**
     * The object body passed here is bound as the activity, so it must be an Activity instance or
     * the cast in bindActivity fails.
     */
    @Override
    public void C3(String proxyName, Object proxyBody) {
        super.C3(proxyName, proxyBody);

        bindActivity(proxyBody);
    }

    // Close search component
    public void closeSearchBox() {
        ReaderWebBridge.getInstance().notifyJSObservers("closeSearchBox", "");
    }

    // Notify Search results Fetch
    public void notifySearchResultsFetched(String msg) {
        ReaderWebBridge.getInstance().notifyJSObservers("searchResultsFetched", msg);
    }

    /**
     * Runs three checks in order, and each failure shows a toast and leaves search: the database
     * must be downloaded, the engine must report an open database, and the database is opened
     * lazily if h() skipped it. Returns true only when all checks pass.
     */
    private Boolean ensureSearchReady() {

        String message = this.activity.getString(R.string.READER_SEARCH_MESSAGE);

        // A download status of 1 counts as downloaded; any other value stops the search with the
        // READER_SEARCH_MESSAGE text.
        Boolean searchDbDownloaded = (bookModel.getSearchDbDownloadStatus() == 1);

        if (!searchDbDownloaded) {

            showToastAndExit(message);
            return false;
        }

        if (!searchEngine.isReady()) {
            message = this.activity.getString(R.string.SEARCH_DB_IS_CORRUPTED);
            showToastAndExit(message);
            return false;
        }

        // Covers a database that finished downloading after h() ran: h() did not open it, so it is
        // opened here on the first search.
        if (!dataLoaded) {

            dataLoaded = true;
            openSearchDatabase();
        }

        return true;
    }

    /**
     * Needs bindActivity to have run, because it uses both the activity and the
     * useNativeComponents flag it sets.
     */
    private void showToastAndExit(String message) {
        AppUtils.showToast(this.activity,
                message, Toast.LENGTH_SHORT);

        if (useNativeComponents) {
            activity.finish();
        } else {
            closeSearchBox();
        }

    }

    /**
     * The key is filled only for encrypted databases: the book's stored encryption key is passed
     * through AppUtils.decrypt together with AppConstants.secretKeyBytes.
     */
    private void openSearchDatabase() {
        String dbKey = "";
        String dbPath = "";

        if (bookModel.isSearchDbEncrypted()) {
            String key = bookModel.getEncryptionKey();
            String username = AppConstants.secretKeyBytes;
            dbKey = AppUtils.decrypt(key, username);
        }

        // For example, a bookId of 9780000000000 gives "<subdirectory>/9780000000000.db", where
        // the subdirectory comes from StoragePaths for that same id.
        dbPath = StoragePaths.getInstance().getSubDirectory(bookId) + "/" + bookId + ".db";
        SearchDatabase.open(this.activity, dbPath, dbKey);
    }

    // Search event
    @Override
    public void performSearch(String searchMethod, String phraseToSearchFor) {

        // If search is not ready return
        if (!ensureSearchReady()) {
            return;
        }

        // The allowPartialSearch resource decides whether the engine matches the term inside words
        // or only at word boundaries.
        Boolean allowPartialSearch = activity.getResources().getBoolean(R.bool.allowPartialSearch);
        // The engine gets the raw method name ("booktext", "quiz", ...). Only after this call is
        // the name rewritten for the web overlay.
        searchEngine.startSearch(searchMethod, phraseToSearchFor, allowPartialSearch);

        // Map search method to section in overlay
        if (searchMethod.equals("booktext")) {
            // The overlay calls its sections "book" and "quizzes". Any other method name, such as
            // "enrichments" or "all", is passed on unchanged.
            searchMethod = "book";
        } else {
            if (searchMethod.equals("quiz")) {
                searchMethod = "quizzes";
            }
        }

        JSONObject searchObj = new JSONObject();

        try {
            searchObj.put("term", phraseToSearchFor);
            searchObj.put("type", searchMethod);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sends the overlay a JSON such as {"term":"cell","type":"book"}. The engine may still be
        // searching on a background thread at this point.
        ReaderWebBridge.getInstance().updateSearchTerm(searchObj.toString());

    }

    /**
     * These are the three message names s1 dispatches on.
     */
    @Override
    public String[] b0() {
        String[] commands = new String[]{
                "HANDLE_SEARCH_RESULTS", "searchTextInDB", "searchCleared"
        };
        return commands;
    }

    @Override
    public String getSearchTerm() {
        // Falls back to an empty string when the engine or its results are missing, or when
        // reading the term throws.
        String term = "";
        try {
            if (searchEngine != null && searchEngine.getResults() != null) {
                term = searchEngine.getResults().getTerm();
            }
        } catch (Exception e) {
            term = "";
        }
        return term;
    }

    @Override
    public SearchResults getSearchResults() {
        return searchEngine.getResults();
    }

    /**
     * Sets up the mediator's state. Any exception is only logged, so the fields assigned after the
     * failing step stay null. It reads resources, so bindActivity must have run first.
     */
    @Override
    public void h() {
        super.h();

        try {
            // Get the facade that holds the registered proxies
            proxyRegistry = this.y3();
            // Retrieve the proxy holding the library data
            libraryProxy = (BookshelfController) proxyRegistry.O3("LIBRARY_PROXY");
            bookModel = libraryProxy.getCurrentBook();
            bookPath = bookModel.getBookId();
            bookId = bookModel.getIsbn();

            // Check if the search DB is donwloaded
            Boolean searchDbDownloaded = (bookModel.getSearchDbDownloadStatus() == 1);

            // When the database is already downloaded it is opened here and dataLoaded is set, so
            // ensureSearchReady won't open it a second time.
            if (searchDbDownloaded) {
                dataLoaded = true;
                openSearchDatabase();
            }

            // Create an instance of the Proxy for loading search data
            if (!proxyRegistry.z3("SEARCH_PROXY")) {
                // An engine that already exists under "SEARCH_PROXY" is reused, so its cached
                // results survive a new mediator.
                searchEngine = new SearchEngine("SEARCH_PROXY");
                proxyRegistry.I3(searchEngine);
            } else {
                searchEngine = (SearchEngine) proxyRegistry.O3("SEARCH_PROXY");
            }

            // The two resource counts set how many characters of context the engine keeps before
            // and after each match in excerpts.
            int precedingCount = resources.getInteger(R.integer.precedingExcerptsCharCount);
            int followingCount = resources.getInteger(R.integer.followingExcerptsCharCount);
            searchEngine.setExcerptRange(precedingCount, followingCount);

            // Catch exception if the mediator and/or proxy could not be
            // registered
        } catch (Exception e) {
            Log.e("JSLogs", "Something went wrong in Search");
        }
    }

    // Get Spines
    @Override
    public ArrayList<com.tordenex.main.bookshelf.Book> getSpines() {
        // Asks the library controller for the current book on every call instead of reusing the
        // book stored by h().
        Book model = libraryProxy.getCurrentBook();
        return model.getTocEntries();
    }

    // Clear Search results
    @Override
    public void clearSearch() {
        // Clears the engine's term and all four result arrays, then tells the web layer through
        // "clearSearch". Exceptions are ignored, and nothing happens before h() has created the
        // engine.
        try {
            if (searchEngine != null) {
                searchEngine.clearSearch();
                if (ReaderWebBridge.getInstance() != null) {
                    ReaderWebBridge.getInstance().notifyJSObservers("clearSearch", "");
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stores the given name in the inherited field b_4.
     */
    @Override
    public void l0(String proxyName) {
        this.b_4 = proxyName;
    }

    @Override
    public void q3() {

        // The search database is closed before the superclass call.
        SearchDatabase.closeDatabase();

        // Pass up parents call stack
        super.q3();
    }

    // Handle Messages from the Searchable Interface
    @Override
    public void s1(d_2 message) {

        // Get the Mediator Commands name
        String name = message.getName();
	
        // The body must be a String naming a section ("booktext", "enrichments", "quiz",
        // "annotations" or "all").
        if (name.equals("HANDLE_SEARCH_RESULTS")) {
		
            String searchType = (String) message.getBody();
            loadSearchResults(searchType);

        } else if (name.equals("searchTextInDB")) {

            // The body must be a JSONObject with "type" (the search method) and "key" (the search
            // text). A missing key is only logged.
            JSONObject params = (JSONObject) message.getBody();

            try {
                performSearch(params.getString("type"), params.getString("key"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        } else if (name.equals("searchCleared")) {
            clearSearch();
        }
    }

    // Helper functions for event notifications
    private void loadSearchResults(String resultsSection) {

        // Get the current search results
        SearchResults results = searchEngine.getResults();
        // Starts as an empty array, so a null or unknown section still reaches the activity with
        // no results.
        JSONArray section = new JSONArray();
        if (resultsSection != null) {
            if (resultsSection.equals("booktext")) {
                section = results.getBookTextResults();
            } else {
                if (resultsSection.equals("enrichments")) {
                    section = results.getEnrichmentResults();
                } else {
                    if (resultsSection.equals("quiz")) {
                        section = results.getQuizResults();
                    } else {
                        if (resultsSection.equals("annotations")) {
                            section = results.getAnnotationResults();

                        } else {
                            // "all" skips the activity and sends the full result JSON to the web
                            // layer; SearchResults.toJson needs all four arrays to be set at this
                            // point.
                            if (resultsSection.equals("all")) {
                                notifySearchResultsFetched(results.toJson().toString());
                                return;
                            }
                        }
                    }
                }
            }
        }

        // Publish the event to the View Concern
        if (activity != null) {
            ((SearchActivity) activity).showSearchResults(section, resultsSection, results.getTerm());
        }
    }

    /**
     * Besides the activity it caches its resources and the useNativeComponents flag, which h() and
     * showToastAndExit depend on.
     */
    @Override
    public void bindActivity(Object activityObject) {
        this.activity = (Activity) activityObject;
        resources = activity.getResources();
        useNativeComponents = resources.getBoolean(R.bool.useNativeComponents);
    }

    @Override
    public String getDetailText(String searchType, String contentId) {

        // Looks up the item by id in the book stored by h() and returns its JSON. Quiz ids are
        // looked up with findGlossaryEntry.
        if (searchType.equals("enrichments")) {

            ContentItem item = bookModel.findEnrichmentItem(contentId);

            return item.toJson();
        } else {
            if (searchType.equals("quiz")) {
                ChapterItem item = bookModel.findGlossaryEntry(contentId);
                return item.toJson();
            }
        }
        // Section types other than "enrichments" and "quiz" have no detail text.
        return "";
    }
}
