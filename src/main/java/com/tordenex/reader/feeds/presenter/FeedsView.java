package com.tordenex.reader.feeds.presenter;

import android.view.View;

import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.feeds.contents.ContentsFragment;
import com.tordenex.reader.feeds.contents.TimeFeedsFragment;
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;

/**
 * View contract for the feeds screen. It exposes the groups, chapters, tab fragments and model it
 * shows, and takes the feed rows' actions, annotation popups and voice download requests.
 */
public interface FeedsView {

    public Group getCurrentBook();
    public ContentsFragment getContentsFragment();
    public FeedsModel getFeedsModel();
    public ArrayList<Group> getBookList();
    public ArrayList<Book> getItems();
    public void setHighlightAnchor(View view);
    public void handleItemAction(String action, int actionCode);
    public void showAnnotationPopup(AnnotationModel annotation, View anchor);
    public void cancelVoiceDownload(String annotationId);
    public TimeFeedsFragment getTimeFragment();
    public void startVoiceDownload(String annotationId);
    public void launchLinkAnnotation(AnnotationModel annotation);
}
