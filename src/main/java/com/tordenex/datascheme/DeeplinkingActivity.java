/*
 * Splash-screen entry point for deep links. It enables the session state and, when the app is
 * relaunched from history, clears the intent data so the stored link is not processed again. Two
 * seconds later it initializes the storage, database and downloader singletons, then passes a new
 * DeeplinkHandler and then this activity to the OpenPageFacade mediator under the same
 * "INITIALIZE_DATA_SCHEME" name. DeeplinkHandler reads the link from this activity's intent.
 */
package com.tordenex.datascheme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import app.download2.SessionState;
import app.download2.StoragePaths;

import com.taldatra.util.FileDownloader;
import com.ascendlearning.navigate2ereader.R;
import com.tordenex.datascheme.handler.DeeplinkHandler;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.ResultCallback;
import com.tordenex.main.mediator.OpenPageFacade;

import f.a.a.a.b.c_2;
import f.a.a.a.c.b.a_2;

public class DeeplinkingActivity extends BaseActivity implements ResultCallback{
	Activity activity=null;
	boolean schemeLaunch=false;
	private final Handler initHandler=new Handler();
	public boolean getSchemeLaunch(){
		return schemeLaunch;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		activity=this;
		SessionState.getInstance().setEnabled(true);
		
		Intent intent = getIntent();
		int flags = intent.getFlags();
		// A relaunch from history sets schemeLaunch, which DeeplinkHandler uses to suppress the
		// invalid-link toast, and clears the data, so the handler sees a null link.
		if((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0){
			schemeLaunch=true;
			getIntent().setData(null);
		}
		
		
		// The splash layout stays visible for 2000 ms before initialization starts.
		initHandler.postDelayed(initTask, 2000);
		
	}
	
	Runnable initTask=new Runnable() {

		@Override
		public void run() {
			// Init dependencies
			StoragePaths.getInstance().init(activity);
			if(OpenPageDatabaseHelper.getInstance()==null){
				// Each singleton is created only if absent, so repeated launches reuse existing
				// instances.
				OpenPageDatabaseHelper.createInstance2(activity);
			}
			if(FileDownloader.getInstance()==null){
				FileDownloader.init(activity);
			}
			a_2 mediator = OpenPageFacade.getInstance();
			mediator.G3("INITIALIZE_DATA_SCHEME", new DeeplinkHandler());

			// DeeplinkHandler casts the event body to DeeplinkingActivity, so the object passed
			// here must be this activity.
			mediator.Q3("INITIALIZE_DATA_SCHEME", activity);

		}
	};

	@Override
	protected void onDestroy() {
		// Removing the pending task keeps initialization from running after the activity is
		// destroyed within the 2 s delay.
		initHandler.removeCallbacks(initTask);
		super.onDestroy();
	}

	@Override
	public void onResult(c_2 result) {
		
	}

	
}
