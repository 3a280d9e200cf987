/*
 * Runnable posted to the UI thread by showHighlightPopup. It builds a one-item popup offering
 * removal of a highlight or bookmark, stores it as the activity's contextPopup and shows it at the
 * given rectangle over the WebView. Its click goes to RemoveConfirmListener.
 */
package com.tordenex.reader;

import android.graphics.Rect;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.components.AnnotationMenuPopup;
import com.tordenex.components.PopupItem;

/**
 * PopupMenu wrapper class
 */
class RemoveAnnotationMenu implements Runnable {

    final ReaderActivity activity;
    final String type;
    final Rect bounds;
    final String id;

    RemoveAnnotationMenu(ReaderActivity activity, String type, Rect rect, String id) {
        this.activity = activity;
        this.type = type;
        this.bounds = rect;
        this.id = id;
    }

    @Override
    public void run() {
        activity.contextPopup = new AnnotationMenuPopup(activity);

        // Any type other than highlight or bookmark leaves the item label empty.
        String item = "";
        if (type.equals("highlight")) {
            item = activity.getString(R.string.ANNOTATION_HIGHLIGHT_REMOVE);
        } else if (type.equals("bookmark")) {
            item = activity.getString(R.string.OVERVIEW_BOOKMARK_REMOVE);
        }

        PopupItem popupItem = new PopupItem();
        popupItem.setName(item);
        popupItem.setId(0);
        popupItem.setIcon(activity.resources.getDrawable(R.drawable.ic_close_icon));

        activity.contextPopup.addItem(popupItem);
        activity.contextPopup.showAtRect(activity.webView, bounds);

        // The listener keeps a reference to this runnable so it can read the type and id later.
        activity.contextPopup.setItemClickListener(new RemoveConfirmListener(this));
    }
}
