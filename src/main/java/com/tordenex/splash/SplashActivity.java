/*
 * Shows a full-screen splash, then finishes app start-up on a background thread. When the database
 * holds an ISBN map, it first moves each old book folder's files into a folder named by its ISBN.
 * startLoading's worker thread sets up storage paths and the database, then posts numbered
 * messages to a Handler. The Handler shows or dismisses an upgrade dialog, registers the
 * error-handler command and sends INITIALIZE_APP. copyBooks, copyBook, copyDirectory and moveFile
 * recurse through a book folder and share the mainPath field, which marks the folder whose
 * top-level entries get skip rules. isAppUpgraded compares the stored app version code with the
 * installed one.
 */
package com.tordenex.splash;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.build.config.BuildFlags;
import app.bridge.errors.ResponseErrorHandler;
import app.download2.AnalyticsTracker;
import app.download2.SessionState;
import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.FileDownloader;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.ResultCallback;
import com.tordenex.main.mediator.OpenPageFacade;

import f.a.a.a.b.c_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * SplashActivity class provide splash screen for lounch the application
 */

public class SplashActivity extends BaseActivity implements ResultCallback{
	/**
	 * Set to this in onCreate before startLoading runs, since the worker thread and the handler
	 * use it as their Context.
	 */
	private Activity activity = null;
	private SessionState settings;
	private OpenPageFacade facade;
	private c_2 bookModel;
	/**
	 * Root folder of the book currently being moved. copyBooks resets it for each map entry and
	 * sets it for each source folder, so copyBook can tell top-level entries from nested ones.
	 */
	String mainPath = "";
	/**
	 * Runs the same start-up sequence as the handler's non-upgrade branch: storage paths and
	 * database first, then the downloader, then the error-handler command before INITIALIZE_APP is
	 * sent.
	 */
	Runnable initTask = new Runnable() {
		@Override
		public void run() {
			
			
	        StoragePaths.getInstance().init(activity);
	        OpenPageDatabaseHelper.createInstance2(activity);
	          
	        
			FileDownloader.init(activity);
			facade = OpenPageFacade.getInstance();
		
			facade.registerCommand("INITIALIZE_EXCEPTION_HANLDER", new ResponseErrorHandler());
			facade.sendNotification("INITIALIZE_APP", activity);
			
		}
	};
	
	private int getScreenOrientation()
	{
		return getResources().getConfiguration().orientation;
	}
	
	
	
	/**
	 * Creates the target folder one level deep with mkdir and hands each child back to copyBook,
	 * so directories and files recurse through the same skip and rename rules.
	 */
	private void copyDirectory(File sourceLocation, File targetLocation , String  bookId)
			throws IOException {
		if (!targetLocation.exists()) {
			 targetLocation.mkdir();
		    }

		 
		    
		    
		for (String child : sourceLocation.list()) {
			copyBook(new File(sourceLocation, child), new File(targetLocation,
					child), bookId);
		}
		
	}

	/**
	 * Copies the file in 1024-byte chunks and closes both streams even when a read or write
	 * throws. It then deletes the source and, if that left the parent folder empty, deletes the
	 * parent too.
	 */
	private void moveFile(File sourceLocation, File targetLocation)
			throws IOException {

		InputStream in = new FileInputStream(sourceLocation);
		OutputStream out = null;
		try {
			out = new FileOutputStream(targetLocation);
			
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			try {
				in.close();
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
		
		// delete the original source file
	    sourceLocation.delete();
	    
	    File file = new File(sourceLocation.getParent());
	   if (file.isDirectory()) 
       {
           if (file.list().length > 0) 
           {
          	 Log.d("", "Directory is not empty!");
           } else {
        	   Log.d("", "Directory is empty!");
        	   file.delete();
           }
       } else 
       {
    	   Log.d("", "This is not a directory");
       }
		
	}
	
	/**
	 * The work runs off the UI thread through a Handler built here on the calling thread. Message
	 * 1 shows the upgrade dialog. Message 2, sent after the move, dismisses it, initializes the
	 * app, shows a toast and finishes. Any other value dismisses and initializes without
	 * finishing.
	 */
	private void startLoading() {
		
		Handler handler   = new Handler(){
		
			// Kept on the handler instance so that message 2 or 3 can dismiss the dialog created
			// by message 1.
			ProgressDialog dialog ;
			  @Override
			  public void handleMessage(android.os.Message msg){
				  super.handleMessage(msg);
					
					if(msg.what==1){
						 dialog = new ProgressDialog(SplashActivity.this);
						 dialog.setMessage("Upgrading Application");
						 dialog.setCancelable(false);
						 dialog.show();
					}
					else if(msg.what==2){
						
						if(dialog !=null && dialog.isShowing()){
							dialog.cancel();
						}
						FileDownloader.init(activity);
						facade = OpenPageFacade.getInstance();
					
						facade.registerCommand("INITIALIZE_EXCEPTION_HANLDER", new ResponseErrorHandler());
						facade.sendNotification("INITIALIZE_APP", activity);
						AppUtils.showToast(activity, "Upgradation Completed", Toast.LENGTH_SHORT);
						finish();
					
					}
					else{
						if(dialog !=null && dialog.isShowing()){
							dialog.cancel();
						}
						FileDownloader.init(activity);
						facade = OpenPageFacade.getInstance();
					
						facade.registerCommand("INITIALIZE_EXCEPTION_HANLDER", new ResponseErrorHandler());
						facade.sendNotification("INITIALIZE_APP", activity);
					
					}
			  }
		};
		
		
		 new Thread(new Runnable() {
		
			
			@Override
			public void run() {
				
				 StoragePaths.getInstance().init(activity);
			        OpenPageDatabaseHelper.createInstance2(activity);
			        
			        // A non-empty ISBN map means books must be moved. Messages 1 and 2 bracket the
			        // blocking copyBooks call, and because one handler processes them in order,
			        // the dialog exists before it is dismissed.
			        if(OpenPageDatabaseHelper.getInstance().getIsbnMap()!=null && OpenPageDatabaseHelper.getInstance().getIsbnMap().size()>0){
			        	Message msg = new Message();
				        msg.what=1;
				        handler.sendMessage(msg);
			        	copyBooks(OpenPageDatabaseHelper.getInstance().getIsbnMap());
			        	Message msg1 = new Message();
				        msg1.what=2;
				        handler.sendMessage(msg1);	
			        }
			        else{
			        	try {
							// With nothing to move, the splash still stays up for two seconds
							// before message 3 starts the app. An interrupt skips message 3.
							Thread.sleep(2000);
							 Message msg = new Message();
						        msg.what=3;
						        handler.sendMessage(msg);	
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			        	
			        }
				
			}
		}).start();
		
	}


	/**
	 * Decides for each entry. Directories recurse unless they are a top-level recordings or files
	 * folder of mainPath. Files are moved unless they are top-level PNG or JSON files, so only
	 * nested content and other files reach the new folder.
	 */
	public void copyBook(File source, File target, String  bookId) throws IOException {
	    
		
		Log.d("", "book name " + source.getName());
		Log.d("", "book parent " + source.getParent());
		Log.d("", "book mainPath " + mainPath);
		Log.d("", "book source " + source.isDirectory());
		
		
		if (source.isDirectory()) {
			
			// Parsed as (not recordings and not files) or (parent not mainPath). For example,
			// mainPath/recordings is skipped while mainPath/sub/recordings is copied.
			if(!source.getName().equalsIgnoreCase("recordings") && !source.getName().equalsIgnoreCase("files") ||  !source.getParent().equals(mainPath) ){
				Log.d("", "source copy");
				copyDirectory(source, target, bookId);
			}
			else{
				Log.d("", "source skip");
			}
			 
		}
		else{
			
		  // For "cover.png" this gives ".png". A name with no dot gives an empty extension.
		  String ext1 = source.getName().lastIndexOf(".") >= 0 ? source.getName().substring(source.getName().lastIndexOf(".")) : "";
		  Log.d("", "extension " + ext1);
		  
		  String parentD = source.getParent();
		  
		  // The two named JSON files are also caught by the .json extension test, and the skip
		  // applies only directly under mainPath.
		  if((ext1.equalsIgnoreCase(".png") || source.getName().equalsIgnoreCase("SaveSync.json") || source.getName().equalsIgnoreCase("BookDetail.json")|| ext1.equalsIgnoreCase(".json")) &&  parentD.equals(mainPath))
		  {
			  Log.d("", "source skip PNG");
		  }
		  else{
			    Log.d("", "source " + "targetLocation " + target.getAbsolutePath());
	    	    // Book files are renamed to the ISBN. Moving base/12/12.epub for key 978X targets
	    	    // base/978X/978X.epub instead of base/978X/12.epub.
	    	    if(ext1.equalsIgnoreCase(".epub") ||  ext1.equalsIgnoreCase(".db"))
		   	    {
	    	    	String filePath = target.getParent() + File.separator + bookId + ext1;
		    	    File baseBook = new File(filePath);
		    	    target.renameTo(baseBook); 
		    	    target = baseBook;
	    	    	
		    	    
		   	    }
				// An existing target is left alone and its source is not deleted, so a second run
				// does not overwrite files that were already moved.
				if(!new File(target.getAbsolutePath()).exists()) {
				  moveFile(source,target);
				}
				else{
					Log.d("", "source ALREADY EXIST");
				}
		  }
		 
		}
	}
	
	
	
	/**
	 * Each map value is a comma-separated list of old book ids, and the key is the new folder
	 * name. For 978X -> "12,34", both base/12 and base/34 are merged into base/978X. An
	 * IOException stops only the rest of the current source folder.
	 */
	public void copyBooks(HashMap<String, String> isbnmap) {
		StoragePaths storagePaths = new StoragePaths();
		if(isbnmap != null && isbnmap.size() > 0) {
			Set<Map.Entry<String, String>> isbnSet = isbnmap.entrySet();
			Iterator<Map.Entry<String, String>> iterator = isbnSet.iterator();
			while(iterator.hasNext()) {
				mainPath = "";
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
				String bookIds[] = entry.getValue().split(",");
				for(int i = 0; i < bookIds.length; i++) {
					String sourceStr = storagePaths.getBasePath() + File.separator + bookIds[i];
					String targetStr = storagePaths.getBasePath() + File.separator +
							entry.getKey().toString();
					File source = new File(sourceStr);
					File target = new File(targetStr);
					if(source.exists()) {
						try {
							mainPath=  sourceStr;
							copyBook(source, target,entry.getKey().toString());
						}
						 catch (IOException e) {
								e.printStackTrace();
						 }
					}
					else {
						Log.d("", "Book id folder not exist " + sourceStr);
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns true only when a saved version code exists and is lower than the installed one; in
	 * that case it tracks the upgrade and saves the new code. With nothing saved, the default 0
	 * returns false without writing. Any exception, including a non-Activity context failing the
	 * cast, also returns false.
	 */
	public static boolean isAppUpgraded(Context context)
	{
		try {
		
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		int last_saved_version = preferences.getInt("appVersion", 0);

		if (last_saved_version == 0 )
			return false;

		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		int current_version = pInfo.versionCode;

		if ( last_saved_version < current_version )
		{

			AnalyticsTracker.trackScreen((OpenPageApplication) ((Activity)context).getApplication(), "Application", "Application Upgrade");
			
			
			
			editor.putInt("appVersion", current_version);
			editor.commit();
			return true;
		}
		else
		{	
			return false;
		}

		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private void showVersionToast() {
		// The toast appears only when the showVersion resource flag is true. The build flag
		// decides whether the database suffix or SPLASH_WITH_OPEN_DB follows the version text.
		boolean isShowVersion = getResources().getBoolean(R.bool.showVersion);
		if(isShowVersion) {
			try {
				String versionText = getResources().getString(R.string.APP_VERSION);
				String showWithOpenDB = getResources().getString(R.string.SPLASH_WITH_OPEN_DB);
				String text = "";
				if(BuildFlags.SHOW_DATABASE_VERSION.booleanValue()) {
					text = versionText + "1.0.229.1" + " | 18" ;
				} else {
					text = versionText + "1.0.229.1" + showWithOpenDB;
				}
				AppUtils.showToast(SplashActivity.this, text,Toast.LENGTH_LONG);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		showVersionToast();
		
		// Must be assigned before startLoading, whose worker thread reads it immediately.
		activity = this;
		settings = SessionState.getInstance();
		settings.setEnabled(true);
		
		startLoading();
		
		// Clears the stored book id on every launch.
		SharedPreferences preferences1 = getSharedPreferences("bookId", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor1 = preferences1.edit();
		editor1.putString("id", "");
		editor1.commit();
		
		// The return value is not used here; the call matters for its tracking and its saving of
		// the new version code.
		isAppUpgraded(SplashActivity.this);
		
		
	}

	@Override
	public void onResult( c_2 model) {
		// Keeps the delivered model in bookModel.
		bookModel = (c_2) model;
		
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only logs the new orientation; no layout is reloaded here.
		Log.d("orientation", "getScreenOrientation:-" +getScreenOrientation());
	}
}
