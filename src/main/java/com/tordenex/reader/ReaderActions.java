package com.tordenex.reader;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

/**
 * Actions the reader's selection and annotation UI calls; implementers are also c_2.
 */
public interface ReaderActions extends c_2 {
	void saveAnnotation(String annotationType, JSONObject annotationRec, String action);

	void showNote(String note);

	void refresh2();

	void refresh();

	void deleteAnnotation(JSONObject annotationRef);

	void hideMenu();

	boolean isHighlightMode();

	void removeAnnotation2(String id);

	String getSelectedText();

	void dismiss();

	void setNoteMode(boolean noteEditing);

	boolean handleAction(String action, JSONObject button, String selectedText);
}
