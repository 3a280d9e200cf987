package com.tordenex.reader.search.mediator;

import com.tordenex.main.bookshelf.Book;

import com.tordenex.reader.search.results2.SearchResults;

import f.a.a.a.b.c_2;

import java.util.ArrayList;

public interface SearchMediator extends c_2 {

    /**
     * Implementations take the section first (booktext, quiz, enrichments, annotations or all),
     * then the text to find.
     */
    void performSearch(String phrase, String searchTerm);
    
    // Getters

    // Retrieve the saved search text
    String getSearchTerm();
    
    // Retrieve the search results
    SearchResults getSearchResults();
    
    // Get Spines
    ArrayList<Book> getSpines();

    
    // Clear Results
    void clearSearch();
    
    /**
     * The implementation casts the argument to Activity.
     */
    void bindActivity(Object activity);
    
    String getDetailText(String heading, String id);
}
