/*
 * Receives search results with their term, and notice that a search began.
 */
package com.tordenex.reader.search;

import org.json.JSONArray;

public interface SearchCallback {
	public void onResults(JSONArray resultsArray, String searchTerm);
	public void onSearchStarted();
}
