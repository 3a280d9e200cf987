/*
 * Callbacks that AnnotationMenuPopup invokes for menu selections, item clicks with their anchor
 * view, bookmark save, cancel, edit and delete actions, and popup dismissal.
 */
package com.tordenex.reader.menu;

import android.view.View;

import app.bookshelf.data.model.Highlight;
import f.a.a.a.b.c_2;

public interface AnnotationMenuListener extends c_2 {
    public void onMenuAction(String actionType, String actionId, String text);

    public void onPopupClosed();

    public void onMenuItemClick(String actionType, String actionValue, View anchor);

    public void onBookmarkAction(String actionType, String actionValue);

    public Highlight getSelectedBookmark();
    public void selectBookmark(String bookmarkId);
}
