package com.tordenex.reader.bridge;

import f.a.a.a.b.c_2;

import org.json.JSONObject;

public interface AnnotationsMediator extends c_2 {
    void receiveAnnotationData(String data);

    void showAnnotationPanel(JSONObject params);

    void closeAnnotationPanel(JSONObject params);

    void onAnnotationDataLoaded(String data);

    void notifyAnnotationUpdate(String data);

    void addAnnotationHighlight(JSONObject params);

    void addAnnotationNote(JSONObject params);

    void deleteAnnotation(JSONObject params);

    void requestBookmarks(String id);

    void syncAnnotations();

    void onNativeResultReady(String data);

    void updatePageContent(String data);
}
