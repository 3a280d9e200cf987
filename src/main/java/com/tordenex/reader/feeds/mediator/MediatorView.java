/*
 * Common contract for the feeds and retag view mediators. It covers reads of filter types, books,
 * table-of-contents entries, the current book and the feeds model, plus actions to clear the
 * group, chapter and type filters, refresh, open a link annotation and attach the screen.
 */
package com.tordenex.reader.feeds.mediator;

import android.app.Activity;

import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;

public interface MediatorView extends f.a.a.a.b.c_2 {


	ArrayList<String> getFilterTypes();

	ArrayList<Group> getBooksForView();

    void clearGroupFilter();

    void clearChapterFilter();

    void clearTypeFilter();

    void refreshFeeds();

    void launchLinkAnnotation(AnnotationModel annotation);

    void refreshView();

    void attachActivity(Activity host);

    ArrayList<Book> getFilteredEntries();

    ArrayList<Group> getBookList();

    Group getCurrentBook();

    FeedsModel getFeedsData();
}
