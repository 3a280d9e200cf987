/*
 * Callbacks through which the bookmark list reports a selected item, an opened or deleted
 * bookmark, and changes to the bookmark set.
 */
package com.tordenex.overview;

import com.tordenex.main.bookshelf.ContentItem;

import org.json.JSONObject;

public interface BookmarkCallback {
    void onItemSelected(int id, ContentItem item);
    void onBookmarkOpened(JSONObject item);
    void onBookmarkDeleted(JSONObject item);
    void onBookmarksChanged();
}
