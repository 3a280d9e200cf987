/*
 * Support-ticket screen that POSTs the user's email, app version and session token as a
 * URL-encoded form into a web view. The profile comes from the facade's user proxy and the token
 * from SessionState.
 */
package com.tordenex.main;

import android.os.Bundle;
import android.webkit.WebView;

import app.download2.SessionState;
import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.bookshelf.UserProfile;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.ExtendedWebView;

import org.apache.http.util.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RaiseTicketActivity extends BaseActivity{
	
	private UserProfile userProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raise_ticket);
		
		// The layout's webview id must be an ExtendedWebView, or this cast throws.
		WebView webView = (ExtendedWebView) findViewById(R.id.webview); 
		
		// Must run before getEmail below, since it assigns userProfile.
		loadUserProfile();
		
		String username = userProfile.getEmail();
        String accesstoken = SessionState.getInstance().getToken();
        // Stays empty if the package lookup fails, so the form is still sent.
        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }  catch (Exception e) {
            e.printStackTrace();
        }
        
        String REQUEST = "email="+encodeField(username)+"&appversion="+encodeField(appVersion)+"&accesstoken="+encodeField(accesstoken);
        webView.postUrl("https://feedback-portal.example/supportportal/feedback.php", EncodingUtils.getBytes(REQUEST, "UTF-8"));
	}

	private static String encodeField(String value) {
		try {
			// String.valueOf turns a null value into the text "null" instead of throwing.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	    private void loadUserProfile() {
	        OpenPageFacade service = OpenPageFacade.getInstance();

	        // The proxy is looked up by its string key and cast.
	        UserProxy userProxy = (UserProxy) service.retrieveProxy("USER_PROXY");
	        userProfile = userProxy.getProfile();
	    }

}
