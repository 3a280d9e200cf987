package com.tordenex.reader.feeds.presenter;

import android.view.View;

import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.feeds.contents.FeedsAdapter;
import com.tordenex.reader.feeds.contents.TimeFeedsFragment;
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;

/**
 * View contract for the feeds screen. It exposes the groups, chapters, adapter and model it shows,
 * and takes requests for toasts, annotation menus, details, colouring and tag filtering.
 */
public interface FeedsView {

    public Group getSelectedGroup();
    public FeedsAdapter getAdapter();
    public FeedsModel getFeedsModel();
    public ArrayList<Group> getGroups();
    public ArrayList<Book> getBooks();
    public void setHighlightAnchor(View view);
    public void showToast(String message);
    public void showAnnotationMenu(AnnotationModel annotation, View anchor);
    public void applyColor(String annotationId, int colorOrdinal);
    public TimeFeedsFragment getFragment();
    public void filterByTag(String tag);
    public void showAnnotationDetails(AnnotationModel annotationModel);
}
