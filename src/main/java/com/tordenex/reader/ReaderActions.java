/*
 * Declares the annotation operations the reader relies on: saving, removing, deleting and syncing
 * annotations, jumping to one, clearing the selection, attaching the page's script bridge and
 * handling menu button actions.
 */
package com.tordenex.reader;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

public interface ReaderActions extends c_2 {
	void saveAnnotation(String annotationType, JSONObject annotationRec, String action);

	void removeAnnotation(String annotationId);

	void syncAnnotations();

	void removeSelection();

	void deleteAnnotation(JSONObject annotationRef);

	void attachJsBridge();

	boolean hasVisibleAnnotations();

	void jumpToAnnotation(String id);

	String getLinkableBooksJson();

	void dismiss();

	void confirmSyncBeforeExit(boolean finishOnSync);

	boolean handleAction(String action, JSONObject button, String selectedText);
}
