/*
 * Exposes native session data and networking to a web view's script bridge. C3 fills the shared
 * fields from the facade and application singletons, and getUserInfoJson later reads them, so C3
 * must run before it. sendHttpRequest takes a JSON request description, performs it off the main
 * thread and passes any response back through JsBridge. setContext must be called before
 * isAvailable, which reads the stored context.
 */
package com.tordenex.webview;

import android.content.Context;
import android.os.AsyncTask;

import app.webview.bridge.JsBridge;
import common.app.session.JsonKeys;
import app.download2.SessionState;
import common.net.http.HttpHelper;

import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.UserProfile;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.mediator.OpenPageFacade;

import f.a.a.a.b.g_2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridge extends f.a.a.a.c.e.a_2 implements g_2, WebviewSession {
    private OpenPageApplication app;
    private Context context;
    private BookshelfController libraryProxy;
    private OpenPageFacade serviceLocator;
    private UserProxy userProxy;
    private UserProfile userInfo;
    /**
     * Only set in C3 when the library proxy lookup returns non-null; otherwise it stays null.
     */
    private Book book;

    public WebViewBridge(String str) {
        super(str);
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch only rethrows unchecked to
     * keep callers free of checked exceptions.
     */
    private static String formEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a form body such as {"a":"x y","b":2} becoming a=x+y&b=2, with pairs in the order the
     * JSONObject iterator yields them.
     */
    private String toQueryString(JSONObject jSONObject) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = jSONObject.keys();
        // Marks the first pair so that '&' only goes between pairs, never before the first.
        boolean z = true;
        while (keys.hasNext()) {
            String next = keys.next();
            String obj;
            try {
                obj = jSONObject.get(next).toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // A value that cannot be read is sent as an empty value rather than dropping its
                // key.
                obj = "";
            }
            if (!z) {
                sb.append('&');
            }
            sb.append(formEncode(next));
            sb.append('=');
            sb.append(formEncode(obj));
            z = false;
        }
        return sb.toString();
    }

    @Override // f.a.a.a.c.e.a_2
    protected void C3(String str) {
        // The superclass step runs first, then the proxies are looked up by their string keys.
        super.C3(str);
        this.serviceLocator = OpenPageFacade.getInstance();
        this.libraryProxy = (BookshelfController) this.serviceLocator.O3("LIBRARY_PROXY");
        this.userProxy = (UserProxy) this.serviceLocator.O3("USER_PROXY");
        // Each proxy lookup may yield null, in which case the matching field is left unset.
        UserProxy userProxy = this.userProxy;
        if (userProxy != null) {
            this.userInfo = userProxy.getProfile();
        }
        BookshelfController bookshelfController = this.libraryProxy;
        if (bookshelfController != null) {
            this.book = bookshelfController.getCurrentBook();
        }
        this.app = OpenPageApplication.getInstance();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void l0(String str) {
        this.b_4 = str;
    }

    @Override
    public Boolean isAvailable() {
        // True when the reported network type is at least 1.
        return Boolean.valueOf(NetworkUtil.getNetworkType(this.context) >= 1);
    }

    @Override
    public String getUserInfoJson() {
        // This call sits outside the try block, so it needs userInfo to be set by C3 first.
        String userName = this.userInfo.getUserName();
        // Splits on single spaces, so "Ada Lovelace King" gives firstName Ada and lastName
        // Lovelace, and "Ada" alone gives an empty lastName.
        String[] split = userName.split(" ");
        String str = split[0];
        String str2 = split.length > 1 ? split[1] : "";
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("userId", this.userInfo.getUserId());
            jSONObject.put(JsonKeys.KEY_USER_NAME, userName);
            jSONObject.put("firstName", str);
            jSONObject.put("lastName", str2);
            jSONObject.put("email", this.userInfo.getEmail());
            jSONObject.put(JsonKeys.KEY_ROLE, this.userInfo.getRole());
            jSONObject.put("bookId", this.book.getBookId());
            jSONObject.put(JsonKeys.KEY_ISBN, this.book.getIsbn());
            jSONObject.put(JsonKeys.KEY_COURSE_ID, "courseIdNotFound");
            jSONObject.put("environment", "ReaderMobile");
            jSONObject.put("accessToken", SessionState.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jSONObject.toString();
    }

    @Override
    public void sendHttpRequest(String str) {
        new AsyncTask<Void, Void, Void>() {
            String response = null;

            @Override // android.os.AsyncTask
            protected Void doInBackground(Void... voidArr) {
                HttpHelper httpHelper = new HttpHelper();
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    // "method" is optional and defaults to post; any value other than post, in any
                    // case, issues a GET.
                    String string = jSONObject.has("method") ? jSONObject.getString("method") : "post";
                    String string2 = jSONObject.getString("url");
                    if (string.toLowerCase().equals("post")) {
                        // A post needs a "data" object; without it a JSONException is caught and
                        // response stays null.
                        this.response = httpHelper.post(string2, WebViewBridge.this.toQueryString(jSONObject.getJSONObject("data")), "application/x-www-form-urlencoded; charset=UTF-8");
                    } else {
                        this.response = httpHelper.get(string2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override // android.os.AsyncTask
            protected void onPostExecute(Void r2) {
                super.onPostExecute(r2);
                // Runs on the main thread, and only a non-null response is forwarded to the script
                // side.
                String str2 = this.response;
                if (str2 != null) {
                    ((JsBridge) null).getInstance().sendNativeResponse(str2, 1004);
                }
            }
        }.execute(new Void[0]);
    }
}
