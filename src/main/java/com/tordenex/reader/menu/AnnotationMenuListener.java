package com.tordenex.reader.menu;

import android.view.View;

import app.bookshelf.highlight.model.Highlight;
import app.framework.mvc.core.interfaces.BaseModel;

/**
 * Callbacks raised by AnnotationMenuPopup for menu items, bookmark actions and dismissal.
 */
public interface AnnotationMenuListener extends BaseModel {
    public void onMenuAction(String actionType, String actionId, String text);

    public void onPopupClosed();

    public void onMenuItemClick(String actionType, String actionValue, View anchor);

    /**
     * actionValue is null for "Cancel" and "edit", the new name for "save", and the bookmark id
     * for "delete".
     */
    public void onBookmarkAction(String actionType, String actionValue);

    public Highlight getMenuAdapter();
    public void onRequestAction(String actionType);
}
