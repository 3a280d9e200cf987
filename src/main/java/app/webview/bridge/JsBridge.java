/*
 * Connects a WebView page with native mediators in both directions. The page calls exec, getData,
 * updateData and performAction with numeric codes, as well as closeWebview and showLog. Each code
 * either answers at once from stored state or forwards the request to the reader, the bookshelf
 * mediator, the webview session or the activity. Answers go back by loading javascript: URLs that
 * call page functions, each posted through the static activity onto the UI thread. initialize must
 * run first, and the setters supply the state the codes read.
 */
package app.webview.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.download2.AppConstants;

import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.bridge.ReaderMediator;
import com.tordenex.reader.bridge.ReaderWebBridge;
import com.tordenex.webview.WebviewActivity;
import com.tordenex.webview.WebviewSession;

import f.a.a.a.b.c_2;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript interface
 */
public class JsBridge {
  private final WebView webView;
  /**
   * One bridge is held statically and initialize sets it only once, so a later initialize can
   * install a new WebView only after release.
   */
  private static JsBridge instance;
  /**
   * Each reply to the page is posted through this static activity, so sending anything requires
   * initialize to have run and release not to have run yet.
   */
  private static Activity activity;
  private ReaderMediator reader;
  /**
   * Returned unchanged for exec 7005 and getData 100; it is null until setInitialData is called.
   */
  private String initialData;
  private WebviewSession webviewController;
  private String bookId ;
  private String bookTitle;
  
  public JsBridge(WebView webView) {
    this.webView = webView;
  }

  /**
   * Returns null instead of throwing when decoding fails. The decoded bytes become text in the
   * platform default charset.
   */
  private String decodeBase64(String string)
  {
        try {
            byte[] url = string.getBytes(StandardCharsets.UTF_8);
            url = org.apache.commons.codec.binary.Base64.decodeBase64(url);
            string = new String(url);
        }
        catch (Exception e) {
            e.printStackTrace();
            string = null;
        }
      return string;
  }
  public static void initialize(WebView webview, Activity webViewActivity) {
    if(instance == null)
    {
      instance = new JsBridge(webview);
      activity = webViewActivity;
    }
  }

  /**
   * Base64 comes first, then JavaScript escaping, so the value fits inside a single-quoted script
   * literal. For example, "ab" becomes "YWI=".
   */
  private String encodeForJs(String string)
  {
      byte[] url = string.getBytes(StandardCharsets.UTF_8);
      url = org.apache.commons.codec.binary.Base64.encodeBase64(url);
      string = new String(url);
      string = StringEscapeUtils.escapeJavaScript(string);
      return string;
  }

  public static JsBridge getInstance() {
    return instance;
  }


  /**
   * Replies to exec calls: callId is escaped, the response is Base64-encoded, and status is
   * appended as the text true or false. loadUrl is posted to the UI thread because JavaScript
   * interface methods run on a background thread, while a WebView must be driven from the UI
   * thread.
   */
  private void sendCallbackResponse(final String callId, String response, final boolean status )
  {
    final String result = encodeForJs(response);
    final String escapedId = StringEscapeUtils.escapeJavaScript(callId);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        webView.loadUrl("javascript:handleResponseFromTPCommImpl('"
            + escapedId + "', '" + result + "', '" + status +"');");
      }
    });
  }

  /**
   * Answers only when params has a version key. It echoes the whole object, with status true only
   * when the version equals AppConstants.versionName. Without the key no reply is sent, and any
   * exception, including one from null params, is only logged.
   */
  private void respondWithObject(JSONObject params, final String callId)
  {
      try 
      {
        if(params.has("version")){
          String version = params.getString("version");
          boolean status = false;
          if(version.equals(AppConstants.versionName)){ status = true;}
          sendCallbackResponse(callId, params.toString(), status);  
        }
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
  }

  /**
   * Type 20 goes to reader.trackEvent, so a reader must be set. Type 28 reaches the bookshelf
   * mediator on the UI thread only when facade.y3 returns true for its name, and it is logged
   * either way. Other types are dropped.
   */
  private void dispatchDataUpdate(int deltaType, JSONObject params)
  {
    switch(deltaType){
      case 20:
      {
        reader.trackEvent("analytics",params.toString());
        break;
      }
      case 28:
      {
        final OpenPageFacade facade = OpenPageFacade.getInstance();
        if(facade.y3("BookshelfViewMediator"))
        {
          activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ((BookshelfMediator)facade.N3("BookshelfViewMediator")).trackSession(params);
          }
        });
        }
        Log.d("GAData","Parameters:" + params);
        break;
      }
      default:{
        break;
      }
    }
  }

  

  /*======================================================
       DATA EXCHANGE IMPLEMENTATION
   ======================================================*/
  public void setReader(c_2 epubReader) {
    this.reader = (ReaderMediator)epubReader;
  }

  @JavascriptInterface
  public void closeWebview() {
    activity.finish();
  }

  /**
   * params arrives Base64-encoded and is decoded before parsing. An empty decoded string leaves
   * deltaParams null, so 7002 needs a non-empty payload. Codes 102, 7004, 7005 and 7006 reply
   * through sendCallbackResponse, and unknown codes get no reply.
   */
  @JavascriptInterface
  public void exec(int action, final String callId, String params) throws JSONException {
      JSONObject deltaParams = null;
      params = decodeBase64(params);
      if(!params.equals("")){
          deltaParams = new JSONObject(params);
      }
     
     switch(action){
          case 102:
          {
              sendCallbackResponse(callId, "ReaderMobile", true);
              break;
          }
          case 7005:
          {
              sendCallbackResponse(callId, initialData, true);
              break;
          }
          case 7004: 
          {
            // Needs setWebviewController to have run; the reply wraps isAvailable's result under
            // "status".
            Boolean status = webviewController.isAvailable();
            JSONObject response = new JSONObject();
            response.put("status",status);
            sendCallbackResponse(callId, response.toString(), true);
            break;
          }
          case 7002: 
          {
            webviewController.sendHttpRequest(deltaParams.toString()); 
            break;
          }
          case 7006: 
          {
            sendCallbackResponse(callId, webviewController.getUserInfoJson(), true);
            break;
          }
          case 7003: 
          {
            closeWebview();
            break;
          }
          case 7001: 
          {
            respondWithObject(deltaParams,callId);
            break;
          }

      }
  }




  /**
   * Clears the static instance and activity.
   */
  public void release() {
    instance = null;
    activity = null;
  }

  /*=====================================================
       JAVA-SCRIPT BRIDGE
    ====================================================*/
  @JavascriptInterface
  public void getData(String dataParams) throws JSONException {
    // Takes plain JSON, not Base64, and replies through sendDataCallback. An empty string returns
    // with no reply. A missing dataType reads as 0, which matches no case, and a missing id reads
    // as "".
    JSONObject  deltaParams = null;
    if(!dataParams.equals("")){
        deltaParams = new JSONObject(dataParams);
    }
    if (deltaParams == null) return;
    int deltaType = deltaParams.optInt("dataType");
    String callId = deltaParams.optString("id");
    Log.d("reader","getData:"+deltaType);
    switch (deltaType) {
        case 100:
        {
            sendDataCallback(callId, initialData);
            break;
        }
        case 101: 
        {
            Boolean status = webviewController.isAvailable();
            JSONObject response = new JSONObject();
            response.put("status",status);
            sendDataCallback(callId, response.toString());
            break;
        }
        case 102:
        {
            sendDataCallback(callId, "ReaderMobile");
            break;
        }
        case 155:
        case 157:
        case 158:
        case 159:
        case 160:
        {
            // The request URL is the stringParams text itself.
            String url  = deltaParams.optString("stringParams");
            reader.runSubscribedRequest(url,callId,false);
            break;
        }
        // 156 is the only code that passes true as runSubscribedRequest's third argument.
        case 156:
        {
            String url  = deltaParams.optString("stringParams");
            reader.runSubscribedRequest(url,callId,true);
            break;
        }
        default:
        {
            break;
        }
    }
  }


  /**
   * Unlike sendCallbackResponse, data is only escaped, not Base64-encoded, and
   * handleGetDataCallBack receives no status.
   */
  public void sendDataCallback(String callId,String data) 
  {
    final String deltaId = StringEscapeUtils.escapeJavaScript(callId);
    final String escaped = StringEscapeUtils.escapeJavaScript(data);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        webView.loadUrl("javascript:handleGetDataCallBack('"
            + deltaId + "', '" + escaped + "');");
      }
    });
  }

  /**
   * Unparseable input returns silently. A stringParams value that is not a JSON object leaves
   * jsSendParams empty, and that empty object is still dispatched. For example,
   * {"dataType":20,"actionType":104,"stringParams":"{\"p\":1}"} reaches
   * reader.trackEvent("analytics", "{\"p\":1}"). Only actionType 104 dispatches.
   */
  @JavascriptInterface
  public void updateData(String dataParams)
  {
      JSONObject deltaParams = null;
      if(!dataParams.equals("")){
          try{
                deltaParams = new JSONObject(dataParams);
              }
          catch(Exception e)
          {
             e.printStackTrace();
             return;
          }
      }
      int   deltaType = deltaParams.optInt("dataType");
      int  deltaAction = deltaParams.optInt("actionType");
      JSONObject jsSendParams;
        jsSendParams =new JSONObject();
        try
        {
            String params = deltaParams. optString("stringParams");
            jsSendParams = new JSONObject(params);
        } catch (Exception e) 
        {
            e.printStackTrace();
        }  
        Log.d("reader", "actiontypeupdatedata:"+deltaAction);
   
      switch (deltaAction) {
          case 104: 
          {
              dispatchDataUpdate(deltaType,jsSendParams);
              break;
          }
      }
  }
  public void notifyObservers(final String observerName, final String data)
  {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String escaped = StringEscapeUtils.escapeJavaScript(data);
        webView.loadUrl("javascript:notifyJSObservers('"
                + observerName + "', '" + escaped + "');");
      }
    });
  }
  public void setWebviewController(WebviewSession webviewController)
  {
    this.webviewController = webviewController;
  }
  /**
   * Response type 1004 is sent Base64-encoded without escaping; every other type is sent as
   * escaped plain text. The numeric type reaches the page as a quoted string.
   */
  public void sendNativeResponse(final String data, final int responseType)
  {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
          String result = "";
          if(responseType == 1004)
          {
              byte[] url = data.getBytes(StandardCharsets.UTF_8);
              url = org.apache.commons.codec.binary.Base64.encodeBase64(url);
              result = new String(url);  
          }
          else
          {
              result = StringEscapeUtils.escapeJavaScript(data);
          }
        webView.loadUrl("javascript:handleResponseFromNative('"
            + responseType + "', '" + result + "');");
      }
    });
  }

  
  @JavascriptInterface
  public void showLog(String msg) {
    Log.d("JSLogs", msg);
  }

  /**
   * Sends {"status":true} or {"status":false} to the page's observers under the name
   * connectionChange. A JSONException from put is only logged and leaves {}.
   */
  public void notifyConnectionChange(Boolean connectionStatus)
  {
    JSONObject status = new JSONObject();
    try{
      status.put("status", connectionStatus);
    }
    catch(JSONException ex)
    {
      ex.printStackTrace();
    }
    notifyObservers("connectionChange", status.toString());
  }

  /**
   * bookId is what performAction hands to the bookshelf mediator when no reader is set.
   */
  public void setBookData(String bookId, String bookTitle)
  {
    this.bookId = bookId;
    this.bookTitle = bookTitle;
  }

  /**
   * Takes plain JSON. For 150, 151 and 152 the reader field picks the path: with a reader set the
   * reader acts, otherwise the bookshelf mediator gets bookId. Codes 148, 151 and 152 cast
   * activity to WebviewActivity and close the webview, so the bridge must have been initialized
   * with one.
   */
  @JavascriptInterface
  public void performAction(int actionType, String params) throws JSONException {
    JSONObject deltaParams = null;
    if(!params.equals(""))
    { 
      deltaParams = new JSONObject(params);
    }
    switch(actionType)
    {
        case 150:
        {
            if(reader != null){
               reader.finishPersonalAssessment();
            }
            else
            {
              BookshelfMediator bookshelf = (BookshelfMediator) OpenPageFacade.getInstance().N3("BookshelfViewMediator");
              bookshelf.openSubscription(this.bookId);
            }
            break;
        }
        case 151:
        {
            if(reader != null){
              reader.openPspActivity();
            }
            else
            {
                final OpenPageFacade facade = OpenPageFacade.getInstance();
                if(facade.y3("BookshelfViewMediator"))
                {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    ((BookshelfMediator)facade.N3("BookshelfViewMediator")).openBookWithPsp(bookId);
                  }
                });
                }
            }
          ((WebviewActivity)activity).closeWebView();
          break;
        }
        case 1004:
        {
          // Forwards the raw params string, not the parsed object.
          webviewController.sendHttpRequest(params);
          break;
        }

        case 148: {
          // stringParams holds a nested JSON string. Its attemptId is stored in
          // AppGlobals.quizAttemptId only after the webview is closed and the unparsed string is
          // sent to ReaderWebBridge as quizJumpToLesson.
          String jsParams = deltaParams.getString("stringParams");
          final String eventParams=jsParams;
          JSONObject paramObj=new JSONObject(jsParams);
          final String quiz_id=paramObj.getString("attemptId");
          ((WebviewActivity)activity).closeWebViewAndNotify();
          ReaderWebBridge.getInstance().notifyJSObservers("quizJumpToLesson",eventParams);
          AppGlobals.quizAttemptId = quiz_id;
          break;
        }
        case 152:
        {
          // Without a reader, the bookshelf opens the book on the UI thread. With one, nothing
          // opens, but the webview still closes.
          if(reader == null)
          {
              final BookshelfMediator bookshelf = (BookshelfMediator) OpenPageFacade.getInstance().N3("BookshelfViewMediator");
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    bookshelf.openBookWithoutPsp(bookId);
                  }
                });
          }
          ((WebviewActivity)activity).closeWebView();
          break;
        }
        case 147: 
        {
          // Needs a reader set and a stringParams object with testId; a missing key throws
          // JSONException to the caller.
          String jsParams = deltaParams.getString("stringParams");
          String testId = new JSONObject(jsParams).getString("testId");
          reader.openTest(testId);
          break;
        }
       
    }
  }
  /**
   * This value is answered verbatim to the page for exec 7005 and getData 100, so set it before
   * the page loads.
   */
  public void setInitialData(String infoBJ) {
    this.initialData = infoBJ;
  }
}
