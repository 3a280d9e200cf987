/*
 * Row view tied to a BookshelfAdapter through the qualified super call, forwarding each
 * download-status change to that adapter's onDownloadStateChanged.
 */
package app.bookshelf.adapter;

import android.content.Context;

class ForwardingItemView extends BookshelfAdapter.BookItemView {
    final BookshelfAdapter adapter;

    ForwardingItemView(BookshelfAdapter adapter, Context context) {
        adapter.super(context);
        this.adapter = adapter;
    }

    @Override
    public void onStatusChanged(Integer stateId) {
        adapter.onDownloadStateChanged(stateId);
    }
}
