/*
 * Declares what an annotations mediator exposes beyond c_2. This covers annotation lookup and
 * saving, recording download start and cancel, page peeks, contents entries, feed notices, active
 * members and group checks. AnnotationCommandHandler casts the object it gets back under the name
 * "AnnotationsMediator" to this type before handing it to the presenter.
 */
package com.tordenex.reader.annotation.mediator;

import com.tordenex.bookshelf.model.Group;
import com.tordenex.reader.annotation.AnnotationActivity;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.reader.annotation.feeds.AnnotationModel;

import f.a.a.a.b.c_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AnnotationMediator extends c_2 {

	public abstract boolean canSync();

	public abstract AnnotationModel getAnnotation(String id);

	public abstract void startRecordingDownload(String request);

	public abstract void setActivity(AnnotationActivity activity);

	public abstract void cancelRecordingDownload(String request);

	public abstract void fetchPagePeek(String url);

	public abstract void removeSelection();

	public abstract void saveAnnotation(String title, JSONObject json, String noteKind);

	public abstract boolean handleAction(String clientId, JSONObject data, String tag);

	public abstract ArrayList<Book> getTocEntries(String bookId);

	public abstract void notifyFeedsAnnotationDeleted(JSONObject jsonObject);

	public abstract ArrayList<Group> getActiveMembers();

	public abstract void closeFeeds();

	public abstract boolean isGroupSuppression();

	public abstract boolean hasGroup(String groupId);

	public abstract void saveGroups(JSONObject annotationData, JSONArray groups);
}
