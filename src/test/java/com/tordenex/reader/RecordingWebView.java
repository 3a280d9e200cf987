package com.tordenex.reader;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow keeps only the last script evaluated. The app often tells the page
 * two things in one step (an event, then the bars' state), and a device's page gets both; this
 * shadow keeps every script, for ReaderPage.notified (@Config(shadows = RecordingWebView.class)).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
        super.evaluateJavascript(script, callback);
    }
}
