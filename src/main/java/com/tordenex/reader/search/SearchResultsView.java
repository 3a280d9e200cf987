/*
 * Displays JSON search results, and returns its table-of-contents entries as books and its
 * SearchResults object.
 */
package com.tordenex.reader.search;

import com.tordenex.main.bookshelf.Book;
import com.tordenex.reader.search.results2.SearchResults;

import java.util.ArrayList;

import org.json.JSONObject;

public interface SearchResultsView {

    public void display(JSONObject results);

    public ArrayList<Book> getTocEntries();

    public SearchResults getSearchResults();
}
