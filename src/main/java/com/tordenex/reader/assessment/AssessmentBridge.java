/*
 * Fetches assessment and PSP data over HTTP, caches it in the local database and hands the results
 * back through the facade notifier or the web-view JavaScript bridges. Most network methods run
 * the request in an AsyncTask's background step and handle the response in onPostExecute. PSP JSON
 * travels through two shared fields: pspJson holds the latest data and pspReady records whether
 * rendering was enabled. Whichever comes last, the data arriving or enablePspRendering, sends it
 * to be rendered. The content tree is rebuilt from stored PSP data, and sectionCounter numbers the
 * sections across the whole tree.
 */
package com.tordenex.reader.assessment;

import android.os.AsyncTask;
import android.util.Log;

import com.tordenex.main.AppGlobals;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.bridge.ReaderWebBridge;
import com.tordenex.reader.mediaproxy.MediaProxy;

import app.common.net.HttpClient2;
import app.webview.bridge.JsBridge;

import f.a.a.a.b.g_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentBridge extends f.a.a.a.c.e.a_2 implements g_2, Observer {
    private final f.a.a.a.c.b.a_2 notifier;
    private OpenPageDatabaseHelper contentStore;
    /**
     * Latest PSP JSON, set by the offline path of loadPsp or by a successful fetchPspAsync;
     * enablePspRendering reads it to render data that arrived before rendering was enabled.
     */
    private String pspJson;
    /**
     * Running section number; loadContentTree resets it to 0 and addSections increments it before
     * use, so sections are numbered 1, 2, 3… in tree order.
     */
    private int sectionCounter;
    /**
     * Once true, newly loaded PSP data is sent for rendering at once instead of only being kept in
     * pspJson.
     */
    private boolean pspReady;

    public AssessmentBridge(String bridgeName) {
        super(bridgeName);
        // The notifier is taken once from the facade singleton and shared by every callback below.
        notifier = OpenPageFacade.getInstance();
    }

    /**
     * The database helper is assigned here, not in the constructor, so any method that uses
     * contentStore needs C3 to have run first.
     */
    @Override
    protected void C3(String bridgeName) {
        super.C3(bridgeName);
        contentStore = OpenPageDatabaseHelper.getInstance();
    }

    /**
     * Observer notifications are accepted but ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
    }

    /**
     * Parses the options JSON and sends the request on the calling thread. A missing "type" means
     * GET. An unknown method or a JSON parse error leaves the result as "".
     */
    private String performRequest(String optionsJson) {
        String result = "";
        HttpClient2 http = new HttpClient2();
        try {
            JSONObject options = new JSONObject(optionsJson);
            String url = options.getString("url");
            // The method is upper-cased before it is compared, so "post" and "Post" both take the
            // POST branch.
            String method = options.has("type") ? options.getString("type") : "GET";
            JSONObject headersJson = options.optJSONObject("header");
            Map<String, String> headers = new HashMap<>();
            if (headersJson != null) {
                // Each header value is read with optString, so non-string JSON values become their
                // string form.
                Iterator<String> keys = headersJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    headers.put(key, headersJson.optString(key));
                }
            }
            String contentType = options.optString("contentType");
            String body = options.optString("payload");

            if (method.toUpperCase().equals("POST"))
                result = http.post(url, body, contentType, headers, 60);
            else if (method.toUpperCase().equals("GET"))
                result = http.get(url, headers, 60);
            else if (method.toUpperCase().equals("DELETE"))
                result = http.delete(url, body, contentType, headers, 60);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as performRequest except that the method defaults to POST and a non-empty
     * subscriptionId is added as a header.
     */
    private String performSubscribedRequest(String optionsJson, String subscriptionId) {
        String result = "";
        HttpClient2 http = new HttpClient2();
        try {
            JSONObject options = new JSONObject(optionsJson);
            String url = options.getString("url");
            String method = options.has("type") ? options.getString("type") : "POST";
            JSONObject headersJson = options.optJSONObject("header");
            Map<String, String> headers = new HashMap<>();
            if (headersJson != null) {
                Iterator<String> keys = headersJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    headers.put(key, headersJson.optString(key));
                }
            }
            // This put runs after the option headers are copied, so it replaces any
            // "subscriptionId" header given in the options.
            if (subscriptionId != null && !subscriptionId.isEmpty())
                headers.put("subscriptionId", subscriptionId);
            String contentType = options.optString("contentType");
            String body = options.optString("payload");

            if (method.toUpperCase().equals("POST"))
                result = http.post(url, body, contentType, headers, 60);
            else if (method.toUpperCase().equals("GET"))
                result = http.get(url, headers, 60);
            else if (method.toUpperCase().equals("DELETE"))
                result = http.delete(url, body, contentType, headers, 60);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Replaces the first two path segments of the audio file path with the local text-to-speech route.
    private String rewriteAudioPath(String payload) {
        // Worked case: "a/b/c/d.mp3" sets the folder to "a/b/" and becomes serverUrl +
        // "/TEXT_TO_SPEECH/c/d.mp3". Any parse failure returns the payload unchanged.
        try {
            JSONObject json = new JSONObject(payload);
            String path = json.optString("audioFilePath");
            if (path.length() > 0) {
                String[] parts = path.split("/");
                if (parts.length >= 2) {
                    // This stores the prefix in the global AppGlobals.textToSpeechFolder as a side
                    // effect, and other code can read it.
                    AppGlobals.textToSpeechFolder = parts[0] + "/" + parts[1] + "/";
                    if (path.startsWith(AppGlobals.textToSpeechFolder))
                        path = MediaProxy.getInstance().getServerUrl() + "/TEXT_TO_SPEECH/" + path.substring(AppGlobals.textToSpeechFolder.length());
                    json.put("audioFilePath", path);
                }
            }
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return payload;
        }
    }

    /**
     * Saves the fetched sections under sectionId and isbn, then calls A3 with the
     * "eolQuizSectionsFetched" event and the raw data.
     */
    private void storeEolQuizSections(String data, String isbn, String sectionId) {
        contentStore.insertEolAssessment(sectionId, data, isbn);
        A3("eolQuizSectionsFetched", data);
    }

    private HashMap<String, Object> buildCategoryEntry(JSONObject node) {
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("categoryTitle", node.optString("categoryTitle"));
        entry.put("categoryId", node.optString("categoryId"));
        entry.put("level", node.optInt("level"));
        entry.put("isLevel", true);
        return entry;
    }

    private void addCategoryNode(JSONObject node, ArrayList<HashMap<String, Object>> current,
                                 ArrayList<HashMap<String, Object>> root) {
        HashMap<String, Object> entry = buildCategoryEntry(node);
        // optInt yields an Integer, so equals(0) matches level 0. A top-level category owns the
        // current children list. Deeper categories are added into that list as flat entries.
        if (entry.get("level").equals(0)) {
            entry.put("children", current);
            root.add(entry);
        } else {
            current.add(entry);
        }
        if (node.has("sections"))
            addSections(node, current);
    }

    /**
     * Builds a two-level list: each level-0 category holds in "children" every later category and
     * section entry up to the next level-0 node. Example: A(level 0, sections s1), B(level 1,
     * sections s2, s3) gives A.children = [s1#1, B, s2#2, s3#3]. Returns null when "contents" is
     * absent, and on a JSON error returns the entries built so far.
     */
    private ArrayList<HashMap<String, Object>> parseContentTree(String json) {
        ArrayList<HashMap<String, Object>> rootCategories = new ArrayList<>();
        ArrayList<HashMap<String, Object>> currentCategories = null;
        try {
            JSONObject root = new JSONObject(json);
            if (!root.has("contents"))
                return null;
            JSONArray contents = root.getJSONArray("contents");
            for (int i = 0; i < contents.length(); i++) {
                JSONObject node = (JSONObject) contents.get(i);
                // getInt throws when "level" is missing, and the catch then ends the whole parse,
                // while buildCategoryEntry itself uses optInt.
                if (node.getInt("level") == 0)
                    currentCategories = new ArrayList<>();
                addCategoryNode(node, currentCategories, rootCategories);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootCategories;
    }

    /**
     * Each section takes the level of its parent node, and the index comes from the shared
     * counter, so numbering continues across categories. A failure stops the loop and keeps the
     * entries already added.
     */
    private void addSections(JSONObject node, ArrayList<HashMap<String, Object>> list) {
        try {
            JSONArray sections = node.getJSONArray("sections");
            for (int i = 0; i < sections.length(); i++) {
                sectionCounter++;
                JSONObject section = (JSONObject) sections.get(i);
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("isbn", section.getString("isbn"));
                entry.put("sectionId", section.getString("sectionId"));
                entry.put("label", section.getString("label"));
                entry.put("level", node.get("level"));
                entry.put("sectionIndex", sectionCounter);
                entry.put("isLevel", false);
                list.add(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches store the attemptId. Error code "153" only picks the resume event name. A
     * missing attemptId throws before anything is stored.
     */
    private void handleAttemptResult(String response, String isbn) {
        try {
            JSONObject json = new JSONObject(response);
            String errorCode = json.optString("error");
            String attemptId = json.getString("attemptId");
            if (json.has("error") && errorCode != null &&
                    errorCode.equalsIgnoreCase("153")) {
                contentStore.updateAttemptId(isbn, attemptId);
                notifier.Q3("personalAssessmentDetailsFetchedResume", attemptId);
            } else {
                contentStore.updateAttemptId(isbn, attemptId);
                notifier.Q3("personalAssessmentDetailsFetched", attemptId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Online, the data is fetched in the background. Offline, it is read from the database: stored
     * data is rendered only if pspReady is set. The PSP button is hidden when "contents" is empty
     * or nothing is stored.
     */
    public void loadPsp(Boolean online, String isbn, final Map<String, String> headers) {
        if (online) {
            fetchPspAsync(isbn, headers);
        } else {
            pspJson = contentStore.getPspData(isbn);
            try {
                if (pspJson != null && !pspJson.equals("")) {
                    JSONObject json = new JSONObject(pspJson);
                    if (pspReady)
                        notifier.Q3("renderPSPRemediations", pspJson);
                    // getJSONArray throws if "contents" is absent, and the catch then skips the
                    // hide step.
                    if (json.getJSONArray("contents").length() == 0)
                        notifier.Q3("hidePspButton", pspJson);
                } else {
                    notifier.Q3("hidePspButton", pspJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onPostExecute runs after the background request. An "error" key goes to R3 with its code and
     * message and nothing is stored. Otherwise the response is cached in pspJson and persisted,
     * and it is rendered now only if pspReady is already set.
     */
    public void fetchPspAsync(final String isbn, final Map<String, String> headers) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return new HttpClient2().sendRequest(ApiUrls.getFetchPspUrl(isbn), null, null, headers);
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.has("error")) {
                            String errorCode = json.optString("error");
                            notifier.R3("INITIALIZE_EXCEPTION_HANLDER", errorCode,
                                    json.optString("message"));
                        } else {
                            // When rendering is not yet enabled, the data waits in pspJson for
                            // enablePspRendering. In that case the empty-contents check is also
                            // deferred there.
                            if (pspReady) {
                                notifier.Q3("renderPSPRemediations", response);
                                if (json.getJSONArray("contents").length() == 0)
                                    notifier.Q3("hidePspButton", response);
                            }
                            pspJson = response;
                            contentStore.updateAssessmentPspData(isbn, response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Resets the section numbering so each rebuilt tree starts at 1. Returns an empty list when no
     * PSP data is stored.
     */
    public ArrayList<HashMap<String, Object>> loadContentTree(String isbn) {
        String json = contentStore.getPspData(isbn);
        sectionCounter = 0;
        if (json == null)
            return new ArrayList<>();
        return parseContentTree(json);
    }

    public String getStoredValue(String key) {
        return contentStore.getUserState(key);
    }

    /**
     * Despite the parameter name, this checks for stored attempt results for the given isbn.
     */
    public boolean hasStoredValue(String isbn) {
        return contentStore.hasAttemptResults(isbn);
    }

    /**
     * The callback name appends the id directly to the fixed prefix, e.g. callbackId 7 gives
     * "onNativeResponse1357".
     */
    public void runRequestAndNotify(final String optionsJson, final int callbackId) {
        new AsyncTask<Void, Void, Void>() {
            String response = null;

            @Override
            protected Void doInBackground(Void... params) {
                response = performRequest(optionsJson);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (response != null) {
                    String cbName = "onNativeResponse135" + callbackId;
                    Log.d("", "response= " + response);
                    // Audio paths are rewritten to the local text-to-speech route only while
                    // AppGlobals.isSyncPending is set.
                    if (AppGlobals.isSyncPending)
                        response = rewriteAudioPath(response);
                    Log.d("", "response to be send js == " + response);
                    if (ReaderWebBridge.getInstance() != null)
                        ReaderWebBridge.getInstance().notifyJSObservers(cbName, response);
                }
            }
        }.execute();
    }

    /**
     * Unlike runRequestAndNotify, the caller supplies the callback name, the response goes to
     * JsBridge, and no audio-path rewrite is applied.
     */
    public void runRequestWithSubscription(final String optionsJson, final String cbName, final String subscriptionId) {
        new AsyncTask<Void, Void, Void>() {
            String response = null;

            @Override
            protected Void doInBackground(Void... params) {
                response = performSubscribedRequest(optionsJson, subscriptionId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (response != null) {
                    String callbackName = cbName;
                    Log.d("", "response= " + response);
                    Log.d("", "response to be send js == " + response);
                    if (JsBridge.getInstance() != null)
                        JsBridge.getInstance().sendDataCallback(callbackName, response);
                }
            }
        }.execute();
    }

    /**
     * Posts the body to the latest-PSP URL in the background, then stores and reports the response
     * through storeEolQuizSections.
     */
    public void fetchEolQuizSections(final String isbn, final String sectionId, final String body) {
        new AsyncTask<Void, Void, Void>() {
            String response = null;

            @Override
            protected Void doInBackground(Void... params) {
                response = new HttpClient2().fetchWithBody(ApiUrls.getLatestPspUrl(isbn), body);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (response != null) {
                    storeEolQuizSections(response, isbn, sectionId);
                    identity(response);
                }
            }
        }.execute();
    }

    /**
     * Synchronous variant: it blocks the calling thread for the request and stores the response
     * without the event that fetchEolQuizSections sends.
     */
    public String fetchAndStore(String isbn, String sectionId, String body) {
        HttpClient2 http = new HttpClient2();
        String response = http.fetchWithBody(ApiUrls.getLatestPspUrl(isbn), body);
        contentStore.insertEolAssessment(sectionId, response, isbn);
        return response;
    }

    /**
     * Posts the JSON to the personal-assessment URL. Error "153" and responses without an error go
     * to handleAttemptResult. Other errors show their message as a toast, or go to the exception
     * handler when there is no message.
     */
    public void postJsonAndHandle(final JSONObject json, final String isbn, final String headers) {
        new AsyncTask<Void, Void, Void>() {
            String response = null;

            @Override
            protected Void doInBackground(Void... params) {
                response = new HttpClient2().postWithContentType(ApiUrls.getPersonalAssessmentUrl(isbn), json.toString(), "application/json", headers);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String errorCode = json.optString("error");
                        if (json.has("error") && errorCode != null &&
                                !errorCode.equalsIgnoreCase("153")) {
                            String message = json.optString("message");
                            if (message.length() > 0)
                                notifier.Q3("SHOW_TOAST", message);
                            else
                                notifier.R3("INITIALIZE_EXCEPTION_HANLDER", errorCode,
                                        json.optString("message"));
                        } else {
                            handleAttemptResult(response, isbn);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * The flag is set before the null check, so PSP data that arrives later is rendered at once
     * even when nothing has been loaded yet.
     */
    public void enablePspRendering() {
        pspReady = true;
        if (pspJson == null)
            return;
        try {
            // An empty pspJson fails to parse here, so the catch skips both notifications.
            JSONObject json = new JSONObject(pspJson);
            if (pspJson != null && !pspJson.equalsIgnoreCase(""))
                notifier.Q3("renderPSPRemediations", pspJson);
            if (json.getJSONArray("contents").length() == 0)
                notifier.Q3("hidePspButton", pspJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String identity(String value) {
        return value;
    }
}
