/*
 * Declares the bookmark and annotation callbacks that ReaderWebBridge invokes when reader page
 * script sends annotation actions. Some take the script's raw JSON text, others the parsed
 * JSONObject.
 */
package com.tordenex.reader.bridge;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

public interface AnnotationsMediator extends c_2 {
    void removeBookmark(String data);

    void openFileAnnotationById(JSONObject params);

    void launchAnnotations(JSONObject params);

    void applyEditedBookmark(String data);

    void saveNewAnnotation(String data);

    void showBookmarkMenu(JSONObject params);

    void openHyperlink(JSONObject params);

    void deleteAnnotation(JSONObject params);

    void requestBookmarks(String id);

    void syncAnnotations();

    void applyBookmark(String data);

    void updateAnnotation(String data);
}
