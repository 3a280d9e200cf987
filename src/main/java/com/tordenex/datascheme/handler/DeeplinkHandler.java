/*
 * Turns the deep link held in a DeeplinkingActivity's intent into a JSONObject and forwards it to
 * a DataSchemeMediator. w3 reads the link, and parseDeeplink validates it. A link containing "?#"
 * is parsed as a slash-separated fragment path; any other link is parsed as a query string whose
 * screen name is inferred from substrings. A valid result also gets the device id and tablet flag;
 * an empty link gives a null result, which is still dispatched, and shows a toast unless the
 * launch came from history. Dispatch reuses an existing DataSchemeMediator with the new params or
 * registers a new one.
 */
package com.tordenex.datascheme.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import app.download2.AppConstants;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.datascheme.mediator.DataSchemeMediator;

import f.a.a.a.b.d_2;

import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkHandler extends f.a.a.a.c.a.a_2 implements f.a.a.a.b.a_2 {
    private final String tag = "Deeplinking";
    /**
     * The checks are case-sensitive substring tests on the whole string, keys and values alike,
     * and the first match wins: "bookId=7&success=true" gives "book", "recoveryCode=x" gives
     * "regenerate", and "foo=1" gives "bookshelf".
     */
    protected JSONObject buildScreenNameObject(String link) {
        JSONObject result = new JSONObject();
        String data = "";

        if(link.contains(AppConstants.bookIsbnKey) || link.contains("bookId") || link.contains("isbn")){
            data = "book";
        } else if(link.contains("recoveryCode")){
            data = "regenerate";
        } else if(link.contains("activateSuccess")|| link.contains("success")){
            data = "registration";
        } else{
            data ="bookshelf";
        }

        try {
            result.put("screenName", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private AppUtils appUtils;
    /**
     * Copied from the activity on every w3 call, before the link is parsed.
     */
    private boolean schemeLaunch=false;

    protected JSONObject parseLink(String link) {

        JSONObject json = null;
        if (link.contains("?#")) {
            json = parseFragmentPath(link);
        } else { // treat it as query params by default
            json = parseQueryParams(link);
        }

        return json;
    }

    protected boolean isValidLink(String link) {
        boolean validResult = true;

        // Only null or an empty string counts as invalid; any other text is parsed.
        if ((link == null) || link.equals("")) {
            validResult = false;
        }

        return validResult;
    }

    /**
     * Parses the link and adds the device id and tablet flag to it.
     * For an empty link an invalid operation message is shown, unless
     * the activity was launched from history.
     */
    protected JSONObject parseDeeplink(Activity context, String link) {

        JSONObject result = null;

        // For an invalid link the method returns null.
        if (isValidLink(link)) {
            result = parseLink(link);
            // appUtils is assigned in w3 before this call; calling parseDeeplink first would throw
            // NullPointerException here.
            String deviceId = appUtils.getDeviceId(context);
            boolean tablet = context.getResources().getBoolean(R.bool.isTablet);
            try {
	            result.put("deviceId", deviceId);
	            result.put("tablet", tablet);
            } catch (JSONException e) {
	            e.printStackTrace();
            }
        } else {
            if (!schemeLaunch) { // if it is a scheme launch ignore invalid link on launch
                showInvalidOperationMessage(context);
            }
        }

        return result;
    }

    protected JSONObject parseQueryParams(String link) {
        String paramsString = link.substring(link.indexOf("?") + 1);

        String[] params = paramsString.split("&");
        JSONObject json = buildScreenNameObject(paramsString);
        try {

            for (String param : params) {
                // Limit 2 keeps any later "=" in the value ("a=b=c" gives key "a", value "b=c"); a
                // param without "=" gets an empty value, and for a repeated key the last value
                // wins. Values are stored as written, without URL decoding.
                String[] pair = param.split("=", 2);
                String value = "";
                if (pair.length > 1) {
                    value = pair[1];
                }
                json.put(pair[0], value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    protected JSONObject parseFragmentPath(String link) {
        String paramsString = link.substring(link.indexOf("#") + 1);
        String[] params = paramsString.split("/");

        JSONObject json = new JSONObject();

        try {
            int length = params.length;

            if(length >= 1){
	            json.put("screenName", params[0]);
            }


            String key = "";
            for (int i = 1; i < length; i++) {
                // Odd indexes hold keys and even indexes hold values, so a trailing key without a
                // value, as in "book/bookId", is dropped.
                if (i%2 != 0) {
                    key = params[i];
                } else {
                    json.put(key, params[i]);
                    key = "";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    protected void dispatchToMediator(DeeplinkingActivity activity, JSONObject json) {
        f.a.a.a.c.b.a_2 mediator = y3();
        if (mediator.y3("DataSchemeMediator")) { //if mediator already exsists then set json parameter
            DataSchemeMediator mediatorForRegisteredDeviceParams = (DataSchemeMediator)mediator.N3("DataSchemeMediator");
            // A reused mediator gets the new params and processes them at once; a new one receives
            // them through its constructor.
            mediatorForRegisteredDeviceParams.setParams(json);
            mediatorForRegisteredDeviceParams.processParams();
        } else { // else register it.
            mediator.H3(new DataSchemeMediator(activity, json));
        }
    }

    protected void showInvalidOperationMessage(Activity activity){
        String message = activity.getResources().getString(R.string.DEEPLINKING_INVALID_OPERATION_MSG);
        // The toast is skipped if the resource lookup yields null.
        if(message != null){
            AppUtils.showToast(activity, message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void l0(String screenName) {
        // Stores the screen name in the inherited b_4 field.
        this.b_4 = screenName;
    }

    @Override
    public void w3(d_2 event) {
        // The event body must be a DeeplinkingActivity, otherwise the cast throws
        // ClassCastException.
        DeeplinkingActivity context = (DeeplinkingActivity) event.getBody();
        Intent intent = context.getIntent();
        Uri data = intent.getData();

        schemeLaunch = context.getSchemeLaunch();
        String link = null;
        if (data != null) {
            link = data.toString();
            // the full link may carry tokens and passwords, so only its origin is logged
            Log.d("intentData", "intentData--" + data.getScheme() + "://" + data.getAuthority());
        }
        appUtils = AppUtils.getInstance();

        // appUtils must be assigned before parsing, because parseDeeplink uses it for the device
        // id.
        dispatchToMediator(context, parseDeeplink(context, link));
    }

}
