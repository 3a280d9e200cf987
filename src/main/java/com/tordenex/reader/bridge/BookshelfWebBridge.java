/*
 * Lets bookshelf page script exchange data with native code through a WebView. Script calls
 * getData, performAction or updateData with a JSON string whose numeric type picks the work. The
 * bridge forwards that work to the BookshelfMediator2 given to setBookshelfMediator. Replies and
 * events go back through sendGetDataCallback and notifyObservers, which escape the payload and
 * load a javascript: URL on the UI thread of the mediator's Activity. The mediator must be set
 * before any reply or forwarded action, since those paths dereference it.
 */
package com.tordenex.reader.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tordenex.bookshelf.mediator.BookshelfMediator2;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfWebBridge {
    private final WebView webView;
    private BookshelfMediator2 bookshelfMediator;

    public BookshelfWebBridge(WebView mWebView){
        this.webView=mWebView;
    }

    public void setBookshelfMediator(BookshelfMediator2 bookshelfMediator){
        this.bookshelfMediator=bookshelfMediator;
    }

    /**
     * Calls the page's handleGetDataCallBack with the request id and the reply. Both are escaped
     * because each sits inside a single-quoted script literal. loadUrl is posted to the UI thread
     * because WebView must be driven from there, while JavascriptInterface calls arrive on another
     * thread. getViewComponent must return an Activity, or the cast throws.
     */
    public void sendGetDataCallback(final String callbackCount, final String data){
        ((Activity) bookshelfMediator.getViewComponent()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String dataEscaped = StringEscapeUtils.escapeJavaScript(data);
                String callbackEscaped = StringEscapeUtils.escapeJavaScript(callbackCount);
                webView.loadUrl("javascript:handleGetDataCallBack('"+callbackEscaped+"', '"+dataEscaped+"');");
            }
        });
    }

    /**
     * Posts a named event to the page's notifyJSObservers, with the escaped data, on the same UI
     * thread as replies.
     */
    public void notifyObservers(final String eventName, final String data) {
        Log.d("", "inside of notifytoJs.....eventName="+ eventName+" ...data=="+data);
        ((Activity) bookshelfMediator.getViewComponent()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String dataEscaped = StringEscapeUtils.escapeJavaScript(data);
                webView.loadUrl("javascript:notifyJSObservers('"+eventName+"', '"+dataEscaped+"');");
            }
        });
    }

    /**
     * The request's id is echoed back so script can match the reply to its call. dataType 32
     * returns the mediator's user info JSON; any other type still gets a reply, with an empty
     * string. Empty input returns with no reply, while malformed JSON throws JSONException out of
     * the method.
     */
    @JavascriptInterface
    public void getData(String data_string) throws JSONException {
        JSONObject dataObject = null;
        String dataToReturn = "";

        if(!data_string.equals("")) {
            dataObject = new JSONObject(data_string);
        }
        if (dataObject == null) return;
        int actionType = dataObject.optInt("dataType");
        String callbackCount = dataObject.optString("id");

        switch (actionType){
            case 32:
                dataToReturn = bookshelfMediator.getUserInfoJson();
                break;
        }
        sendGetDataCallback(callbackCount, dataToReturn);
    }

    /**
     * Only actionType 134 does anything, telling the mediator the reader has closed. Other types
     * and empty input are ignored; malformed JSON throws JSONException.
     */
    @JavascriptInterface
    public void performAction(String string) throws JSONException {
        JSONObject dataToJSON = null;
        if(!string.equals("")) {
            dataToJSON = new JSONObject(string);
        }
        if (dataToJSON == null) return;
        int actionType = dataToJSON.optInt("actionType");

        switch (actionType){
            case 134:
                bookshelfMediator.onReaderClosed();
                break;

        }
    }

    /**
     * Parse errors are printed and swallowed rather than thrown. Only actionType 104 with dataType
     * 20 forwards stringParams as an analytics event. When stringParams is missing or not a JSON
     * object, actionParams stays empty and the event is sent as {}.
     */
    @JavascriptInterface
    public void updateData(String string) {
        JSONObject dataToJSON = null;
        if (!string.equals("")) {
            try {
                dataToJSON = new JSONObject(string);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (dataToJSON == null) return;
        int dataType = dataToJSON.optInt("dataType");
        int actionType = dataToJSON.optInt("actionType");

        String actionData = ""; // string action data received from js
        JSONObject actionParams = new JSONObject();
        try{
            actionData = dataToJSON.optString("stringParams");
            actionParams = new JSONObject(actionData); // json data received from js
        } catch (Exception e){
            e.printStackTrace();
        }
        if(actionType == 104){
            if(dataType == 20){
                bookshelfMediator.trackAnalyticsEvent("analytics", actionParams.toString());
            }

        }
    }
}
