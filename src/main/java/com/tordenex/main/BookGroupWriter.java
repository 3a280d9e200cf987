package com.tordenex.main;

/**
 * Stores a book's groups JSON (OpenPageDatabaseHelper writes it to the Library table).
 */
public interface BookGroupWriter {

	void saveGroups(String bookId, String groups);
}
