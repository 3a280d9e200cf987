/*
 * Connects the reader's WebView script to native code in both directions. Script calls the
 * JavascriptInterface methods with a JSON string whose numeric dataType or actionType picks a
 * branch. getData answers through handleGetDataCallBack keyed by the request id, while
 * performAction, updateData and updateProperties forward parameters to the ReaderMediator or
 * AnnotationsMediator set through addMediator and addAnnotationsMediator. Native code pushes
 * events the other way through notifyJSObservers, which escapes the payload and evaluates script
 * on the UI thread of the mediator's Activity. Book id, folder path, details, user info and spine
 * data are cached by setters so getData can return them later.
 */
package com.tordenex.reader.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.download2.AppConstants;
import com.taldatra.util.AppUtils;
import com.tordenex.main.AppGlobals;

import f.a.a.a.b.c_2;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderWebBridge {
    private final WebView webView;
    private String bookId;
    private String bookFolderPath;
    private String bookDetails;
    private String userInfo;
    /**
     * JSON text with spineId and anchor built by setSpineData and returned for getData dataType 7;
     * it stays null until setSpineData gets a non-null url.
     */
    private String spineData;
    /**
     * Shared object set by createInstance and cleared by destroy; constructing a bridge with new
     * does not register it here.
     */
    private static ReaderWebBridge instance;
    private ReaderMediator readerMediator;
    private AnnotationsMediator annotationsMediator;
    /**
     * Appended to AL-Wrapper.html URLs in performAction action 115. It starts empty, so the
     * parameter is appended with an empty value until setLaunchOrgCode is called.
     */
    private String launchOrgCode = "";

    public ReaderWebBridge(WebView mWebView){
        this.webView=mWebView;
    }

    /**
     * Reached from updateData actionType 105. Only subtype 4 is handled, removing the bookmark
     * described by params; any other subtype is ignored.
     */
    private void dispatchAnnotationCallback(int action, JSONObject params) {
        if (action == 4) {
            this.annotationsMediator.removeBookmark(params.toString());
        }
    }

    /**
     * Used by performAction action 100. It pauses the WebView through the reader mediator, then
     * passes params to the annotations mediator to launch annotations.
     */
    private void closeAnnotationMenu(JSONObject params) {
        this.readerMediator.pauseWebView();
        this.annotationsMediator.launchAnnotations(params);
    }

    /**
     * Keeps the first WebView passed. Later calls are ignored while an instance exists, until
     * destroy clears it.
     */
    public static void createInstance(WebView webView){
        if(instance == null){
            instance = new ReaderWebBridge(webView);
        }
    }

    /**
     * Handles updateData actionType 104, with the JSON dataType passed in as action and params
     * being the parsed stringParams, or an empty object when they failed to parse. Subtypes 3 and
     * 4 go to annotations as JSON text, 11 applies reader settings, 20 and 21 track events under
     * the labels analytics and quiz, and 28 logs a GA event. Other values do nothing.
     */
    private void dispatchActionCallback(int action, JSONObject params) {
        switch (action) {
            case 3:
                this.annotationsMediator.saveNewAnnotation(params.toString());
                return;
            case 4:
                this.annotationsMediator.applyBookmark(params.toString());
                return;
            case 11:
                readerMediator.setReaderSettings(params);
                return;
            case 20:
                readerMediator.trackEvent("analytics", params.toString());
                return;
            case 21:
                readerMediator.trackEvent("quiz", params.toString());
                return;
            case 28:
                readerMediator.logGAEvent(params);
                Log.d("GAData", "Parameters:" + params);
                return;
            default:
                return;
        }
    }

    /**
     * Calls the page's handleResponseFromNative with the numeric action and the escaped data.
     * Escaping keeps quotes and backslashes in data from ending the single-quoted literal. The
     * call is posted to the Activity's UI thread because WebView script evaluation must run there.
     */
    private void sendDataToWebView(String data, int action) {
        ((Activity) readerMediator.getViewComponent()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String dataEscaped = StringEscapeUtils.escapeJavaScript(data);
                webView.evaluateJavascript("javascript:handleResponseFromNative('"+action+"', '"+dataEscaped+"');", null);
          }
        });
    }

    /**
     * Handles updateData actionType 122 with the raw stringParams text. json stays null when data
     * is empty or unparsable, so subtypes 27 and 33 are skipped in that case, while 3, 4 and 17
     * still receive the raw text.
     */
    private void handleUpdateCallback(int action, String data) {
        JSONObject json = null;
        if (!data.equals("")) {
            try {
                json = new JSONObject(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (action == 3) {
            this.annotationsMediator.updateAnnotation(data);
        } else if (action == 17) {
            try {
                // Parsed separately so that a missing spineId or bad JSON only skips the
                // AppGlobals.currentLocale assignment; setSpineId below is still called with the
                // raw text.
                String spineId = new JSONObject(data).getString("spineId");
                AppGlobals.currentLocale = spineId;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.readerMediator.setSpineId(data);
        } else if (action == 27 && json != null) {
            try {
                JSONObject dataJSON = new JSONObject();
                // Example: bodyFontSize "18" becomes {"fontSize":18}. A missing key yields "", and
                // parseInt then throws NumberFormatException, which is caught so no settings are
                // sent. The settings are applied only when getPageSettings returns null.
                dataJSON.put("fontSize", Integer.parseInt(json.optString("bodyFontSize")));
                if (this.readerMediator.getPageSettings() == null) {
                    this.readerMediator.setReaderSettings(dataJSON);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (action == 4) {
            this.annotationsMediator.applyEditedBookmark(data);
        } else if (action == 33 && json != null) {
            // optString yields an empty string when id is absent, so the stored highlight id is
            // then "".
            AppGlobals.tocHighlightId = json.optString("id");
        }
    }

    public static ReaderWebBridge getInstance(){
        return instance;
    }

    /**
     * The argument must implement AnnotationsMediator, or the cast throws ClassCastException.
     * Every annotation action dereferences this field, so it must be set before script sends one.
     */
    public void addAnnotationsMediator(c_2 mediator) {
        this.annotationsMediator = (AnnotationsMediator) mediator;
    }

    /**
     * The argument must implement ReaderMediator. This field is also the source of the Activity
     * used to reach the UI thread, so nothing can be sent to the page until it is set.
     */
    public void addMediator(c_2 baseMediator) {
        this.readerMediator = (ReaderMediator) baseMediator;
    }

    public  void applySettings(String settings){
        notifyJSObservers("applySettings", settings);
    }

    /**
     * Only the static reference is cleared; this object's cached fields and mediators are left
     * unchanged.
     */
    public void destroy() {
        instance = null;
    }

    @JavascriptInterface
    public String getBookDetails(){
        return this.bookDetails;
    }

    /**
     * Answers a script data request. The JSON id is echoed back as callbackCount so the page can
     * match the reply, and dataType selects the value. Unknown types and type 18 reply with an
     * empty string. Malformed JSON throws JSONException out of the method before any reply is
     * sent.
     */
    @JavascriptInterface
    public void getData(String data_string) throws JSONException {
        JSONObject dataObject = null;
        String dataToReturn = "";

        if (!data_string.equals("")) {
            dataObject = new JSONObject(data_string);
        }
        if (dataObject == null) return;
        int actionType = dataObject.optInt("dataType");
        String callbackCount = dataObject.optString("id");
        Log.d("reader", "actiontypegetdata:" + actionType);
        // Type 8 clears this flag, so no reply is sent here; requestBookmarks receives the request
        // id instead.
        boolean sendCallback = true;
        switch (actionType) {
            case 0:
                dataToReturn = this.bookId;
                break;
            case 1:
                dataToReturn = userInfo;
                break;
            case 2:
                dataToReturn = this.bookDetails;
                break;
            case 7:
                dataToReturn = spineData;
                break;
            case 8:
                sendCallback = false;
                this.annotationsMediator.requestBookmarks(callbackCount);
                break;
            case 12:
                dataToReturn = readerMediator.isNativeFeedsEnabled().toString();
                break;
            case 13:
                dataToReturn = readerMediator.getBookPathPrefix() + this.bookFolderPath;
                break;
            case 14:
                dataToReturn = String.valueOf(AppUtils.getInstance().isFeatureEnabled());
                break;
            case 15:
                dataToReturn = readerMediator.getSearchDbStatus();
                Log.d("JSLog", "dataToReturn ----   " + dataToReturn);
                break;
            case 16:
                dataToReturn = readerMediator.getSessionToken();
                break;
            case 18:
                break;
            case 19:
                dataToReturn = readerMediator.getAjaxConfigJson();
                break;
            case 22:
                dataToReturn = readerMediator.getLocaleCookieJson();
                break;
            case 23:
                Boolean isNetworkAvailable = readerMediator.isNetworkAvailable();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", isNetworkAvailable);
                dataToReturn = jsonObject.toString();
                break;
            case 24:
                dataToReturn = readerMediator.getBookAuthor();
                break;
            case 25:
                // Negated, so a device that is not a tablet yields "true".
                dataToReturn = String.valueOf( !readerMediator.isTablet());
                break;
            case 26:
                Boolean isSample = AppGlobals.isSampleBook;
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("isSample", isSample);
                dataToReturn = jsonObject1.toString();
                break;
                case 29:
                    dataToReturn = readerMediator.getBookId();
                break;
            case 31:
                String apiUrl = "https://ops-service.example/ops";
                dataToReturn = apiUrl;
                break;
            case 149:
                // getString throws JSONException when stringParams or testId is missing, so no
                // callback is sent for that request.
                String stringParams = dataObject.getString("stringParams");
                JSONObject jsonObject2 = new JSONObject(stringParams);
                String testId = jsonObject2.getString("testId");
                dataToReturn = readerMediator.getTestResult(testId);
                break;
        }
        if (sendCallback) {
            notifyGetDataCallback(callbackCount, dataToReturn);
        }
    }

    @JavascriptInterface
    public String getUserInfo(){
        return this.userInfo;
    }

    public void handleBackPress(){
        notifyJSObservers("backPressed", "");
    }

    public void handleLongTap(){
        notifyJSObservers("longTap", "");
    }

    public void jumpToPage(String data){
        notifyJSObservers("jumpToPage", data);
    }

    @JavascriptInterface
    public void log(String message){
        Log.d("JSLogs", message);
    }

    public void moveToAnnotation(String data){
        notifyJSObservers("moveToAnnotationNative", data);
    }

    public void moveToBookmark(String data){
        notifyJSObservers("moveToBookmarkNative", data);
    }

    public void navigateFromSearch(String data){
        notifyJSObservers("moveToSearchNative", data);
    }

    public void navigateToBackHistory(String data){
        notifyJSObservers("navigateBackHistory", data);
    }

    public void navigateToTopic(String data, boolean frmTocClick, boolean isLinkFromMerge){
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("href", data);
            dataObj.put("frmTocClick", frmTocClick);
            dataObj.put(AppConstants.isLinkFromMergeKey,isLinkFromMerge);
        } catch (Exception e){
            e.printStackTrace();
        }

        notifyJSObservers("navigateToTopic", dataObj.toString());
    }

    /**
     * Both arguments are escaped because each is placed inside a single-quoted script literal.
     * Evaluation is posted to the mediator Activity's UI thread.
     */
    public void notifyGetDataCallback(String callbackCount, String data){
        ((Activity) readerMediator.getViewComponent()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String dataEscaped = StringEscapeUtils.escapeJavaScript(data);
                String callbackEscaped = StringEscapeUtils.escapeJavaScript(callbackCount);
                webView.evaluateJavascript("javascript:handleGetDataCallBack('"+callbackEscaped+"', '"+dataEscaped+"');", null);
            }
        });
    }

    /**
     * Every native-to-page event defined in this class goes through here. The page's
     * notifyJSObservers receives the event name and the escaped data, evaluated on the UI thread.
     */
    public void notifyJSObservers(final String eventName, final String data) {
        Log.d("", "inside of notifytoJs.....eventName="+ eventName+" ...data=="+data);
        ((Activity) readerMediator.getViewComponent()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String dataEscaped = StringEscapeUtils.escapeJavaScript(data);
                Log.d("NetwrokChange", "NetwrokChangeWR::::" + data);
                webView.evaluateJavascript("javascript:notifyJSObservers('"+eventName+"', '"+dataEscaped+"');", null);
            }
        });
    }

    /**
     * Runs a script-requested action chosen by actionType. stringParams is parsed into jsonObj;
     * when it is missing or not a JSON object, the error is printed and jsonObj stays empty, while
     * data keeps the raw text. callbackId is read as an int and only action 135 uses it. Malformed
     * outer JSON throws JSONException.
     */
    @JavascriptInterface
    public void performAction(String data_string) throws JSONException {
        JSONObject dataToJSON = null;
        if (!data_string.equals("")) {
            dataToJSON = new JSONObject(data_string);
        }
        if (dataToJSON == null) return;
        int actionType = dataToJSON.optInt("actionType");
        int count = dataToJSON.optInt("callbackId");
        String data = "";
        JSONObject jsonObj = new JSONObject();
        boolean z = true;
        try {
            data = dataToJSON.optString("stringParams");
            jsonObj = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("reader", "actiontype:" + actionType);
        switch (actionType) {
            case 100:
                closeAnnotationMenu(jsonObj);
                return;
            case 101:
                this.readerMediator.setTtsPlaying();
                return;
            case 102:
                this.readerMediator.pauseWebView();
                return;
            case 103:
                // getString throws JSONException when message is absent, so neither the log nor
                // the toast happens.
                Log.d("reader", "showtoiast" + jsonObj.getString("message"));
                this.readerMediator.showToast(jsonObj.getString("message"));
                return;
            case 106:
                // Passes null rather than a boolean when visibility is absent.
                this.readerMediator.setMenuVisibility(jsonObj.has("visibility") ? Boolean.valueOf(jsonObj.getBoolean("visibility")) : null);
                return;
            case 107:
                this.readerMediator.onSelectionOverlapChecked(jsonObj);
                return;
            case 108:
                this.readerMediator.onBookLaunched();
                this.readerMediator.enablePspRendering();
                return;
            case 110:
                this.annotationsMediator.syncAnnotations();
                return;
            case 112:
                this.readerMediator.createGotoPageDialog();
                return;
            case 113:
                this.readerMediator.startWebViewActionMode();
                return;
            case 114:
                this.readerMediator.setLoggedOutResult();
                return;
            case 115:
                this.readerMediator.showReaderChrome();
                // The chrome is already shown when getString throws for a missing url, and the tab
                // is then not opened. Example: a url containing AL-Wrapper.html?x=1 gets
                // &launchOrgCode=ABC appended when the launch org code is ABC.
                String urlVal = jsonObj.getString("url");
                if(urlVal.contains("AL-Wrapper.html")){
                    String urlToOpen = urlVal+"&launchOrgCode="+this.launchOrgCode;
                    jsonObj.put("url", urlToOpen);
                    Log.d("launchorgcode", urlToOpen);
                }
                this.readerMediator.openUrlInTab(jsonObj);
                return;
            case 116:
                this.annotationsMediator.openHyperlink(jsonObj);
                return;
            case 117:
                this.annotationsMediator.showBookmarkMenu(jsonObj);
                return;
            case 118:
                // Script actions 118, 120 and 125 map to download sub-actions 4, 5 and 6.
                this.readerMediator.handleAssetDownloadAction(4, jsonObj);
                return;
            case 120:
                this.readerMediator.handleAssetDownloadAction(5, jsonObj);
                return;
            case 123:
                this.readerMediator.openContentWithScheme("file://", jsonObj);
                return;
            case 124:
                this.readerMediator.openContentWithScheme("html5", jsonObj);
                return;
            case 125:
                this.readerMediator.handleAssetDownloadAction(6, jsonObj);
                return;
            case 126:
                this.readerMediator.searchTextInDb(jsonObj);
                return;
            case 129:
                this.annotationsMediator.openFileAnnotationById(jsonObj);
                return;
            case 130:
                this.annotationsMediator.deleteAnnotation(jsonObj);
                return;
            case 131:
                this.readerMediator.pushBackHistory(jsonObj);
                return;
            case 132:
                this.readerMediator.openWidget(jsonObj);
                return;
            case 133:
                this.readerMediator.setBookStyle(jsonObj);
                return;
            case 134:
                this.readerMediator.refreshLayout();
                return;
            case 135:
                // Passes the raw stringParams text and the callbackId rather than the parsed
                // object, with show set to false.
                this.readerMediator.runNativeRequest(data, count, false);
                return;
            case 138:
                this.readerMediator.restoreTtsPlayer();
                return;
            // Actions 140 and 142 both stop TTS playback.
            case 140:
            case 142:
                this.readerMediator.stopTtsPlayback();
                return;
            case 141:
                this.readerMediator.reshowTtsPlayer();
                return;
            case 143:
                this.readerMediator.closeBook();
                return;
            case 145:
                this.readerMediator.requestPersonalAssessment(jsonObj);
                return;
            case 154:
                // Example: {"show":true} gives true, while {"show":false} or a missing key gives
                // false. The local variable shadows the field but holds the same reference.
                ReaderMediator readerMediator = this.readerMediator;
                if (!jsonObj.has("show") || !jsonObj.getBoolean("show")) {
                    z = false;
                }
                readerMediator.setSystemUiVisible(Boolean.valueOf(z));
                return;
            default:
                return;
        }
    }

    /**
     * Builds {"type": action, "action": data, "data": json} and posts it as a processAnnotation
     * event. When json is null, the data key keeps an empty string instead of an object.
     */
    public void processAnnotation(String action, JSONObject json, String data) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", action);
            jsonObj.put("action", data);
            jsonObj.put("data", "");
            if (json != null) {
            jsonObj.put("data", json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyJSObservers("processAnnotation", jsonObj.toString());
    }

    public void removeAnnotationMenu() {
        this.readerMediator.pauseWebView();
    }

    public void removeSelection() {
        notifyJSObservers("removeSelection", null);
    }

    public void renderBookmark(){
        notifyJSObservers("renderBookmark", "");
    }

    public void openBook() {
    }

    /**
     * Posts {"status": status} as connectionChange. A null status leaves the key out, because
     * JSONObject.put removes a key whose value is null.
     */
    public void sendNetworkStatusChange(Boolean status) {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyJSObservers("connectionChange", dataObj.toString());
    }

    /**
     * Reparses data so only valid JSON reaches the page, sent as response action 8. Invalid text
     * is printed and dropped.
     */
    public void sendSyncData(String data) {
        try {
            JSONObject dataObj = new JSONObject(data);
            sendDataToWebView(dataObj.toString(), 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setBookDetails(String bookDetails){
        this.bookDetails = bookDetails;
    }

    public void setBookFolderPath(String bookFolderPath){
        this.bookFolderPath = bookFolderPath;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setLaunchOrgCode(String orgCode){this.launchOrgCode = orgCode;}

    public void setSpacerHeight(String data) {
        notifyJSObservers("setSpacerHeight", data);
    }

    /**
     * Example: a url of chapter1.xhtml#sec2 with spineId s1 stores
     * {"spineId":"s1","anchor":"sec2"}. Without a #, the anchor is null and put drops it, so only
     * spineId is stored. A null url leaves the previous spineData in place.
     */
    public void setSpineData(String url, String spineId) {
        if (url != null) {
            String[] urlArr = url.split("#");
            String fragment = urlArr.length > 1 ? urlArr[1] : null;
            JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("spineId", spineId);
            jsonObject.put("anchor", fragment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        spineData = jsonObject.toString();
    }
}

public void setUserInfo(String userInfo){
        this.userInfo = userInfo;
}

@JavascriptInterface
public void showLog(String message){
        Log.d("JSLogs", message);
        }

public void swipeLeft(){
        Log.d("JSLogs", "Swipe left");
        notifyJSObservers("swipeLeft", "");
        }

public void swipeRight(){
        Log.d("JSLogs", "Swipe right");
        notifyJSObservers("swipeRight", "");
        }

public void syncData(String data){
        notifyJSObservers("syncData", data);
        }

public void syncDataFailed(){
        notifyJSObservers("syncDataFailed", "");
        }

public void togglePageLayout(String data){
        notifyJSObservers("switchPageLayout", data);
        }

/**
 * Unlike the other entry points, empty or unparsable input does not return early: jSONObject stays
 * empty, both codes read as 0, and no case matches. The local actionType holds the JSON dataType,
 * which is passed on as a subtype, while action holds the JSON actionType that picks the handler.
 * Cases 104 and 105 get the parsed object; cases 111 and 122 get the raw stringParams text.
 */
@JavascriptInterface
public void updateData(String param) {
        JSONObject jSONObject = new JSONObject();
        if (!param.equals("")) {
        try {
        jSONObject = new JSONObject(param);
        }
        catch (Exception e) {
        e.printStackTrace();
        }
        }
        int actionType = jSONObject.optInt("dataType");
        int action = jSONObject.optInt("actionType");
        String str = "";
        JSONObject jSON = new JSONObject();
        try {
        str = jSONObject.optString("stringParams");
        jSON = new JSONObject(str);
        }
        catch (Exception e2) {
        e2.printStackTrace();
        }
        Log.d("reader", "actiontypeupdatedata:" + action);
        switch (action) {
        case 104: {
        dispatchActionCallback(actionType, jSON);
        break;
        }
        case 105: {
        dispatchAnnotationCallback(actionType, jSON);
        break;
        }
        case 111: {
        this.readerMediator.setPageList(str);
        break;
        }
        case 122: {
        handleUpdateCallback(actionType, str);
        break;
        }
        }
        }

/**
 * dataType 6 updates the current page and 9 sets a property value, both with the raw stringParams
 * string. Other types are ignored, and malformed JSON throws JSONException.
 */
@JavascriptInterface
public void updateProperties(String data_string) throws JSONException {
        JSONObject dataToJSON = null;
        if (!data_string.equals("")) {
        dataToJSON = new JSONObject(data_string);
        }
        if (dataToJSON == null) return;
        int actionType = dataToJSON.optInt("dataType");
        String data = dataToJSON.optString("stringParams");
        Log.d("reader", "actiontype:propertyType:" + actionType);
        switch (actionType) {
        case 6:
        readerMediator.updateCurrentPage(data);
        return;
        case 9:
        this.readerMediator.setPropertyValue(data);
        return;
        default:
        return;
        }
        }

/**
 * Clears any previous search before setting the new term. Both events are posted to the UI thread
 * in this order.
 */
public void updateSearchTerm(String data){
        notifyJSObservers("clearSearch", "");
        notifyJSObservers("setSearchTerm", data);
        }

public void windowResized(){
        notifyJSObservers("windowResized", "");
        }
        }
