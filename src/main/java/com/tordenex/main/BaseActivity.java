/*
 * Base activity for the app's screens: it wraps each activity's context for custom fonts, locks
 * phones to portrait when resources ask for it, and closes non-bookshelf screens under severe
 * memory pressure. AppUtils.handleStateChange is called before both configuration changes and
 * state saves reach the framework.
 */
package com.tordenex.main;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.webview.WebviewActivity;

public class BaseActivity extends FragmentActivity {

    /**
     * Wrapping the base context here means views inflated by every subclass pass through the font
     * wrapper whose defaults OpenPageApplication.onCreate sets.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(new uk.co.chrisjenn.calligraphy.CalligraphyContextWrapper(base));
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AppUtils.getInstance().handleStateChange(this);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets skip the lock entirely; on phones it applies only when the portrait-only
		// resource flag is true.
		if (!getResources().getBoolean(R.bool.isTablet)) {
		    if(getResources().getBoolean(R.bool.Orientation_Portraitonly)) {
		    	try {
		    		// A screen whose local class name equals WebviewActivity's class name returns
		    		// here and keeps a free orientation.
		    		if(getLocalClassName().equals(WebviewActivity.class.getName())) {
		    		    // release screen orientation...
		    		    return;
		    		}
		        	// phones are locked to portrait
		    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        } catch (Exception e) {
		        	// A failure here is only printed, so onCreate still completes.
		        	e.printStackTrace();
		        }
		    }
		} 
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppUtils.getInstance().handleStateChange(this);
		super.onSaveInstanceState(outState);
	}
	
	
	 @Override
	  public void onTrimMemory(int level){
	    super.onTrimMemory(level);
	    // Only at the most severe trim level does a screen finish itself, and the bookshelf screen
	    // is exempt, so it can remain open.
	    if (level == TRIM_MEMORY_COMPLETE) {
	      Log.d("reader","onTrimMemoryComplete" + this.getLocalClassName());
	      if (!getLocalClassName().equals(BookshelfActivity.class.getName())){
	        finish();
	      } 
	   }
	 }
}
