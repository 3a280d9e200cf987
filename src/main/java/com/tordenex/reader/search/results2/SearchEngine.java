/*
 * Runs one search over a book's search database and its annotations, and collects matches per
 * section in a SearchResults object. startSearch sets the term and section, then runSearch
 * subscribes this engine as an observer and asks SearchDatabase or OpenPageDatabaseHelper for raw
 * rows. update receives the fetched rows, unsubscribes, and hands them to one of four filters.
 * Each filter runs on a new thread, matches with a regex built from the escaped term, and stores a
 * JSONArray in results. For section "all" the filters chain booktext → enrichments → quizzes →
 * annotations, and notifyResults fires only after the last one. Every other section notifies at
 * once. The results, searchType, partialMatch and excerpt counts are shared by all these threads.
 */
package com.tordenex.reader.search.results2;

import android.util.Log;

import app.core.event.AppEvent;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.ChapterItem;
import com.tordenex.main.bookshelf.ContentItem;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.annotation.feeds.AnnotationCollection;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.feeds.AudioAnnotation;
import com.tordenex.reader.annotation.feeds.FeedAnnotationController;
import com.tordenex.reader.annotation.feeds.LinkAnnotation;
import com.tordenex.reader.annotation.feeds.NoteAnnotation;
import com.tordenex.reader.annotation.feeds.UrlAnnotation;
import com.tordenex.reader.search.SearchDatabase;

import f.a.a.a.b.g_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Search Engine
public class SearchEngine extends f.a.a.a.c.e.a_2 implements g_2, Observer {

    /**
     * Replaced by a new object whenever the term changes or the section is "all", so the results
     * of a previous term are never mixed in.
     */
    private SearchResults results;
    private String searchType;
    /**
     * True matches the term anywhere, false only as a whole word, because the filters add \b
     * around the term when it is false. Starts as true until startSearch sets it.
     */
    private Boolean partialMatch;

    private SearchDatabase searchDispatcher;
    private f.a.a.a.c.b.a_2 transactionManager;
    private FeedAnnotationController annotationProxy;
    private OpenPageDatabaseHelper annotationManager;

    private int precedingCount;
    private int followingCount;

    /**
     * Filled by buildSpineMap on a background thread. spineMap keys spine ids to a two-element
     * array {TOC id, TOC title}.
     */
    ArrayList<com.tordenex.main.bookshelf.Book> spines;
    HashMap<String, String[]> spineMap;
    private Book bookModel;

    /**
     * Results start empty with term "" (SearchResults' default), so the first startSearch with any
     * non-empty text takes the new-search branch.
     */
    public SearchEngine(String name) {
        super(name);

        results = new SearchResults();
        partialMatch = true;


    }

    /**
     * Puts a backslash before each regex metacharacter and before the two zero-width characters in
     * the class, so the user's term is matched literally. For example "c++" becomes "c\+\+".
     */
    private String escapeRegex(String str) {
        str = str.replaceAll("([\\\\\\.\\[\\]\\{\\}\\(\\)\\*\\+\\?\\^\\$\\|\u200c\u200b])", "\\\\$1");
        return str;
    }

    /**
     * Only the annotation search goes to OpenPageDatabaseHelper. The other sections, and "all",
     * which starts with book text, go to SearchDatabase. An unknown section starts nothing, so no
     * notification follows.
     */
    private void runSearch() {
        // Get the Query String
        String term = results.getTerm();

        // Switch depending upon the focus of the search
        if (searchType.equals("booktext") || searchType.equals("all")) {

            // Subscribes before the request so the fetched event reaches update, which
            // unsubscribes again on each event.
            searchDispatcher.addObserver(this);
            searchDispatcher.searchBook(term);
        } else {
            if (searchType.equals("quiz")) {

                searchDispatcher.addObserver(this);
                searchDispatcher.searchQuizzes(term);
            } else {
                if (searchType.equals("enrichments")) {

                    searchDispatcher.addObserver(this);
                    searchDispatcher.searchEnrichments(term);
                } else if (searchType.equals("annotations")) {

                    // update removes this observer from annotationManager only on the annotations
                    // event.
                    annotationManager.addObserver(this);
                    annotationManager.searchAnnotations(term);
                }
            }
        }
    }

    /**
     * Returns the start of the first case-insensitive whole-word match, or -1 if there is none.
     * Callers pass a term already escaped by escapeRegex, because it is placed into the pattern as
     * is.
     */
    private int findWordIndex(String text, String word) {

        String regex = "\\b" + word + "\\b";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        Matcher m = p.matcher(text);

        // The loop body returns on the first match, so it runs at most once.
        while (m.find()) {
            return m.start();
        }

        return -1;
    }

    // Maps every spine id to the id and title of its TOC entry
    private void buildSpineMap() {
        // TOC entries, and the topics under each one, all map their spine ids to the top-level
        // entry's id and title. A spine id that appears twice keeps the last entry's values, since
        // HashMap.put overwrites.
        Log.d("reader", "spinemappingtime0");
        spines = bookModel.getTocEntries();
        spineMap = new HashMap<String, String[]>();

        for (int i = 0; i < spines.size(); i++) {

            com.tordenex.main.bookshelf.Book currentBookspine = spines.get(i);
            String bookspineId = currentBookspine.getId();
            String bookspineTitle = currentBookspine.getTitle();

            mapSpineIds(currentBookspine.getSpines(), bookspineId, bookspineTitle);
            ArrayList<com.tordenex.main.bookshelf.Book.Topic> topicSpines = currentBookspine.getTopics();
            for (int j = 0; j < topicSpines.size(); j++) {

                com.tordenex.main.bookshelf.Book.Topic currentTopicSpine = topicSpines.get(j);
                mapSpineIds(currentTopicSpine.getSpines(), bookspineId, bookspineTitle);
            }

        }
        // The finished map is published to AppGlobals.bookAssetsMap in one assignment, after the
        // loop.
        AppGlobals.bookAssetsMap = spineMap;
        Log.d("reader", "spinemappingtime1");
    }

    /**
     * A null spine array adds nothing.
     */
    private void mapSpineIds(String[] spines, String tocId, String tocTitle) {

        if (spines == null) {
            return;
        }

        for (int k = 0; k < spines.length; k++) {

            String spine = spines[k];
            JSONObject spineObj;
            try {
                // An entry may be a JSON object such as {"spineId":"ch01"}, whose "spineId"
                // becomes the key, or a plain string used as the key directly. Both forms map to
                // "ch01".
                spineObj = new JSONObject(spine);
                spine = spineObj.getString("spineId");
            } catch (JSONException e) {
                // Not JSON: the entry itself is the spine id
            }
            spineMap.put(spine, new String[]{tocId, tocTitle});
        }

    }

    /**
     * Sends the current section as a String body under "HANDLE_SEARCH_RESULTS", the name and body
     * type SearchViewMediator.s1 handles. It is called from the filter threads or, for cached
     * results, directly inside startSearch.
     */
    private void notifyResults() {
        A3("HANDLE_SEARCH_RESULTS", searchType);
    }


    // Search enrichments
    private void searchEnrichments(final ArrayList<JSONObject> searchResults) {
        (new Thread(new Runnable() {
            @Override
            public void run() {

                // Enrichment Search Results
                JSONArray enrichments = new JSONArray();

                // A null list still stores an empty array below, so hasResults later counts the
                // section as searched.
                if (null != searchResults) {

                    int length = searchResults.size();
                    // Build the search results

                    for (int index = 0; index < length; index++) {


                        try {
                            // Get the next match in the found set
                            JSONObject nextEntry = (JSONObject) searchResults.get(index);
                            String description = nextEntry.getString("description");
                            String enrichmentId = nextEntry.getString("id");

                            // Check the enrichments for this book content match
                            String searchTerm = results.getTerm();

                            // The database rows are checked again here: a row counts only if its
                            // description matches the escaped term. With partialMatch false the
                            // term must also sit between word boundaries, so "cell" would not
                            // match "cells".
                            Boolean matchWords = !partialMatch;
                            String regex = (((matchWords) ? "\\b" : "") + escapeRegex(searchTerm) + (matchWords ? "\\b" : ""));
                            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                            // Create a matcher object that will do the matching
                            //   for the RegEx pattern in the string
                            Matcher m = p.matcher(description);

                            if (m.find()) {

                                // A matching id without an enrichment item in the book is skipped.
                                // The stored entry is the item's own JSON, not the database row.
                                ContentItem mediaCollection = bookModel.findEnrichmentItem(enrichmentId);
                                if (mediaCollection != null) {

                                    JSONObject nextEnrichment = new JSONObject(mediaCollection.toJson());
                                    enrichments.put(nextEnrichment);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

                results.setEnrichmentResults(enrichments);


                Log.d("timeelapsed", "timeelapsed:enrichment fetched");

                // In an "all" search the enrichment step hands on to the quiz query. In a section
                // search it notifies right away.
                if (searchType != null && searchType.equals("all")) {
                    searchDispatcher.addObserver(SearchEngine.this);
                    searchDispatcher.searchQuizzes(results.getTerm());
                } else {
                    notifyResults();
                }


            }
        })).start();

    }


    // Search quizzes
    private void searchQuizzes(final ArrayList<JSONObject> searchResults) {

        (new Thread(new Runnable() {
            @Override
            public void run() {

                // quizzes Search Results
                JSONArray quizzesSearchResults = new JSONArray();

                if (null != searchResults) {

                    int length = searchResults.size();
                    // Build the search results
                    for (int index = 0; index < length; index++) {

                        try {
                            // Get the next match in the found set
                            JSONObject nextEntry = (JSONObject) searchResults.get(index);
                            String description = nextEntry.getString("description");
                            String quizId = nextEntry.getString("id");

                            // Check the quizzes for this book content match

                            String searchTerm = results.getTerm();
                            Boolean matchWords = !partialMatch;

                            String regex = (((matchWords) ? "\\b" : "") + escapeRegex(searchTerm) + (matchWords ? "\\b" : ""));
                            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                            // Create a matcher object that will do the matching
                            //   for the RegEx pattern in the string
                            Matcher m = p.matcher(description);

                            if (m.find()) {

                                ChapterItem item = bookModel.findGlossaryEntry(quizId);

                                if (item != null) {

                                    JSONObject nextQuiz = new JSONObject(item.toJson());
                                    quizzesSearchResults.put(nextQuiz);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                // Set before the chain moves on, so the "all" JSON later includes quizzes even
                // when nothing matched.
                results.setQuizResults(quizzesSearchResults);

                // In an "all" search the quiz step hands on to the annotation query, the last step
                // in the chain.
                if (searchType != null && searchType.equals("all")) {
                    annotationManager.addObserver(SearchEngine.this);
                    annotationManager.searchAnnotations(results.getTerm());
                } else {
                    notifyResults();
                }


            }
        })).start();

    }


    /**
     * Each row gives only an annotation id; the text to match is read from the annotation itself
     * through the annotation proxy.
     */
    private void searchAnnotations(final ArrayList<JSONObject> searchMatches) {


        // The proxy is looked up once and cached for later searches.
        if (annotationProxy == null) {
            annotationProxy = (FeedAnnotationController) transactionManager.O3("ANNOTATION_PROXY");
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Annotation Search Results
                JSONArray annotationsSearchResults = new JSONArray();

                if (null != searchMatches) {
                    int length = searchMatches.size();
                    // Build the search results
                    String searchString = results.getTerm();
                    for (int index = 0; index < length; index++) {
                        try {
                            // Get the next match in the found set

                            JSONObject nextEntry = (JSONObject) searchMatches.get(index);
                            String annotationId = nextEntry.getString("id");

                            //Search within each annotation
                            AnnotationModel annotation = annotationProxy.findAnnotation(annotationId);

                            // Search within this content item
                            if (annotation != null) {
                                String excerpt = "";
                                String annotationType = annotation.getType();

                                String text = "";

                                // The matched text depends on the type: note text for "note", the
                                // label for "weblink", "hyperlink", "voice" and "file". Other
                                // types keep an empty text.
                                if (annotationType.equals("note")) {
                                    text = ((NoteAnnotation) annotation).getNoteText();
                                } else if (annotationType.equals("weblink")) {
                                    text = ((UrlAnnotation) annotation).getLabel();
                                } else if (annotationType.equals("hyperlink")) {
                                    text = ((LinkAnnotation) annotation).getLabel();
                                } else if (annotationType.equals("voice")) {
                                    text = ((AudioAnnotation) annotation).getLabel();
                                } else if (annotationType.equals("file")) {
                                    text = ((AnnotationCollection) annotation).getLabel();
                                }

                                // Check the annotation for this content match
                                Boolean matchWords = !partialMatch;
                                // Allows up to precedingCount characters before and followingCount
                                // characters after the term, so the match itself is the excerpt.
                                // For example, with counts 5 and 5, "cell" in "the plant cell wall
                                // is thick" matches "lant cell wall".
                                String regex1 =
                                        (((matchWords) ? "\\b" : "")) + "(.){0," + precedingCount + "}" +
                                                ((matchWords) ? "\\b" : "") +
                                                escapeRegex(searchString) +
                                                ((matchWords) ? "\\b" : "") +
                                                "(.){0," + followingCount + "}" +
                                                ((matchWords) ? "\\b" : "");

                                Pattern p = Pattern.compile(regex1, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

                                Matcher m1 = p.matcher(text);

                                // Only the first match per annotation is kept; the annotation's
                                // JSON is copied and gets the excerpt added under "excerpt".
                                if (m1.find()) {
                                    excerpt = m1.group();

                                    JSONObject annotationJSONObject = new JSONObject(annotation.toJson().toString());
                                    annotationJSONObject.put("excerpt", excerpt);
                                    annotationsSearchResults.put(annotationJSONObject);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                // As the last step, it always notifies, both in an "all" chain and in an
                // annotations-only search.
                results.setAnnotationResults(annotationsSearchResults);
                notifyResults();
                return;

            }
        })).start();

    }


    // Search book
    private void searchBookText(final ArrayList<JSONObject> searchResults) {
        (new Thread(new Runnable() {
            @Override
            public void run() {


                // Book Text Search Results
                JSONArray bookTextSearchResults = new JSONArray();

                long startTime = System.currentTimeMillis();

                if (null != searchResults) {

                    int length = searchResults.size();

                    // Get the Query String, escaped for use in the patterns
                    String searchString = escapeRegex(results.getTerm());

                    // Build the search results
                    Log.d("reader", "00timeelapsed::" + length);

                    // Each row holds a "spineId" and its "text". A spine can add several entries,
                    // one per occurrence found by the inner loop.
                    for (int index = 0; index < length; index++) {

                        try {
                            // Get the next match in the found set

                            JSONObject nextEntry = (JSONObject) searchResults.get(index);
                            String spineId = nextEntry.getString("spineId");
                            String content = nextEntry.getString("text");


                            // Check the book for this content match
                            Boolean matchWords = !partialMatch;
                            // Same shape as the annotation pattern: up to precedingCount
                            // characters, the escaped term, then up to followingCount characters,
                            // with \b added around the parts when matching whole words.
                            String regex = (matchWords ? "\\b" : "") +
                                    "(.){0," + precedingCount + "}" +
                                    (matchWords ? "\\b" : "") +
                                    searchString +
                                    (matchWords ? "\\b" : "") +
                                    "(.){0," + followingCount + "}" +
                                    (matchWords ? "\\b" : "");

                            // Create a pattern object to parse the RegEx string
                            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

                            // Create a matcher object that will do the matching
                            //   for the RegEx pattern in the string
                            Matcher m = p.matcher(content);

                            // Plain lower-case indexOf finds where the term occurs, which picks
                            // where the regex scan starts and jumps.
                            String lowerCaseContent = content.toLowerCase();
                            String lowerCaseSearchString = results.getTerm().toLowerCase();

                            // The term searched here is the plain one. A result of -1 resets the
                            // start to 0.
                            int matchedIndex = lowerCaseContent.indexOf(lowerCaseSearchString);

                            // Starts scanning precedingCount characters before the first
                            // occurrence so the excerpt can include that context. If the
                            // occurrence is closer to the start than that, scanning starts at 0.
                            if (matchedIndex > precedingCount) {
                                matchedIndex = matchedIndex - precedingCount;
                            } else {
                                matchedIndex = 0;
                            }

                            // Look for a match in this Spine
                            int start = 0;
                            int end = matchedIndex;

                            // Example with counts 3 and 3, term "cat", partial matching, text "a
                            // cat and cat": the scan from 0 matches "a cat an" (start 0, term at
                            // 2), so end = 5. The next occurrence is at 10, which gives nextIndex
                            // 7 ≥ 5, so end jumps to 7. From 7 it matches "nd cat", end = 13, and
                            // indexOf returns -1, so nextIndex = -4 and the loop stops after two
                            // excerpts.
                            while (m.find(end)) {

                                Log.d("reader", "0start:" + start + "0end:" + end);
                                // Create a new Search result
                                JSONObject resultEntry = new JSONObject();
                                resultEntry.put("spineId", spineId);

                                // Append an ellipsis to the excerpt
                                String actualMatchedBookText = m.group() + "...";


                                // Find the first match in this excerpt
                                String matchedGroup = m.group();
                                // start is the excerpt's offset in content. termIndex is measured
                                // inside the excerpt, so adding both gives the term's position in
                                // content.
                                start = m.start();

                                // Get the index where the first match is
                                int termIndex = findWordIndex(matchedGroup, searchString);

                                // If the term was matched partially
                                if (termIndex == -1) {

                                    // When no whole-word match is found inside the excerpt, which
                                    // happens when the term sits inside a longer word, the plain
                                    // lower-case position is used instead.
                                    String loweredCaseMatch = matchedGroup.toLowerCase();
                                    String loweredCaseTerm = lowerCaseSearchString;
                                    termIndex = loweredCaseMatch.indexOf(loweredCaseTerm);
                                }

                                int PRECEDING_COUNT = precedingCount;

                                // Adjust the start by the terms length
                                end = termIndex + lowerCaseSearchString.length() + start;
                                // A missing next occurrence gives -1 - precedingCount, which is
                                // always negative and ends the loop below.
                                int nextIndex = lowerCaseContent.indexOf(lowerCaseSearchString, end) - PRECEDING_COUNT;

                                // Only move ahead when the next occurrence lies beyond the current end
                                if (nextIndex < end){
                                    Log.d("matchedIndex", nextIndex + "lastMatch" + "termIndex" + end);

                                } else {
                                    // Adjust the match so that it's start value is PRECEDING_COUNT extra chars.
                                    end = nextIndex;
                                }

                                // Add the spineId and matched excerpt to the Search results
                                resultEntry.put("excerpt", actualMatchedBookText);
                                bookTextSearchResults.put(resultEntry);

                                // Stop when there is no further occurrence in this spine
                                if (nextIndex < 0) break;

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.d("reader", "11timeelapsed::" + 0);
                // The array is stored even when empty, so hasResults("booktext") becomes true and
                // a repeat search for the same term is served from the cache.
                results.setBookTextResults(bookTextSearchResults);

                long endTime = System.currentTimeMillis();

                Log.d("reader", "timeelapsed::" + bookTextSearchResults.length());

                // In an "all" search the book-text step hands on to the enrichment query, the
                // second step in the chain.
                if (searchType != null && searchType.equals("all")) {
                    searchDispatcher.addObserver(SearchEngine.this);
                    searchDispatcher.searchEnrichments(results.getTerm());
                } else {
                    notifyResults();
                }

            }
        })).start();

    }

    /**
     * Gathers the engine's collaborators: the facade, the current book from "LIBRARY_PROXY", the
     * SearchDatabase and OpenPageDatabaseHelper instances. It then starts building the spine map.
     */
    @Override
    protected void C3(String proxyName) {

        // Pass up the call stack
        super.C3(proxyName);

        // transactionManager is also used later to look up "ANNOTATION_PROXY" in
        // searchAnnotations.
        transactionManager = OpenPageFacade.getInstance();

        BookshelfController bcontroller = (BookshelfController) transactionManager.O3("LIBRARY_PROXY");
        bookModel = bcontroller.getCurrentBook();

        // isReady depends on this field, so it returns false until this method has run.
        searchDispatcher = SearchDatabase.getInstance();
        searchDispatcher.addObserver(this);

        (new Thread(new Runnable() {
            // The spine map is built off the calling thread, so AppGlobals.bookAssetsMap is set
            // some time after this method returns.
            public void run() {
                buildSpineMap();
            }
        })).start();

        // Until this is set, an annotation search in runSearch cannot be started.
        annotationManager = OpenPageDatabaseHelper.getInstance();
    }

    // Getters and Setters
    public Boolean isReady() {

        // Ready means the dispatcher exists and reports its database as open; SearchViewMediator
        // opens that database.
        if (searchDispatcher == null) {
            return false;
        } else {
            return searchDispatcher.isOpened();
        }
    }

    // Performs a search operation.
    public void startSearch(String section, String searchText, Boolean isPartialMatch) {

        // Set the search preference
        this.partialMatch = isPartialMatch;

        // With the same term and a single section, results already found for other sections are
        // kept. For example, after a "booktext" search for "cell", a "quiz" search for "cell" runs
        // only the quiz query and leaves the book-text results in place.
        if (results.getTerm().equals(searchText) && !section.equals("all")) {

            searchType = section;

            // A section searched before is answered from the cache at once, on the calling thread.
            // Annotations are always searched again.
            if (results.hasResults(section) && !section.equals("annotations")) {
                notifyResults();
            } else {
                runSearch();
            }

        } else {

            // A new term, or any "all" search, drops every cached section.
            results = new SearchResults();

            searchType = section;

            results.setTerm(searchText);
            runSearch();
        }
    }

    // Set the number of preceding and following characters surrounding an
    // excerpt.
    public void setExcerptRange(int precedingCount, int followingCount) {
        // Both counts go into the regex quantifiers {0,n}, so they must not be negative when the
        // pattern is compiled.
        this.precedingCount = precedingCount;
        this.followingCount = followingCount;
    }

    public SearchResults getResults() {
        return results;
    }

    /**
     * Setting the arrays to null makes hasResults false for every section, and the empty term
     * makes the next startSearch take the new-search branch.
     */
    public void clearSearch() {
        results.setTerm("");
        results.setBookTextResults(null);
        results.setEnrichmentResults(null);
        results.setQuizResults(null);
        results.setAnnotationResults(null);

    }

    /**
     * Stores the given name in the inherited field b_4.
     */
    @Override
    public void l0(String proxyName) {
        this.b_4 = proxyName;
    }

    @Override
    public void update(Observable obs, Object arg) {

        AppEvent eventMessage = ((AppEvent) arg);
        String event = eventMessage.name;

        // Each request is a one-time subscription: runSearch and the "all" chain add the observer
        // before each query, and it is removed here when an event arrives.
        searchDispatcher.removeObserver(this);

        ArrayList<JSONObject> searchResults = new ArrayList<JSONObject>();
        try {
            // A body that is not a list leaves the empty list, so the chosen filter stores an
            // empty section.
            searchResults = (ArrayList<JSONObject>) eventMessage.body;
        } catch (Exception e) {
            // Keep the empty list when the payload is not a list
        }

        // The event name decides which filter runs; each filter starts its own thread and returns
        // at once. Unknown events are ignored after unsubscribing.
        if (event.equals("bookSearchDataFetched")) {
            searchBookText(searchResults);
        } else if (event.equals("enrichmentsSearchDataFetched")) {
            searchEnrichments(searchResults);
        } else if (event.equals("quizSearchDataFetched")) {
            searchQuizzes(searchResults);
        } else if (event.equals("annotationsSearchResultsFetched")) {
            // The annotation helper is a separate observable, so it is unsubscribed here in
            // addition to searchDispatcher.
            annotationManager.removeObserver(this);
            searchAnnotations(searchResults);
        }


    }
}
