/*
 * Connects the bookshelf screen, the overview screen and the reader launch to a set of shared
 * proxies (library, download, upload, analytics, user and deep-link) fetched from proxyFacade by
 * name. C3 stores the activity and its resources, h obtains proxyFacade and builds the
 * ApplicationMediator and proxies, and onResume then either acts on a pending deep link or calls
 * fetchData. Later work is driven by s1, which branches on the notification names listed in b0,
 * and by calls from the activities, such as openBook, openReader and the download actions. Several
 * fields carry state between calls: bookId, pendingGroupId, activityOverview, dataSchemeModel,
 * assetModel and refreshAfterRedeem. q3 removes the proxies and nulls libraryProxy and
 * downloadProxy, so no method that uses them may run after it.
 */
package com.tordenex.bookshelf.mediator;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import app.bookshelf.adapter.ItemList;
import app.download2.AnalyticsTracker;
import app.download2.AppConstants;
import app.download2.ServiceManager;
import app.download2.SessionState;
import app.upload.AnnotationUploader;

import app.common.net.HttpClient2;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.service.DownloadService;
import com.taldatra.util.AppUtils;
import com.taldatra.util.FileDownloader;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.BookshelfPopup;
import com.tordenex.bookshelf.LanguageSetting;
import com.tordenex.bookshelf.SortByView;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Membership;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.datascheme.DeeplinkData;
import com.tordenex.datascheme.proxy.DeeplinkingProxy;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.ContentItem;
import com.tordenex.main.bookshelf.StatementSender;
import com.tordenex.main.bookshelf.UserProfile;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.application.ApplicationMediator;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.FilterView;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.bridge.BookshelfWebBridge;
import com.tordenex.webview.WebviewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BookshelfViewMediator
 * 
 */

public class BookshelfMediator extends f.a.a.a.c.c.a_2 implements BookshelfMediator2,  FilterView
{

	/**
	 * Set in C3 and read by nearly every method, so C3 must run before any other call on this
	 * mediator.
	 */
	private BookshelfActivity bookshelfActivity;
	/**
	 * Set through setJavascriptBridge; dispatchEvent sends through it, so sendXapiEvent and
	 * onReaderClosed need a bridge to be set first.
	 */
	private BookshelfWebBridge javascriptBridge;
	private Resources resources;
	private DownloadManagerProxy downloadProxy;
	private StatementSender analyticsProxy;
	/**
	 * Created or looked up under "LIBRARY_PROXY" in initProxies and set to null in q3.
	 */
	private BookshelfController libraryProxy;
	private UserProxy userProxy;
	private UserProfile userModel;
	private AnnotationUploader uploadProxy;
	/**
	 * Assigned from y3() at the start of h, before initApplicationMediator and initProxies read
	 * it.
	 */
	private f.a.a.a.c.b.a_2 proxyFacade;
	private BookshelfPopup bookshelfPopup;
	private DeeplinkingProxy dataSchemeProxy;	
	/**
	 * Refreshed from the deep-link proxy by handleDataSchemeLaunch, hasNoDeeplink and onResume,
	 * and set to null by destroyDataSchemeInstance; routeDataScheme, checkLoginMatch and the
	 * invite branch of s1 read it afterwards.
	 */
	private DeeplinkData dataSchemeModel;
	/**
	 * Id of the book being opened, written by handleRedeem, openBook and openFetchedBook;
	 * openOverview and the redeem branch of s1 read it later, after asynchronous work has
	 * finished.
	 */
	private String bookId;
	private OpenPageDatabaseHelper applicationHelper;
	/**
	 * Rebuilt from empty on every buildNavigationBundle call and filled by addNavigationItem in
	 * call order.
	 */
	private ArrayList<JSONObject> navigationItems;
	private AppUtils appUtils;
	/**
	 * Read from resources in C3; when false, buyBook, extendBook and openWebLink leave the target
	 * address empty, so openUrl opens nothing.
	 */
	private Boolean pickEnvironment;
	/**
	 * Enrichment item last found by notifyAssetProgress; onDownloadStatus reads its file size
	 * right after that call.
	 */
	private ContentItem assetModel;
	/**
	 * Overview screen registered by attachActivity and cleared by detachActivity or closeOverview;
	 * while it is set, openBook, handleRedeem and openFetchedBook return at once.
	 */
	private ActivityOverview activityOverview;
	/**
	 * Written inside the if conditions of checkLoginMatch and onResume from the op1Support
	 * resource.
	 */
	private boolean op1Mode;
	/**
	 * Set by the checkNetworkStatusForBookshelfUpdate branch of s1 after a redeem; the next
	 * UPDATED_BOOKSHELF uses it to open My Groups instead of refreshing the list, and then resets
	 * it.
	 */
	private boolean refreshAfterRedeem;
	private ApplicationMediator applicationMediator;
	/**
	 * Group id taken from a deep link; openOverview marks the overview as a redeem screen while it
	 * is set, openMyGroups passes it on and clears it, and openBook clears it.
	 */
	private String pendingGroupId;
	/**
	 * A new builder is made in onResume right before each checkLoginMatch call, which fills and
	 * shows it.
	 */
	AlertDialog.Builder alertDialog;
	
	public BookshelfMediator( Activity activity )
	{
		// Passes the mediator name and the activity to the superclass constructor.
		super( "BookshelfViewMediator", activity );
	}
	
	private void updateOverviewTab(final int fileSize, final int assetDeleted)
	{
	   // Overview tab updates are dropped when no overview screen is attached.
	   if(activityOverview != null)
	      activityOverview.refreshEnrichmentTab(fileSize, assetDeleted);
	}
	
	/**
	 * Initialize Application Mediator
	 * 
	 */
	private void initApplicationMediator()
	{
	    // Reuses a registered ApplicationMediator or creates and registers one; in both cases
	    // initProxies runs after applicationMediator is assigned, because registerForEvents and
	    // refreshApplication inside it call methods on that field.
	    if ( proxyFacade.y3( "ApplicationMediator" ) )
	    {
	        applicationMediator=( ApplicationMediator ) proxyFacade.N3( "ApplicationMediator" );
	        initProxies();
	    }
	    else
	    {
	        applicationMediator= new ApplicationMediator( bookshelfActivity );
	        proxyFacade.H3( applicationMediator );
	        initProxies();
	    }
	}
	
	/**
	 * Update the subject filter menu in book shelf
	 */
   private void updateSubjectFilter() {
		// Sends the two subject-filter flags to the library proxy; it is called again after every
		// change to the subjectFilter preferences so the library works from the current state.
		boolean isElevateGo = bookshelfActivity.getResources().getBoolean(R.bool.sarasSubjectFilter);
		libraryProxy.setSarasSubjectFilter(isElevateGo);
		boolean showSubjectFilter = AppUtils.isSubjectFilterAvailable(bookshelfActivity);
		libraryProxy.setSubjectFilterAvailable(showSubjectFilter);
	}
	
	/**
	 * Add Navigation Item
	 * 
	 * @param key					Navigate key
	 * @param value					Navigate value
	 * @param subValue				Navigation Subvalue
	 */
	private void addNavigationItem( String key, String value, String subValue )
	{
		try
		{
			// Builds one menu entry with key, value and subtitle; with org.json, putting a null
			// value removes the key, so entries made with a null subValue carry no subtitle.
			JSONObject item=new JSONObject();
			item.put( "key", key );
			item.put( "value", value );
			item.put( "subtitle", subValue );
			navigationItems.add( item );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	private void putResumePosition( Bundle bundle )
	{
		// Reads the saved position of the current book; for example, groups
		// {"spineId":"c3","positionPercent":"42"} adds href "#pos_42" and idref "c3", while
		// spineId "0" adds nothing, and invalid JSON leaves the bundle unchanged.
		String groups=libraryProxy.getCurrentBook().getGroups();
		if ( groups!=null && !groups.equals( "" ) )
		{
			JSONObject jsonObject;
			try
			{
				jsonObject=new JSONObject( groups );
				String idref=jsonObject.getString( "spineId" );
				if ( idref.equals( "0" ) == false )
				{
					bundle.putString( "href", "#pos_" + jsonObject.getString( "positionPercent" ) );
					bundle.putString( "idref", idref );
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
		}
	}
	// -------------------------------------------------------------------------------------
	// ----------------------------Notifications--------------------------------------------
	// -------------------------------------------------------------------------------------
	private void registerForEvents()
	{
		// Hands this mediator to the ApplicationMediator; both initProxies and fetchData call it,
		// so a new registration happens on each data fetch.
		applicationMediator.setOverviewMediator( this );
	}

	/**
	 * Open the Reader with PSP
	 */
	private void openReaderWithPsp( String key, String href, String idref )
	{
		// Builds the request that openReader expects, with the PSP shown and launch origin 5.
		JSONObject jsonObject=new JSONObject();
		try
		{
			jsonObject.put( "key", key );
			jsonObject.put( "href", href );
			jsonObject.put( "idref", idref );
			jsonObject.put( "showPsp", true );
			jsonObject.put( "readerLaunchOrigin", 5 );

			openReader( jsonObject );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Open the Reader without PSP
	 * 
	 * @param key
	 * @param href
	 * @param idref
	 */
	private void openReaderWithoutPsp( String key, String href, String idref )
	{
		// Same request as openReaderWithPsp, but with showPsp false.
		JSONObject jsonObject=new JSONObject();
		try
		{
			jsonObject.put( "key", key );
			jsonObject.put( "href", href );
			jsonObject.put( "idref", idref );
			jsonObject.put( "showPsp", false );
			jsonObject.put( "readerLaunchOrigin", 5 );
			openReader( jsonObject );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Refresh Application
	 */
	private void refreshApplication()
	{
		// Points the ApplicationMediator at the current bookshelf activity; onResume does the same
		// on each resume.
		applicationMediator.setActivity( bookshelfActivity );
	}

	private void startDownloadService()
	{
		// Starts the download service only when it is not already running; from Android 8.0 a
		// service started while the app may be in the background must use startForegroundService.
		boolean isDownloadServiceRunning = ServiceManager.isServiceRunning( bookshelfActivity,
				DownloadService.class.getName() );

		if( !isDownloadServiceRunning)
		{
			Log.i( "Download Service", "Service start from bookshelf mediator");
			Intent intent = new Intent( bookshelfActivity, DownloadService.class );
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				bookshelfActivity.startForegroundService(intent);
			} else {
				bookshelfActivity.startService(intent);
			}
		}

	}

	
	private void showCancelDownloadDialog(final String bookId, final Activity activity){
		// The dialog is shown on whichever activity is passed, so confirmCancel can show it over
		// the overview screen.
		String cancelMessage = activity.getResources().getString(R.string.BOOKSHELF_BOOK_DOWNLOADING_CANCEL);
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(cancelMessage)
		.setPositiveButton( R.string.COMMON_BTN_YES, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				// The book is looked up again when the button is pressed; a download status of 1
				// cannot be cancelled here and shows a failure toast.
				Book book=libraryProxy.findBookById( bookId );
				if(book.getDownloadStatus() != 1)
					downloadProxy.cancelDownloadNotification(book);
				else
					showToast(resources.getString(R.string.COMMON_CANCEL_DOWNLOAD_FAILED));
			}
		} )
		.setNegativeButton( R.string.COMMON_BTN_NO, new DialogInterface.OnClickListener()
           {
               @Override
               public void onClick(DialogInterface dialog, int which) {
               	dialog.cancel();
               }
           } )
           .show();
	}
	
	private Boolean isCurrentBook(String json){
	    // Compares the ISBN of the book named by "bookId" in the JSON with the current book's
	    // ISBN; with no current book the answer is false.
	    Book currentBook=libraryProxy.getCurrentBook();
	    if(currentBook ==null)
	        return Boolean.FALSE;
		else
		{
			String userIsbn="";
			try {
				JSONObject dataobj=new JSONObject(json);
				String bookId= dataobj.getString("bookId");
				Book dataObjBook = this.libraryProxy.findBookById(bookId);
				userIsbn = dataObjBook.getIsbn();
			} catch (JSONException e) {
				e.printStackTrace();
			}
				return userIsbn.equals(currentBook.getIsbn());
		}
	}
	
	private void showProviderMessage(){
	    // Shown just before any download is queued or started.
	    String message=bookshelfActivity.getResources().getString(R.string.COMMON_INTERNET_SERVICE_PROVIDER);
	    showToast(message);
	}
	
	private void confirmDeleteBook(final String bookId, final Activity activity){
		String deleteMessage = activity.getResources().getString(R.string.BOOKSHELF_BOOK_DELETE_TITLE_MSG);
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(deleteMessage)
		.setTitle(activity.getResources().getString(R.string.COMMON_DELETE_TITLE))
		.setPositiveButton( R.string.COMMON_BTN_YES, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				// The book is looked up when Yes is pressed, so a book that has left the library
				// in the meantime is skipped.
				Book book=libraryProxy.findBookById( bookId );
				if(book != null){
					downloadProxy.removeDownload( book );
				
				AnalyticsTracker tracker = null;
				tracker.trackEvent( (OpenPageApplication) bookshelfActivity.getApplication() , "Bookshelf", "Book Deleted", book.getBookId() );
				}
			}
		} )
		.setNegativeButton( R.string.COMMON_BTN_NO, new DialogInterface.OnClickListener()
           {
               @Override
               public void onClick(DialogInterface dialog, int which) {
               	dialog.cancel();
               }
           } )
           .show();
	}
	
	private void closeOverview(){
	   // Finishes the overview and forgets it, so openBook, handleRedeem and openFetchedBook are
	   // no longer blocked.
	   if(activityOverview != null){
	      activityOverview.finish();
	      activityOverview = null;
	   }
	}
	
	private void showNoBooksMessage() {
		// Shown by refreshLibraryData when the device is offline.
		int message = R.string.BOOKSHELF_NO_BOOKS_AVAILABLE;
		String msg = bookshelfActivity.getString(message);
		bookshelfActivity.showNoResultMessage(msg,"");
	}
	
	private void notifyAssetProgress(String assetId, int progress, String eventName){
		// Looks up the enrichment on the current book and keeps it in assetModel, which
		// onDownloadStatus then uses for the file size.
		Book currentBook = libraryProxy.getCurrentBook();
		assetModel = null;
		assetModel = currentBook.findEnrichmentItem(assetId);
		assetModel.broadcastUpdate(eventName, progress);
	}
	
	private void setTabText( int index, final String text )
	{
		// index counts the tab widget's children, in the same order as getTabs used by
		// updateTabLabels.
		TabWidget tabWidget = bookshelfActivity.getTabHost().getTabWidget();

		View tab = tabWidget.getChildAt( index );

		final TextView textView = (TextView) tab.findViewById( R.id.tabsText );
		textView.setText( text + "" );
	}
	
	private void handleRedeem( String bookId ) {
	   // A redeem is ignored while an overview is open. Online, the book details are requested and
	   // the answer comes back to s1 as BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION or
	   // BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION; offline, only the redirect overlay is reset.
	   if(activityOverview!=null)
	      return;
	   this.bookId = bookId;
		if( NetworkUtil.isOnline( bookshelfActivity.getApplicationContext() ) )
		   downloadProxy.fetchBookDetailWithoutSubscription(bookId);
		else
			bookshelfActivity.resetRedirect();
	}

	/**
	 * Method Used to fetch Data
	 * 
	 */
	
	private void fetchData() {
	   // Order: load the bookshelf (with cached state first when launched from a deep link),
	   // register with the ApplicationMediator again, then refresh the user's shelf and the
	   // counts.
	   Log.d("Bookshelf", "fetchData");
		refreshBookshelf( bookshelfActivity.isLoadedFromDataScheme() );
		registerForEvents();
		bookshelfActivity.updateUserBookshelf();
		// Update count
		bookshelfActivity.updateCounts();
	}
	
	/**
	 * Returns the reason for unavailability of a book
	 * 
	 */
	
	private String getBookStatus( String bookId ) {
		// Checks in order: revoked (book status 3), an expired subscription whose type equals the
		// selected tab, then update type 1 or 2; for example, an expired "library" subscription
		// gives "expired" only while the "library" tab is selected. An unknown id falls back to
		// the current book, and "" means the book may be read.
		String currentTab = bookshelfActivity.getSelectedTab();
      Book book = libraryProxy.findBookById( bookId );
      if( book==null )
         book = libraryProxy.getCurrentBook();
      if(book.getBookStatus() == 3)
         return "revokedBook";
      
      ArrayList<Subscription> subscriptions = book.getSubscriptions();
      for(int i=0; i < subscriptions.size(); i++){
         Subscription bookSubscription = subscriptions.get( i );
         if( bookSubscription.getType().equals( currentTab ) && bookSubscription.getStatus().equals( "expired" ) )
         {
            return "expired";
         }
      }
      int updateType = book.getUpdateRequiredOnType();
      if(updateType == 1 || updateType == 2)
         return "outdated";
      
		return "";
	}
	
	/**
	 * Returns language label
	 * 
	 */
	
	private String getLanguageLabel() {
		// Maps the stored language code to its label; any code other than "vi", "ja" or "ar" gives
		// the English label.
		String label=bookshelfActivity.getString( R.string.BOOKSHELF_LANGUAGE_ENGLISH );
		String language=appUtils.getLanguageCode( bookshelfActivity );
		if ( language.equals( "vi" ) )
			label=bookshelfActivity.getString( R.string.BOOKSHELF_LANGUAGE_VIETNAMESE );
		else if ( language.equals( "ja" ) )
			label=bookshelfActivity.getString( R.string.JAPANESE );
		else if ( language.equals( "ar" ) )
			label=bookshelfActivity.getString( R.string.BOOKSHELF_LANGUAGE_ARABIC );
		return label;
	}

	/**
	 * Builds the list of overview tabs, leaving out the tabs disabled in the resources
	 */
	private String[] getTabsList()
	{
		// Starts from the fixed order overview, contents, enrichments, quizzes and removes each
		// tab turned off in resources; for example, showQuizTab false alone gives [overview,
		// contents, enrichments].
		List<String> tabsList = new ArrayList<String>();

		tabsList.add( "overview" );
		tabsList.add( "contents" );
		tabsList.add( "enrichments" );
		tabsList.add( "quizzes" );

		boolean showOverviewTab = bookshelfActivity.getResources().getBoolean( R.bool.showOverviewTab );
		
		if ( showOverviewTab == false )
		{
			tabsList.remove("overview");
		}
		
		boolean showQuizSection = bookshelfActivity.getResources().getBoolean( R.bool.showQuizTab );
		if ( showQuizSection == false )
		{
			tabsList.remove("quizzes");
		}
		
		boolean showEnriachmentTab = bookshelfActivity.getResources().getBoolean( R.bool.showEnrichmentInOverview );
		if ( showEnriachmentTab == false )
		{
			tabsList.remove("enrichments");
		}
		
		boolean showContentTab = bookshelfActivity.getResources().getBoolean( R.bool.showContentTab );
		if ( showContentTab == false )
		{
			tabsList.remove("contents");
		}

		String[] toReturn = new String[tabsList.size()];
		tabsList.toArray(toReturn);
		return toReturn;
	}
	
	private String getTabTitle( String subscriptionType )
	{
		// A subscription type not listed below gives an empty title, which leaves that tab without
		// a label.
		String title="";
		if ( subscriptionType.equals( "portal" ) )
			title=bookshelfActivity.getString( R.string.BOOKSHELF_TAB_BOUGHT );
		else if ( subscriptionType.equals( "library" ) )
			title=bookshelfActivity.getString( R.string.BOOKSHELF_TAB_BORROWED );
		else if ( subscriptionType.equals("organization") )
			title=bookshelfActivity.getString( R.string.BOOKSHELF_TAB_ASSIGNED );
		else if ( subscriptionType.equals( "eReader 1.0" ) )
			title=bookshelfActivity.getString( R.string.BOOKSHELF_TAB_OP1 );

		return title;
	}
	
	/**
	 * Returns json object of userModel
	 * 
	 */
	private String buildUserJson() {
	   // Sets the platform, and for isElevateGo builds the localized "you" name, on the profile
	   // the user proxy returns, then serializes that profile.
	   UserProxy userDataProxy = (UserProxy)y3().O3( "USER_PROXY" );
	   UserProfile userModel = userDataProxy.getProfile();
		userModel.setPlatform( "android" );
		if(bookshelfActivity.getResources().getBoolean( R.bool.isElevateGo )){
			userModel.setUserName(bookshelfActivity.getResources().getString(R.string.COMMON_YOU));
		}
		
		return userModel.toJson();
	}
	
	private void sendXapiEvent(int eventType){ 
		
		     // Does nothing unless xAPI data was stored under "xapi_data_id" in the "bookId"
		     // preferences.
		     if(!hasXapiData()) 
		    	 return;
		     String obj = bookshelfActivity.getSharedPreferences("bookId",Context.MODE_PRIVATE).getString("xapi_data_id", null);
			try { 
				JSONObject readerObj = new JSONObject(obj); 
				// Type 3 marks the end of the reading session and type 1 the end of a page; any
				// other type forwards the stored object without an event field being set here.
				switch(eventType){ 
				case 3: 
					readerObj.put("event", "end_reading_session"); 
					break; 
				case 1: 
					readerObj.put("event", "end_read_page"); 
					break; 
				} 
				dispatchEvent("nativeXapiEventReceived", readerObj.toString()); 
			} catch (JSONException e) { 
				e.printStackTrace(); 
			} 
		}
	/**
	 * Calls download service for the asset
	 * 
	 */
	private void downloadAsset(String assetInfo) {
	    // A network type below 1 counts as no connection, and a toast is shown instead of queuing
	    // the download.
	    if ( NetworkUtil.getNetworkType( bookshelfActivity ) < 1 )
        {
	      String connRequiredMsg=bookshelfActivity.getString( R.string.COMMON_INTERNET_NOT_AVAILABLE );
	      showToast( connRequiredMsg );
        }
	    else
        {
           showProviderMessage();
           downloadProxy.queueAssetDownload( assetInfo );
        }
	}
	
	/**
	 * Calls download service for the asset
	 * 
	 */
	private void retryDownload(String assetInfo) {
	    // Same connection check as downloadAsset; the argument is the book id passed in by
	    // handleBookDownloadAction, and every asset download for that book is queued.
	    if ( NetworkUtil.getNetworkType( bookshelfActivity ) < 1 )
        {
	      String connRequiredMsg=bookshelfActivity.getString( R.string.COMMON_INTERNET_NOT_AVAILABLE );
	      showToast( connRequiredMsg );
        }
	    else
        {
           showProviderMessage();
           downloadProxy.queueBookAssetDownloads( assetInfo );
        }
	}
	
	/**
	 * Handle the error codes and display error messages
	 * 
	 */
	private void handleErrorCode(String errorCode) {
	    // Maps server error codes, given as strings, to toasts; "32" and "002" share one message,
	    // and any code not listed shows nothing.
	    switch(errorCode)
        {
        case "33":
            showToast( bookshelfActivity.getString( R.string.SERVICE_ERROR_INAVLID_ACCESS_CODE ) );
            break;
        case "19":
            showToast( bookshelfActivity.getString( R.string.SERVICE_ERROR_ACCESSCODE_EXPIRED ) );
            break;
        case "21":
            showToast( bookshelfActivity.getString( R.string.SERVICE_ERROR_SUBSCRIPTION_TYPE_ALREADY_EXISTS ) );
            break;
        case "40":
            showToast( bookshelfActivity.getString( R.string.SERVICE_ERROR_ACTIVATION_START_DATE_NOT_REACHED ));
            break; 
        case "39":
            showToast( bookshelfActivity.getString( R.string.SERVICE_ERROR_ACTIVATION_DEADLINE_DATE_PASSED ));
            break; 
        case "32":
        case "002":
            showToast( bookshelfActivity.getString( R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION_TRY_AGAIN ));
            break;
        case "1002":
            showToast( bookshelfActivity.getString( R.string.SERVICE_ERROR_UNKNOWN_EXCEPTION ));
            break;
        case "34":
            showToast( bookshelfActivity.getString( R.string.SERVICE_ERROR_INAVLID_BOOK ));
            break;
        case "29":
            showToast( bookshelfActivity.getString( R.string.SERVICE_ERROR ));
            break;
        case "20":
            showToast( bookshelfActivity.getString( R.string.SERVICE_ERROR_SUBSCRIPTION_FAILED ));
            break;
        }
	}
	
	private void openPendingReader() {
		// Called when the reader reports it was destroyed; the stored request is cleared after
		// opening so it is not opened a second time.
		JSONObject jsonObject=libraryProxy.getPendingObject();
		if( jsonObject!=null )
		{
			openReader( jsonObject );
			libraryProxy.setPendingObject( null );
		}
	}
	
	/**
	 * Set the subject filter value from dataSchemeModel
	 * 
	 */
	private void applyDataSchemeSubject() {
	   // Acts only on a non-empty plan id: it saves the plan and subject, then asks the library
	   // proxy for the plan's books if the proxy exists.
	   String planId = dataSchemeModel.getPlanId();
		if(planId != null && !planId.equals( "" )){
			saveSubjectFilterPlan(planId, dataSchemeModel.getSubjectName());
			if ( libraryProxy != null )
				libraryProxy.fetchPlanBooks( dataSchemeModel.getJson() );
		}
	}
	
	/**
	 * Call intent to open the web browser
	 * 
	 */
	private void openUrl( String param ) {
		if(!param.equals("") && param.indexOf("http://") < 0 && param.indexOf("https://") < 0){
			param = "http://"+param;
		}
		
		if(!param.equals("")){
			try{
				startBrowserIntent(param, false, false);
			}catch(Exception e){
				startBrowserIntent(param, true, true);
			}
		}
	}
	
	/**
	 * Create and start the activity for the browser
	 * 
	 */
	private void startBrowserIntent(String param, boolean isSetData, boolean isSetClassName ) {
		Uri uri=Uri.parse( param );
		final Intent browserIntent=new Intent( Intent.ACTION_VIEW, uri );
		// The URI is already given to the constructor; this branch only sets it again when
		// isSetData is false.
		if(isSetData == false){
			browserIntent.setData( uri );
		}
		if(isSetClassName){
			// Names the stock browser activity directly; openUrl uses this only for the retry
			// after the first start fails.
			browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		}
		bookshelfActivity.startActivity( browserIntent );
	}
	
	/**
	 * Launch the reader with data scheme
	 * 
	 */
	private void launchReaderWithDataScheme( String bookId ) {
	   Log.d("Deep", "launchReaderWithDataScheme");

		// Clears the search text before leaving the bookshelf.
		bookshelfActivity.setSearchQuery("");
		Intent openReader = new Intent(bookshelfActivity, ReaderActivity.class);
      openReader.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
	   Bundle bookBundle = new Bundle();
		// The book must be selected first, because putResumePosition reads the current book.
		libraryProxy.selectBook(bookId);
		putResumePosition( bookBundle );
		String idref = dataSchemeModel.getSpine();
		String href = dataSchemeModel.getPosition();
		
		// A non-empty spine or position from the deep link replaces the saved resume position put
		// into the bundle just above.
		if(idref.length()>0){
         bookBundle.putString( "idref", idref );
      }
      if(href.length()>0){
         bookBundle.putString( "href", href );
      }
		bookBundle.putString( "key", bookId );
		// Launch origin 6 marks a deep-link start; openReaderWithPsp and openReaderWithoutPsp use
		// 5.
		bookBundle.putInt( "readerLaunchOrigin", 6 );
		openReader.putExtras( bookBundle );
		libraryProxy.updateUserRole( bookshelfActivity.getSelectedTab() );
		String openType = libraryProxy.getBookmarkUrl(bookId);
      // An "OP_PAL" bookmark mode marks the current book offline before the reader starts, as
      // openBookFromState does.
      if(openType != null && openType.equalsIgnoreCase("OP_PAL"))
         libraryProxy.getCurrentBook().setOffline(true);
      bookshelfActivity.startActivityForResult( openReader, 2 );
	}
	
	/**
	 * Based on deep linking screen name open the respective screen
	 * 
	 */
	private void routeDataScheme( String screenName, final String bookId, int downloadStatus ) {
      // "overview" opens the book overview. "book" opens the reader only when getDownloadMessage
      // returns no message and the download status is neither 2 nor 3; otherwise the overview is
      // shown, with a toast when there is a message. The group and redeem screens store the link's
      // group id before routing on.
      if( screenName.equals( "overview" ) )
      {
         openBook( bookId );
      }
      else if( screenName.equals( "book" ) )
      {
         Log.d("Deep", "launchReader--");
         String message = getDownloadMessage(bookId, downloadStatus);
         if(!message.equals( "" )){
            showToast(message);  
            openBook(bookId);
            Log.d("Invisible3", "Invisible screen should launch");
            bookshelfActivity.resetRedirect();
         }else if(downloadStatus == 2 || downloadStatus == 3){
            bookshelfActivity.resetRedirect();
            openBook(bookId);
         }
         else
         {
            launchReaderWithDataScheme(bookId);
         }
      }
      else if( screenName.equals( "myGroupsActivity" ) )
      {
         pendingGroupId=dataSchemeModel.getGroupId();
         openMyGroups(bookId, true);
      }
      else if( screenName.equals( "redeemScreen" ) )
      {
         pendingGroupId=dataSchemeModel.getGroupId();
         handleRedeem(bookId);
      }
	}
	
	private void applyBookshelfData(JSONObject response) {
	   // A null response is ignored. Otherwise the activity gets the membership data, the download
	   // proxy loads its lists and registers the library books, and then the download service is
	   // started if it is not running.
	   if( response != null ){
	      bookshelfActivity.onMembershipLoaded(response);
		   downloadProxy.loadDownloads();
		   downloadProxy.loadDownloadableAssets();
		   downloadProxy.loadDownloadableAnnotations();
		   downloadProxy.registerLibraryBooks();
		   startDownloadService();
		}
	}
	
	private void saveSubjectFilter(JSONObject sharedPlan) {
		SharedPreferences subjectFilterPref = bookshelfActivity.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = subjectFilterPref.edit();
		try {
			// A missing "listOfBooks" array makes toString throw; the catch leaves the key
			// unchanged, and the commit and fetchData still run.
			JSONArray list = sharedPlan.optJSONArray("listOfBooks");
			editor.putString("listOfBooks", list.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		editor.commit();
		fetchData();
	}
	
	/**
	 * Save Planid and subjectName in shared preference
	 * 
	 * @param planId
	 * @param subjectName
	 */
	private void saveSubjectFilterPlan(String planId, String subjectName) {
		// commit writes synchronously, so the plan and subject are stored before
		// updateSubjectFilter runs.
		SharedPreferences subjectFilterPref = bookshelfActivity.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = subjectFilterPref.edit();
		editor.putString( "planId", planId );
		editor.putString( "subjectName", subjectName );
		editor.commit();
		updateSubjectFilter();
	}
	
	/**
	 * Open Overview Activity
	 * 
	 */
	private void openOverview() {
	   // Uses this.bookId, set earlier by openBook, handleRedeem or openFetchedBook; the
	   // TOC_DATA_FETCHED branch of s1 also calls it. Request code 1 identifies the overview
	   // result.
	   clearSearch();
	   bookshelfActivity.dismissOverlay();
	   String bookId = this.bookId;
		Intent overviewIntent = new Intent( bookshelfActivity, ActivityOverview.class );
		overviewIntent.putExtra( "key", bookId );
		overviewIntent.putExtra( "bookStatus", getBookStatus( bookId ) );
		String[] tabsList = getTabsList();
		// A pending group id means the overview was reached through a redeem deep link.
		if(pendingGroupId != null){
		   overviewIntent.putExtra("isRedeemScreen", true);
		}
		overviewIntent.putExtra("tabsList",tabsList);
      overviewIntent.putExtra("isLaunchedFromBookshelf", true);
		bookshelfActivity.startActivityForResult( overviewIntent, 1 );
		bookshelfActivity.resetRedirect();
	}
	
	private void initProxies() {
	   // Each of the library, download, upload and analytics proxies is reused when already
	   // registered and otherwise created and registered, so every mediator instance works on the
	   // same proxy objects.
	   AppGlobals.isFirstLaunch = bookshelfActivity.getResources().getBoolean(R.bool.sendAllBookmarksInSync);
		registerForEvents();
		refreshApplication();

		
		boolean isLibraryProxy=proxyFacade.z3( "LIBRARY_PROXY" );
		if (!isLibraryProxy) {
			libraryProxy=new BookshelfController( "LIBRARY_PROXY" );
			// The secured-enrichment flag is set only on a newly created library proxy.
			libraryProxy.setShowSecuredEnrichment(bookshelfActivity.getResources().getBoolean(R.bool.showSecuredEnrichment));
			proxyFacade.I3( libraryProxy );
		} else
			libraryProxy=(BookshelfController) proxyFacade.O3( "LIBRARY_PROXY" );

		if (!proxyFacade.z3( "DOWNLOAD_PROXY" )) {
			downloadProxy=new DownloadManagerProxy( "DOWNLOAD_PROXY" );
			proxyFacade.I3( downloadProxy );
		} else
			downloadProxy=(DownloadManagerProxy) proxyFacade.O3( "DOWNLOAD_PROXY" );

		if (!proxyFacade.z3( "UPLOAD_PROXY" )) {
			uploadProxy=new AnnotationUploader( "UPLOAD_PROXY" );
			proxyFacade.I3( uploadProxy );
		} else
			uploadProxy=(AnnotationUploader) proxyFacade.O3( "UPLOAD_PROXY" );

		StatementSender analytics;
		if (!proxyFacade.z3( "ANALYTICS_PROXY" )) {
			analytics=new StatementSender( "ANALYTICS_PROXY" );
			proxyFacade.I3( analytics );
		} else
			analytics=(StatementSender) proxyFacade.O3( "ANALYTICS_PROXY" );

		// The user proxy has no create branch here, so it has to be registered before the
		// bookshelf is initialised.
		userProxy= (UserProxy) proxyFacade.O3( "USER_PROXY" );
		userModel=userProxy.getProfile();

		downloadProxy.initialize( bookshelfActivity );
		uploadProxy.setContext( bookshelfActivity );
		analytics.attach( bookshelfActivity );
		// getXapiEndpoint reads userModel, so it has to run after userModel is assigned above.
		String xapiEndpoint = getXapiEndpoint();
		analytics.setLrsUrl( xapiEndpoint );

		if( proxyFacade.y3( "LoginViewMediator" ) )
			proxyFacade.L3( "LoginViewMediator" );
		if( proxyFacade.v3( "INITIALIZE_LOGIN" ) )
			proxyFacade.J3( "INITIALIZE_LOGIN" );

		// Tabs show only when the resource allows them and showTabsEnabled agrees; for example,
		// the resource set to true with a model type of 2 gives false.
		Boolean showTabs = bookshelfActivity.getResources().getBoolean( R.bool.showBookshelfTabs );
		if(showTabs){
			Boolean showTabsAvailability= showTabsEnabled();
			showTabs=Boolean.valueOf( showTabsAvailability );
		}
		
		// feature flags of the library proxy
		libraryProxy.setOrphanAnnotationSupport(bookshelfActivity.getResources().getBoolean(R.bool.hasOrphanAnnotationSupport));
		libraryProxy.setOp1Support(bookshelfActivity.getResources().getBoolean(R.bool.op1Support));
		libraryProxy.setFilters(showTabs, bookshelfActivity.getResources().getStringArray(R.array.tabs));
	}
	
	/**
	 * Updates the tab titles for the current language
	 * 
	 */
	private void updateTabLabels() {
		List<String> tabs=bookshelfActivity.getTabs();
		if( tabs==null )
			return;
		// Re-labels each tab by position after a language change.
		for ( int i=0; i<tabs.size(); i++ )
		{
			setTabText( i, getTabTitle( tabs.get( i ) ) );
		}
	}
	
	/**
	 * Clear the Xapi Data Id
	 */
	private void clearXapiDataId() {
		// Writing null with putString removes the key, so hasXapiData returns false afterwards.
		SharedPreferences prefs =  bookshelfActivity.getSharedPreferences("bookId",Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("xapi_data_id",null);
		ed.commit();
	}
	
	private void dispatchEvent(String key, String value){
		// Passes the event to the bridge set by setJavascriptBridge.
		javascriptBridge.notifyObservers(key, value);
	}
	
	// -----------------------------------------------------------------------------------------
	// ----------------------------------Overriden methods--------------------------------------
	// -----------------------------------------------------------------------------------------
	@Override
	public void showLanguageSetting()
	{
		// Uses the same code-to-label mapping as getLanguageLabel; request code 5 identifies the
		// language result.
		String language=appUtils.getLanguageCode( bookshelfActivity );
		String languageLabel=bookshelfActivity.getString( R.string.BOOKSHELF_LANGUAGE_ENGLISH );
		if ( language.equals( "vi" ) )
			languageLabel=bookshelfActivity.getString( R.string.BOOKSHELF_LANGUAGE_VIETNAMESE );
		else if ( language.equals( "ja" ) )
			languageLabel=bookshelfActivity.getString( R.string.JAPANESE );
		else if ( language.equals( "ar" ) )
			languageLabel=bookshelfActivity.getString( R.string.BOOKSHELF_LANGUAGE_ARABIC );

		Intent languageIntent=new Intent( bookshelfActivity, LanguageSetting.class );
		languageIntent.putExtra( "language", languageLabel );
		bookshelfActivity.startActivityForResult( languageIntent, 5 );
	}
	
	/**
	 * 
	 * initialize
	 * 
	 */
	@Override
	public void C3( String mediatorName, Object viewComponent )
	{
		// The superclass is set up first; the view component has to be a BookshelfActivity, and
		// the database helper is created before its instance is fetched.
		super.C3( mediatorName, viewComponent );
		bookshelfActivity=(BookshelfActivity) viewComponent;
		OpenPageDatabaseHelper.createInstance2( bookshelfActivity );
		applicationHelper=OpenPageDatabaseHelper.getInstance();
		appUtils = AppUtils.getInstance();
		resources = bookshelfActivity.getResources();
		pickEnvironment = resources.getBoolean(R.bool.pickEnvironmentPropFromGradle);
	}
	
	@Override
	public void deleteBook(String bookId)
	{
		// Does nothing before C3 has set the activity.
		if(bookshelfActivity != null)
			confirmDeleteBook(bookId, bookshelfActivity);
	}

	@Override
	public void clearSubjectFilter()
	{
		// Removes every key in "subjectFilter", including listOfBooks, planId and subjectName,
		// then sends the new flags and reloads the shelf.
		SharedPreferences subjectFilterPref = bookshelfActivity.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
		subjectFilterPref.edit().clear().commit();
		updateSubjectFilter();
		libraryProxy.refreshBookshelf( );
	}

	@Override
	public void loadRedeemCover(String bookId, String url){
	   libraryProxy.loadRedeemCover(bookId, url);
	}
	
	/**
	 * Removes the book or hands it to the download proxy
	 * @param bookId				Book Identifier
	 * @param removeFiles			true : deletes the book with its enrichments, false : calls startDownload()
	 * 
	 */
	@Override
	public void redownloadBook( String bookId, Boolean removeFiles )
	{
	   // true resets the books matching this id; false starts a normal download without that
	   // reset.
	   if(removeFiles)
	      libraryProxy.resetBooksWithIsbn( bookId );
	   else
		  downloadProxy.startDownload(bookId, false);
	}
	
	/**
	 * Sort books based on sort option
	 */
	@Override
	public int applySortOrder( String sortingValue )
	{
		// "startTime" returns the count from the progress sort, "lastRead" sorts by date and
		// returns 0, and any other value, such as "ascending" or "descending", is passed to the
		// title sort.
		int count=0;
		if ( sortingValue.equals( "startTime" ) )
			count=libraryProxy.sortBooksByProgress();
		else if ( sortingValue.equals( "lastRead" ) )
			libraryProxy.sortBooksByDate();
		else
			count=libraryProxy.sortBooksByTitle(sortingValue);
		bookshelfActivity.refreshCurrentTab();
		return count;
	}
	
	@Override
	public void showPopupMenu( final int xOffset )
	{
      // The parameter is used as a view id for the popup anchor. The popup's offset is action bar
      // plus status bar minus 10, for example 168 + 72 - 10 = 230.
      int actionBarHeight = bookshelfActivity.getActionBar().getHeight();
      int statusHeight = AppUtils.getInstance().getStatusBarHeight(bookshelfActivity);
	   View view = bookshelfActivity.findViewById( xOffset );
		bookshelfPopup=new BookshelfPopup( bookshelfActivity, view );
		bookshelfPopup.setListener( this );
		JSONObject userObject = null;
		try
		{
			userObject=new JSONObject(userModel.toJson());
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		bookshelfPopup.show( userObject, (actionBarHeight + statusHeight - 10));
	}
	
	@Override
	public void handleBookDownloadAction(int eventId, String bookId)
	{
		// 8 removes the book from the download queue, 9 cancels its asset downloads, and 7 retries
		// them; any other id is ignored.
		switch(eventId) {
			case 8:
				downloadProxy.removeAssetFromQueue(bookId);
			break;
			case 9:
				downloadProxy.cancelBookAssetDownloads(bookId);
			break;
				case 7:
				retryDownload(bookId);
			break;
		}
	}

	@Override
	public void openWebLink(String url, String params)
	{
		// The two store keys build an address only when pickEnvironment is true; "url" uses params
		// as the address, and any other key leaves it empty. openUrl runs whenever params is not
		// null and ignores an empty address.
		String eventName="";
		if(url.equals("extendMembership")){
		      if(pickEnvironment) {
                  String opsUrl = "http://store.example/prod/store/";
                  opsUrl = opsUrl + resources.getString(R.string.extendMembershipUrl);
                  eventName = opsUrl;
              }
		} else if(url.equals("borrowLibraryBook")){
			  if(pickEnvironment) {
                  String opsUrl = "http://store.example/prod/store/";
                  opsUrl = opsUrl + resources.getString(R.string.borrowBooksUrl);
                  eventName = opsUrl;
              }
		} else if(url.equals("url")){
			eventName= params;
		}
		
		if(params!=null)
			openUrl(eventName);
	}
	
	/**
	 * Returns true if xApi data is present
	 * 
	 */
	@Override
	public boolean hasXapiData() {
		// True while a stored xAPI record exists; clearXapiDataId removes it.
		String obj=bookshelfActivity.getSharedPreferences( "bookId", Context.MODE_PRIVATE ).getString( "xapi_data_id", null );
		return obj!=null;
	}
	
	/**
	 * Display the Sort dialog with the available sort options
	 */
	@Override
	public void showSortOptions()
	{
		// The stored sort key is turned into a display label by getSortLabel; request code 6
		// identifies the sort result.
		final String sortOrder=AppUtils.getInstance().getSortOrder( bookshelfActivity );
		Intent sort=new Intent( bookshelfActivity, SortByView.class );
		String label=getSortLabel( sortOrder );
		sort.putExtra( "sortData", label );
		sort.putExtra( "selectedTab", bookshelfActivity.getSelectedTab() );
		bookshelfActivity.startActivityForResult( sort, 6 );
	}
	
	/**
	 * Returns message to be displayed for downloading book
	 * 
	 */
	protected String getDownloadMessage( String bookId, int downloadStatus ) {
		// A download status below 1 gives the download message first; otherwise revoked, expired
		// and outdated are checked in that order. For example, status 0 on a revoked book shows
		// the download message.
		String msg="";
		String status = getBookStatus(bookId);
		if(downloadStatus < 1){
			Log.d("downloadStatus", "downloadstatus:"+downloadStatus);
			msg = bookshelfActivity.getString(R.string.BOOKSHELF_DOWNLOAD_MSG);
		}else if (status.equals("revokedBook")) {
			msg=bookshelfActivity.getString( R.string.COMMON_REVOKED_MSG );
		}
		else if (status.equals("expired")) {
			msg=bookshelfActivity.getString( R.string.COMMON_EXPIRED_MSG );
		}
		else if (status.equals("outdated")) {
			msg=bookshelfActivity.getString( R.string.COMMON_OUTDATED_VERSION_MSG );
		}
		return msg;
	}
	
	/**
	 * Handle Redirection in case of Data Scheme
	 * 
	 */
	@Override
	public void handleDataSchemeLaunch() {
	   Log.d("Deep", "handleDataSchemeLaunch--Mediator");
	   
	   // Removing the saved "id" keeps resumeLastBook from reopening the last book over the deep
	   // link.
	   bookshelfActivity.getSharedPreferences("bookId", Context.MODE_PRIVATE).edit().remove( "id" ).commit();
	   if(proxyFacade.z3( "DEEPLINKING_PROXY" )){
	      dataSchemeProxy = (DeeplinkingProxy) proxyFacade.O3( "DEEPLINKING_PROXY");
	      Log.d("Deep", "handleDataSchemeLaunch,,proxy exist--Mediator");
	      dataSchemeModel = dataSchemeProxy.getDataScheme();
	      if(dataSchemeModel != null){
	         Log.d("Deep", "DataSchemeModel, bookId--"+dataSchemeModel.getBookId());
	         // Invites return early without the delayed reset below; the result comes back to s1
	         // as successfullyValidateInvite or validate_invite_unsuccessfull.
	         if( dataSchemeModel.getScreenName().equals( "invite" ) )
	         {
	            dataSchemeProxy.validateInvite( dataSchemeModel.getJson().optString( "invite" ) );
	            return;
	         }
	         Log.d( "launchScreen", "launchScreen--"+dataSchemeModel.getScreenName() );
	         openDeepLinkScreen(dataSchemeModel.getBookId(), dataSchemeModel.getScreenName(), dataSchemeModel.getIsbn());
	         destroyDataSchemeInstance();
	      }	      
	   }
	   Log.d("Invisible2", "-----called-----");
	   new Handler();
	   // Hides the redirect overlay on the UI thread after 3000 ms, giving the deep-link screen
	   // time to open first.
	   new Handler().postDelayed(new Runnable() {              
          @Override
          public void run() {
             Log.d("RedirectingScreen", "-----setBookshelfOverlayGone----");
             bookshelfActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   bookshelfActivity.resetRedirect();
                }
             });
          }
             
       }, 3000);
	}

	@Override
	public void trackAnalyticsEvent(String category, String action){
		StatementSender analytics;
		// Reuses or registers the analytics proxy the same way initProxies does.
		if( proxyFacade.z3( "ANALYTICS_PROXY" ) ){
			analytics = (StatementSender) proxyFacade.O3( "ANALYTICS_PROXY" );
		}else{
			analytics = new StatementSender( "ANALYTICS_PROXY" );
			proxyFacade.I3( analytics );
		}
		analytics.saveProgress(category, action);
	}

	public void refreshLibraryData(boolean isFromBecomeOnline) {
      // Online, the shared plan is fetched with the flag passed on; offline, the empty-library
      // message is shown.
      if ( Boolean.valueOf( NetworkUtil.isOnline( bookshelfActivity.getApplicationContext() ) ) ) {
         libraryProxy.fetchSharedPlan( isFromBecomeOnline );
      } else
         showNoBooksMessage();
	}
	
	@Override
	public void deleteBookAndRefresh( String bookId ) {
	   libraryProxy.deleteBookAndRefresh( bookId );
	}

	@Override
	public void returnBook(String bookId)
	{		String returnSubscriptionId = libraryProxy.findBookById( bookId ).findSubscription( "library" ).getId();
		new AsyncTask<Void, Void, Void>() {
			JSONObject responseJson=null;
			@Override
			protected Void doInBackground(Void... params) {
				HttpClient2 httpClient=new HttpClient2();
				JSONObject postDataJson = null;
				try
				{
					postDataJson=new JSONObject();
					postDataJson.put( "subscriptionId", returnSubscriptionId );
				}
				catch ( JSONException e )
				{
					e.printStackTrace();
				}
				try
				{
					String response=httpClient.post( ApiUrls.getReturnToLibraryUrl(), postDataJson.toString(), null );
					// Keeps only the text from the first "{" to the last "}"; for example,
					// "x{\"a\":1}y" becomes {"a":1}. Any failure, including a missing brace, sets
					// the response to null.
					responseJson=new JSONObject( response.substring( response.indexOf( "{" ), response.lastIndexOf( "}" ) + 1 ) );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					responseJson=null;
				}
				return null;
			}

			@Override
			protected void onPostExecute( Void result )
			{
				try
				{
					if (responseJson != null) {
						// An error field is forwarded with its number and message through R3 under
						// "INITIALIZE_EXCEPTION_HANLDER" before the success check.
						if (responseJson.has("error")) {
							String errorNumber = responseJson.optString("error");
							String message = responseJson.optString("message");
							proxyFacade.R3("INITIALIZE_EXCEPTION_HANLDER", errorNumber, message );
						}
						if ( responseJson!=null && responseJson.has( ((AppConstants) null).successValue ) && responseJson.getString( ((AppConstants) null).successValue ).equals( "true" ) )
						{
							// On success the book is removed from the library and the current tab
							// is redrawn; every other path shows the failure toast.
							libraryProxy.removeBook(bookId);
							bookshelfActivity.refreshCurrentTab();
							return;
						}
						else
							showToast(bookshelfActivity.getResources().getString(R.string.BOOKSHELF_BOOK_RETURNED_FAILED));
					}
					else
						showToast(bookshelfActivity.getResources().getString(R.string.BOOKSHELF_BOOK_RETURNED_FAILED));
				}
				catch (Exception e )
				{
					e.printStackTrace();
					showToast(bookshelfActivity.getResources().getString(R.string.BOOKSHELF_BOOK_RETURNED_FAILED));
				}
				super.onPostExecute( result );
			}

		}.execute();
	}
	
	/**
	 * Returns false when a deep link to the overview or a book is pending,
	 * otherwise true
	 * 
	 */
	@Override
	public boolean hasNoDeeplink() {
	   // Also refreshes dataSchemeProxy and dataSchemeModel as a side effect; only the "overview"
	   // and "book" screens count as a pending deep link.
	   boolean hasNoDeeplink = true;
	   if(proxyFacade.z3( "DEEPLINKING_PROXY" )){
         dataSchemeProxy = (DeeplinkingProxy) proxyFacade.O3( "DEEPLINKING_PROXY");
         Log.d("Deep", "handleDataSchemeLaunch,,proxy exist--Mediator");
         dataSchemeModel = dataSchemeProxy.getDataScheme();
         if(dataSchemeModel != null){
            String screenName = dataSchemeModel.getScreenName();
            if( screenName.equals( "overview" ) || screenName.equals("book") ){
               return false;
            }
         }
	   }
	   return hasNoDeeplink;
	}
	
	/**
	 * Destroy Data Scheme Instance
	 * 
	 */
	public void destroyDataSchemeInstance(){
      // Removes the deep-link proxy registration and clears both fields and the activity flag, so
      // later fetches no longer treat the launch as a deep link.
      if(proxyFacade.z3( "DEEPLINKING_PROXY" )){
         Log.d("Deep", "destroyDataSchemeInstance--Mediator");
         proxyFacade.M3( "DEEPLINKING_PROXY");
      }
      dataSchemeProxy = null;
      dataSchemeModel = null;
      bookshelfActivity.setLoadedFromDataScheme( false );
	}
	
	/**
	 * Open the Reader
	 * 
	 */
	public void openReader( JSONObject jsonObject ) {
	   String key = "", href="", idref = "";
		boolean showPsp = false;
		// Origin defaults to 5, but optInt below gives 0 when the request carries no origin.
		int readerLaunchOrigin = 5;	
		clearSearch();
		if (activityOverview != null)
		   activityOverview.finish();
		bookshelfActivity.dismissOverlay();
		Intent openReader = new Intent(bookshelfActivity, ReaderActivity.class);
		Bundle bookBundle = new Bundle();
		try {
			key = jsonObject.getString( "key" );
			// A revoked, expired or outdated book goes to the overview instead of the reader.
			String status=getBookStatus( key );
			if ( status.equals( "" ) == false )
			{
				openBook( key );
				return;
			}
         // The book is selected before the reader starts so the library's current book matches the
         // key.
         libraryProxy.selectBook(key);
			href=( jsonObject.has( "href" ) ) ? jsonObject.getString( "href" ) : "";
			idref=( jsonObject.has( "idref" )) ? jsonObject.getString( "idref" ) : "";
			showPsp=( jsonObject.has( "showPsp" ) ) ? jsonObject.getBoolean( "showPsp" ) : false;
			readerLaunchOrigin=jsonObject.optInt( "readerLaunchOrigin" );
			bookBundle.putString( "key", key );
			bookBundle.putString( "href", href );
			bookBundle.putString( "idref", idref );
			bookBundle.putInt( "readerLaunchOrigin", readerLaunchOrigin );
			bookBundle.putBoolean( "showPsp", showPsp );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		openReader.putExtras( bookBundle );
		libraryProxy.updateUserRole( bookshelfActivity.getSelectedTab() );
		// Request code 2 is also used by launchReaderWithDataScheme.
		bookshelfActivity.startActivityForResult( openReader, 2 );		
	}
	
	/**
	 * purchase book link
	 * 
	 */
	@Override
	public void buyBook(String bookId)
	{
		Book book=libraryProxy.findBookById( bookId );
		String isbn=book.getIsbn();
		String eventName="";
		// With pickEnvironment the address is the store base, the buyBook resource and the ISBN
		// joined together; otherwise it stays empty and nothing opens.
		if(pickEnvironment)
		{
                   String opsUrl = "http://store.example/prod/store/";
                   opsUrl = opsUrl + resources.getString(R.string.buyBook);
                   eventName = opsUrl;
			eventName += isbn;
		}
		openWebLink("url", eventName);
	}
	
	/**
	 * Save Active Javascript Bridge
	 * 
	 */
	@Override
	public void setJavascriptBridge( BookshelfWebBridge bridge )
	{
		// Needed before any xAPI event is dispatched.
		javascriptBridge=bridge;
	}
	
	/**
	 * Returns true if the logged in user match with the user for whom notification received
	 * otherwise displays dialog
	 * 
	 */
	protected boolean checkLoginMatch(final String userId, final String email) {
		
	   // Needs alertDialog to be built first, as onResume does. In op1 mode the e-mails are
	   // compared ignoring case; otherwise the user ids are. On a mismatch a dialog that cannot be
	   // cancelled is shown, with the "userName" placeholder filled in, and false is returned.
	   if( userModel==null ){
	      userModel=userProxy.getProfile();
	    }
	    String userIdModel = userModel.getUserId();
	    String modelEmail = userModel.getEmail();
		
	    if(op1Mode = bookshelfActivity.getResources().getBoolean(R.bool.op1Support)){
            if(!modelEmail.equalsIgnoreCase(email)){
                alertDialog.setCancelable(false);
                String loginMessage = bookshelfActivity.getResources().getString(R.string.login_from_op1);
                if(loginMessage != null && loginMessage.contains("userName")){
                loginMessage = loginMessage.replaceAll("userName", dataSchemeModel.getUserEmail());
                 }
               alertDialog.setMessage(loginMessage);
               alertDialog.setPositiveButton(R.string.CONTINUE, continueListener);
               alertDialog.setNegativeButton(R.string.SIGN_IN, signInListener);
               alertDialog
               .create();
               alertDialog.show();
               return false;
         }        
	    }
      else{
      
		if( !userIdModel.equalsIgnoreCase( userId ) ){
		   alertDialog.setCancelable(false);
         String loginMessage = bookshelfActivity.getResources().getString(R.string.login_differnt_user);
         if(loginMessage != null && loginMessage.contains("userName")){
            loginMessage = loginMessage.replaceAll("userName", userModel.getUserName());
         }
         alertDialog.setMessage(loginMessage);
         alertDialog.setPositiveButton(R.string.CONTINUE, continueListener);
         alertDialog.setNegativeButton(R.string.SIGN_IN, signInListener);
         alertDialog
         .create();
         alertDialog.show();
         return false;   
		   }
      }  
		return true;
	}
	
	/*
	 * On click of continue Listener
	 */
	DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	  	 dialog.dismiss();
	  	 
	    }
	};
	
	/*
	 * On click of SignIn Listener
	 */
	
	DialogInterface.OnClickListener signInListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	  	   logout();
	    	dialog.dismiss();
	    	bookshelfActivity.finish();
	    }
	};
	
	@Override
	public void attachActivity(Activity activity){
	   // The activity passed in has to be an ActivityOverview.
	   activityOverview = (ActivityOverview) activity;
	}

	/**
	 * Call the Service for initial membership
	 * @param isRefresh			flag to check whether to fetch the data
	 * 
	 * 
	 */
	public void refreshBookshelf( boolean isRefresh ) {
      // With isRefresh, the cached bookshelf state is applied before loadBookshelf runs.
      if( isRefresh ){
         JSONObject membershipState = libraryProxy.getBookshelfState();
         applyBookshelfData(membershipState);
      }
	   libraryProxy.loadBookshelf();
	}

	/**
	 * Opens the screen named by the data scheme model
	 * @param DataSchemeBookId			Book identifier
	 * @param screenName			Overview, invite, book, redeemScreen etc
	 * @param isbn			Book isbn, used when no book identifier is given
	 * 
	 */
   protected void openDeepLinkScreen(String DataSchemeBookId, String screenName, String isbn) {
      // Closes any open overview first, because openBook and handleRedeem return while one is
      // attached. The book is found by id, or by ISBN when no id is given. Only redeemScreen with
      // a non-empty id continues without a matching book, using download status 0; for example,
      // ("B1", "redeemScreen") for an unknown B1 leads to handleRedeem("B1").
      closeOverview();     
      if(screenName != null && !screenName.equals( "" )){
         if(screenName.equals( "bookshelf" )){
            applyDataSchemeSubject();
         }
         else{ 
            Book deepLinkingBook = null;
            Log.d("Deep", "DataSchemeBookId--"+DataSchemeBookId);
            if(DataSchemeBookId != null) 
               deepLinkingBook = libraryProxy.findBookById( DataSchemeBookId );
            else if(isbn != null)
               deepLinkingBook = libraryProxy.findBookByIsbn(isbn);
            // Any other screen with no matching book shows the invalid-book toast and drops the
            // deep link.
            if(deepLinkingBook == null && !screenName.equals( "redeemScreen" )){ 
               showToast(bookshelfActivity.getResources().getString(R.string.SERVICE_ERROR_INAVLID_BOOK));
               destroyDataSchemeInstance();
               return;
            }
            else if(deepLinkingBook == null && (DataSchemeBookId == null || DataSchemeBookId.length() <= 0)){
               showToast(bookshelfActivity.getResources().getString(R.string.SERVICE_ERROR_INAVLID_BOOK));
               destroyDataSchemeInstance();
               return;
            }
            else{
               int downloadStatus = 0;
               String bookId = DataSchemeBookId;
               if(deepLinkingBook == null && DataSchemeBookId != null && DataSchemeBookId.length() > 0){
                  // book not on the shelf: keep the given id with status 0
               }
               else{
                  downloadStatus = deepLinkingBook.getDownloadStatus();
                  bookId = deepLinkingBook.getBookId();
               }
               routeDataScheme(screenName, bookId, downloadStatus);
            }
         }
      }
      Log.d("Invisible1", "-----called-----");      
      // Runs on every path except the two early returns above.
      bookshelfActivity.resetRedirect();
   }
   
   /**
	 * Opens ActivityOverview screen
	 * @param bookId			Book identifier
	 * 
	 * 
	 */
	@Override
	public void openBook(String bookId) {
	    bookshelfActivity.setSearchQuery("");
	   // Returns while an overview is attached. The wait message is skipped for deep-link
	   // launches, and the group id is cleared so the overview does not open as a redeem screen.
	   if (activityOverview!=null)
			return;
		if(!bookshelfActivity.isLoadedFromDataScheme()){
		   String msg=bookshelfActivity.getResources().getString( R.string.PLEASE_WAIT );
		   bookshelfActivity.showMessage(msg);
		}
	   this.bookId = bookId;
	   pendingGroupId = null;
		libraryProxy.selectBook(bookId);

		// if configured, load the TOC online first
		if( bookshelfActivity.getResources().getBoolean( R.bool.isToFetchOnlineTOC ) ){
         boolean isOnline = NetworkUtil.isOnline( bookshelfActivity.getApplicationContext() );
         boolean addReferer = bookshelfActivity.getResources().getBoolean( R.bool.addRefererHeader );
         libraryProxy.loadTocIfNeeded( isOnline, addReferer );
		}
		else{
		   openOverview();
		   bookshelfActivity.resetRedirect();
		}
	}
	
	/**
	 * Build a bundle of navigation items
	 * 
	 */
	@Override
	public Bundle buildNavigationBundle()
	{
		Bundle bundle=new Bundle();
		try
		{
			// Entries appear in the order added; "Help" and "Help Overlay" share one label and
			// differ only by key.
			navigationItems=new ArrayList<JSONObject>();
			if( resources.getBoolean(R.bool.useNativeXAPIReportInBookshelf) ){
				addNavigationItem( "report", bookshelfActivity.getString( R.string.COMMON_REPORT_XAPI ), null );  
			}
		    if( resources.getBoolean(R.bool.useNativeMyProfile) ){
			    addNavigationItem( "myProfile", bookshelfActivity.getString( R.string.BOOKSHELF_SIDE_DRAWER_MY_PROFILE ), null );
		    }
		    if( resources.getBoolean(R.bool.useNativeAboutInBookshelf) ){
			    addNavigationItem( "aboutUs", bookshelfActivity.getString( R.string.COMMON_ABOUT_US ), null );
		    }
		    
		    if( resources.getBoolean(R.bool.useNativeHelp) ){
			    addNavigationItem( "Help", bookshelfActivity.getString( R.string.COMMON_HELP ), null ); 
		    }
		                
		    if( resources.getBoolean(R.bool.useNativeHelpOverlay) ){
			    addNavigationItem( "Help Overlay", bookshelfActivity.getString( R.string.COMMON_HELP ), null ); 
		    }

            if(resources.getBoolean( R.bool.raise_ticket )){
               addNavigationItem( "Raise Tickets", bookshelfActivity.getString( R.string.COMMON_RAISE_TICKET ), null );
            }

            if( resources.getBoolean(R.bool.useLanguageOptionInBookshelf) ){
			    addNavigationItem( "language", 
					bookshelfActivity.getString( R.string.COMMON_LANGUAGE ),
					getLanguageLabel() );
		    }
		    
		    if(resources.getBoolean(R.bool.useNativeSupportInBookshelf) ){
		    	addNavigationItem( "Support", bookshelfActivity.getString( R.string.BOOKSHELF_SIDE_DRAWER_SUPPORT ), null );
		    }
		    
		    if( resources.getBoolean(R.bool.useNativeLogoutOption) ) {
            addNavigationItem( "Logout", bookshelfActivity.getString( R.string.COMMON_LOGOUT ), null );
		    }
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		bundle.putSerializable( "navigationList", navigationItems );
		return bundle;
	}

	/**
	 * Sorts the book according to the user's preferrence
	 * @param sortingValue			user's preferrence
	 * 
	 * 
	 */
	@Override
	public void sortBooks( String sortingValue ) {
		// Maps a displayed label to a stored sort key; a label matching none of these stays
		// "ascending", and "Z-A" gives "descending".
		boolean isNameAsc=sortingValue.equals( bookshelfActivity.getString( R.string.BOOKSHELF_NAME_A_Z ) );
		String sortOrder="ascending";
		if ( !isNameAsc )
		{
			if ( sortingValue.equals( bookshelfActivity.getString( R.string.BOOKSHELF_NAME_Z_A ) ) )
				sortOrder="descending";
			else if ( sortingValue.equals( bookshelfActivity.getString( R.string.BOOKSHELF_RECENTLY_ADDED ) ) )
				sortOrder="startTime";
			else if ( sortingValue.equals( bookshelfActivity.getString( R.string.BOOKSHELF_LAST_READ ) ) )
				sortOrder="lastRead";
		}
		appUtils.setSortOrder( bookshelfActivity,sortOrder);
	}
	
	/**
	 * Open book help overlay when android navigation menu item is selected.
	 * 
	 * 
	 */
	@Override
	public void showHelpOverlay()
	{		if(bookshelfActivity.getResources().getBoolean( R.bool.useNativeHelpOverlay ))
		{
			// Passes the number of books in the selected tab and whether the grid view is active
			// to the overlay.
			BookshelfActivity activity=this.bookshelfActivity;
			Intent intent = null;
			String selectedTabName=activity.getSelectedTab();
			List<Book> rowBooks=activity.getBooksForTab( selectedTabName );
			int booksCount=rowBooks.size();
			intent =  new Intent(bookshelfActivity, UserInstructionOverlay.class).putExtra("bookshelf_overlay_key", true).putExtra("books_count", booksCount).putExtra(AppConstants.viewGrid, (bookshelfActivity.defaultView.equals(AppConstants.viewGrid)) ? true : false);
			bookshelfActivity.startActivity(intent);
		}
	}

	/**
	 * Returns the user profile json with the access token
	 * 
	 * 
	 */
	@Override
	public String getUserInfoJson() {
		JSONObject userInformation=null;
		try {
			// Adds the session access token to the profile JSON from buildUserJson.
			userInformation=new JSONObject( buildUserJson() );
			userInformation.put( "accessToken", SessionState.getInstance().getToken() );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	   return userInformation.toString();
	}
	
	/**
	 * Returns active bookshelf activity 
	 * 
	 * 
	 */
	public BookshelfActivity getActivity() {
		return bookshelfActivity;
	}
	
	/**
	 * Load Cover image for the selected book
	 * 
	 */
	@Override
	public void loadCoverImage(String bookId) {
		libraryProxy.loadCoverImage(bookId);
	}
	
	/**
	 * Get Sort Label
	 * 
	 */
	public String getSortLabel(String sortValue) {
		// The reverse of sortBooks; an unknown key gives an empty label.
		String label="";
		if ( sortValue.equals( "ascending" ) )
			label=bookshelfActivity.getString( R.string.BOOKSHELF_NAME_A_Z );
		else if ( sortValue.equals( "descending" ) )
			label=bookshelfActivity.getString( R.string.BOOKSHELF_NAME_Z_A );
		else if ( sortValue.equals( "startTime" ) )
			label=bookshelfActivity.getString( R.string.BOOKSHELF_RECENTLY_ADDED );
		else if ( sortValue.equals( "lastRead" ) )
			label=bookshelfActivity.getString( R.string.BOOKSHELF_LAST_READ );
		return label;
	}
	
	/**
	 * Passes the given text to the library proxy search
	 * 
	 */
	@Override
	public void applySearch(String searchText) {
	   libraryProxy.applySearch( searchText );
	}
	
	/**
	 * Send Xapi events to update status on server
	 * 
	 */
	@Override
	public void onReaderClosed() {
		// The page event is sent before the session event, and the record is cleared last;
		// clearing it first would make hasXapiData false and drop both events.
		sendXapiEvent(1);
		sendXapiEvent(3);
		clearXapiDataId();
	}
	
	/**
	 * Display help activity 
	 * 
	 */
	@Override
	public void openHelp() {
	    boolean networkAvailable=NetworkUtil.isOnline( bookshelfActivity.getApplicationContext() );
		String helpUrl=bookshelfActivity.getString( R.string.help_url );
		if ( networkAvailable==false && helpUrl.contains( "file:///" )==false ) {
			showToast( bookshelfActivity.getResources().getString( R.string.COMMON_INTERNET_NOT_AVAILABLE ) );
			return;
		}
		final Intent webViewActivity=new Intent( bookshelfActivity, WebviewActivity.class );
		webViewActivity.putExtra( "url", helpUrl );
		webViewActivity.putExtra( "isEnrichmentSecured", false );
		webViewActivity.putExtra( "title", bookshelfActivity.getString( R.string.COMMON_HELP ) );
		bookshelfActivity.startActivity( webViewActivity );
	}

	/**
	 * Returns XApi EndPoint based on RappleModel Type 
	 * 
	 */
	public String getXapiEndpoint() {
		String onlineEndPoint = "https://lrs.example/lrs/public/data/xAPI/statements";
		
		try {
			// The base-URL endpoint replaces the default only when isRapplesModel is set and the
			// model type is 2; any exception keeps the default.
			if (Boolean.valueOf(bookshelfActivity.getResources().getBoolean(R.bool.isRapplesModel))
					&& userModel.getRapplesModelType() == 2)
				onlineEndPoint = ApiUrls.getBaseUrl()+"/lrs/public/data/xAPI/statements";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return onlineEndPoint;
	}
	
	/**
	 * Display message to cancel the running book's update process
	 * 
	 */
	@Override
	public void confirmCancel(String bookId){
	   // With no overview the dialog appears on the bookshelf; with an overview it appears there
	   // only for the same book, and otherwise nothing happens.
	   if(activityOverview == null)
	      showCancelDownloadDialog(bookId, bookshelfActivity);
	   else if(activityOverview.getBookId().equals(bookId))
	      showCancelDownloadDialog(bookId, activityOverview);
	}
	
	/**
	 * List of notifications for the corresponding events 
	 * 
	 */
	@Override
	public String[] b0() {
		// Each name is compared with equals in s1, so spelling has to match there.
		return new String[]{
				"BOOKSHELF_DATA_FETCHED",
				"UPDATED_BOOKSHELF",
				"DOWNLOAD_URL_NOT_FOUND",
				"DOWNLOAD_FAILED",
				"USER_IMAGE_DOWNLOADED",
				"assetDownloadProgressChanged",
				"assetDownloadStatusChanged",
				"CLEAR_LIBRARY_CONTENT",
				"checkNetworkStatusForBookshelfUpdate",
				"bookshelfSearchActionPerformed",
				"HANDLE_ERROR_CODES",
				"LOGIN_STATE_FETCHED",
				"TOC_DATA_FETCHED",
				"bookshelfUpdateFailed",
				"removeSwipeRefreshListener",
				"populateSharedPrefernce",
				"FAILED_LOADING_COVER",
				"BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION",
				"BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION",
				"successfullyValidateInvite",
				"validate_invite_unsuccessfull",
				"READER_DESTROYED",
				"fetchBookshelfData"
				};
	}

	/**
	 * Resume last read book from the last activity run
	 * 
	 */
	@Override
	public void openBookFromState( JSONObject jsonObject ) {

		// Returns without doing anything when the top activity's short class name equals
		// ReaderActivity's class name, so a second reader is not stacked.
		ActivityManager mngr=(ActivityManager) bookshelfActivity.getSystemService( Context.ACTIVITY_SERVICE );
		List<ActivityManager.RunningTaskInfo> taskList=mngr.getRunningTasks( 1 );
		ActivityManager.RunningTaskInfo taskInfo=taskList.get( 0 );
		ComponentName componentInfo=taskInfo.topActivity;
		String classAbsolutePath=componentInfo.getShortClassName();
		String packageName=ReaderActivity.class.getName();
		boolean isReaderVisible=taskList.get( 0 ).topActivity.getShortClassName().equals( packageName );
		if ( isReaderVisible == true )
			return;
		String bookIdLastOpened=null;
		Book book=null;
		try {
			bookIdLastOpened=jsonObject.getString( "key" );
			book=libraryProxy.findBookById( bookIdLastOpened );

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String mode=libraryProxy.getBookmarkUrl( bookIdLastOpened );
		Log.d( "userstate#", "userstate===="+mode );

		// The bookmark mode "OP_PAL" marks the book offline; any other mode or null clears that
		// mark.
		if ( book != null )
			book.setOffline( mode==null? false : mode.equalsIgnoreCase( "OP_PAL" ) );
		openReader( jsonObject );
	}
	/**
	 * Returns true if the library has organization books
	 * 
	 */
	@Override
	public boolean hasBooks()
	{
		// Delegates to the library proxy's organization-book check.
		return libraryProxy.hasOrganizationBooks();
	}

	// -----------------------------------------------------------------------------------------
	// ----------------------------Delegates----------------------------------------------------
	// -----------------------------------------------------------------------------------------
	/**
	 * Performs operations based on download status of the book identified by bookId 
	 * 
	 */
	@Override
	public void addBookForDownload(String bookId) {
	   Book book = libraryProxy.findBookById( bookId );
	   // Statuses -1, 4 and 0 show the provider message. Update type 1 or 2 then calls
	   // redownloadBook with true, which resets the books matching the id; any other type starts a
	   // download.
	   int status = book.getDownloadStatus();
	   if( status == -1 || status == 4 || status == 0)
		   showProviderMessage();
      int updateTyp = book.getUpdateRequiredOnType();
	   Boolean critical = Boolean.FALSE;
      // Update type 1 or 2 deletes the book and its enrichments through redownloadBook; any other type
      // starts a download.
      if(updateTyp == 1 || updateTyp == 2)
	       critical = Boolean.TRUE;
	   redownloadBook( bookId, critical);
	}
	
	/**
	 * Returns the current search text
	 * 
	 */
	@Override
	public String getSearchText() {
		// Returns the library search text, which clearSearch compares against "".
		return libraryProxy.getSearchText();
	}
	
	/**
	 * Returns true if the bookshelf tabs may be shown for the user's model type
	 * 
	 */
	@Override
	public boolean showTabsEnabled() {
		// Model type 2 hides the tabs; see initProxies.
		return (userModel.getRapplesModelType() != 2);
	}
	
	@Override
	public void borrowBook() {
		Membership membership = getBookDetailModel( "library" );
		// A rank of -1 is replaced by AppConstants.maxCount. At or over the limit, "[]" in the
		// message becomes the quoted number, for example '5'.
		int maxBook = membership.getRank();
		if(maxBook == -1)
			maxBook = AppConstants.maxCount;
		
		int membershipCount = getBookCount();
		if(membershipCount < maxBook)
			openWebLink("borrowLibraryBook", "");
		else {
			String msg = resources.getString(R.string.BOOKSHELF_MAX_BOOKS_MSG);
			msg = msg.replace("[]", "'"+String.valueOf(maxBook)+"'");
			showToast(msg);
		}
	}
	
	/**
	 * Opens the extend book link for the book's isbn
	 * 
	 */
	@Override
	public void extendBook(String bookId) {
		// Builds the extend address the same way buyBook does, with the extendBook resource.
		Book book=libraryProxy.findBookById( bookId );
		String isbn=book.getIsbn();
		String eventName="";
		if(pickEnvironment)
		{
                String opsUrl = "http://store.example/prod/store/";
                opsUrl = opsUrl + resources.getString(R.string.extendBook);
                eventName = opsUrl;
			eventName += isbn;
		}
		openWebLink( "url",eventName );
	}
	
	@Override
	public void handleAssetDownloadAction(int eventTag, JSONObject jsonObject) {
		// Expects {"asset":{...},"bookId":...}; on a parse error the empty asset object and an
		// empty key are used. Tags 5 and 6 cancel, 4 downloads, and other tags do nothing.
		JSONObject responseInfo = new JSONObject();
		String key = "";
		try {
			responseInfo = jsonObject.getJSONObject("asset");
			key = jsonObject.getString("bookId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch(eventTag){
		case 5:
		case 6:
			downloadProxy.cancelAssetDownload(responseInfo.toString(), key);
		break;
		case 4:
			downloadAsset(responseInfo.toString());
		break;
		}
	}

	@Override
	public void h()
	{
		try
		{
			// proxyFacade has to be set first because initApplicationMediator and initProxies use
			// it, and updateSubjectFilter needs the library proxy that initProxies provides. Any
			// exception is only logged, leaving later fields unset.
			proxyFacade=y3();
			initApplicationMediator();
			updateSubjectFilter();
			
			if (proxyFacade.z3("ANALYTICS_PROXY")) {
				analyticsProxy = (StatementSender) proxyFacade.O3("ANALYTICS_PROXY");
			} else {
				analyticsProxy = new StatementSender("ANALYTICS_PROXY");
				proxyFacade.I3(analyticsProxy);
			}
			analyticsProxy.attach(bookshelfActivity);
		} catch(Exception e) {
		   Log.e("JSLogs", "Something went wrong in Bookshelf");
		}
	}
	
	@Override
	public void logout() {
		// Passes "USER_LOGGED_OUT" and false to A3.
		A3( "USER_LOGGED_OUT", Boolean.FALSE );
	}
	
	public void openFetchedBook(Book book){
	   // Used for a redeemed book that is not in the library: the fetched book becomes the current
	   // book directly instead of through selectBook. pendingGroupId is kept, so openOverview
	   // marks the overview as a redeem screen.
	   if(activityOverview != null)
         return;
      bookId = book.getBookId();
      libraryProxy.setCurrentBook(book);
      if( bookshelfActivity.getResources().getBoolean( R.bool.isToFetchOnlineTOC ) ){
         boolean isOnline = NetworkUtil.isOnline( bookshelfActivity.getApplicationContext() );
         boolean addReferer = bookshelfActivity.getResources().getBoolean( R.bool.addRefererHeader );
         libraryProxy.loadTocIfNeeded( isOnline, addReferer );
      }
      else{
         openOverview();
      }
	}
	
	/**
	 * Clears the search query and search text
	 * 
	 */
	@Override
	public void clearSearch() {
	    // The library search is cleared only when some search text is set.
	    bookshelfActivity.setSearchQuery("");
		if(!getSearchText().equals( "" ))
		    libraryProxy.clearSearch( );
	}
	
	/**
	 * Open the reader
	 * 
	 */
	public void openBookWithPsp( String bookIdLastOpened ) {
		// A spineId of "0" means no saved position, so idref is cleared; for example, spineId "c2"
		// with positionPercent "17.5" gives href "#pos_17.5".
		Book book=libraryProxy.findBookById( bookIdLastOpened );
		String groups=book.getGroups();
		String href="";
		String idref="";
		if ( groups!=null && !groups.equals( "" ) ){
			JSONObject jsonObject;
			try {
				jsonObject=new JSONObject( groups );
				idref=jsonObject.getString( "spineId" );
				if( idref.equals( "0" ) == false ){
					href="#pos_"+jsonObject.getString( "positionPercent" );
				}else{
					idref = "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		openReaderWithPsp( bookIdLastOpened, href, idref );
	}
	
	/**
	 * Open the reader
	 * 
	 */
	public void openBookWithoutPsp( String bookIdLastOpened ) {
		// Same position parsing as openBookWithPsp, but the PSP stays hidden.
		Book book=libraryProxy.findBookById( bookIdLastOpened );
		String groups=book.getGroups();
		String href="";
		String idref="";
		if ( groups!=null && !groups.equals( "" ) )
		{
			JSONObject jsonObject;
			try
			{
				jsonObject=new JSONObject( groups );
				idref=jsonObject.getString( "spineId" );
				if( idref.equals( "0" ) == false ){
					href="#pos_"+jsonObject.getString( "positionPercent" );
				}else{
					idref = "";
				}
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
		}
		openReaderWithoutPsp( bookIdLastOpened, href, idref );
	}
	
	@Override
	public void handleOverviewAction(int downloadStatus, String dataMessage) {
	    // 100 queues a download, 101 asks to cancel, 102 reopens the reader from a JSON state, and
	    // 104 reloads all content of the current book.
	    switch(downloadStatus){
	        case 100:
	        	addBookForDownload(dataMessage);
	        break;
	        case 101:
	        	confirmCancel(dataMessage);
	        break;
	        case 102:
	        	JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(dataMessage);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        	openBookFromState(jsonObject);
	        break;
	        case 104:
				libraryProxy.loadBookContent(libraryProxy.getCurrentBook(),"all",Boolean.TRUE);
        default:
            break;           
	    }
	}
	
	/**
	 * Change Language
	 * 
	 */
	@Override
	public void changeLanguage(String langName) {
		// The displayed name is compared with the localized labels, and an unmatched name saves
		// "en".
		String code="en"; 
		if ( langName.equals( bookshelfActivity.getString( R.string.BOOKSHELF_LANGUAGE_VIETNAMESE ) ) )
			code="vi";
		else if ( langName.equals( bookshelfActivity.getString( R.string. JAPANESE) ) )
			code="ja";
		else if ( langName.equals( bookshelfActivity.getString( R.string. BOOKSHELF_LANGUAGE_ARABIC ) ) )
			code="ar";
		boolean isRTL=appUtils.isRtl( bookshelfActivity );
		appUtils.saveLanguage( bookshelfActivity, code );
		boolean refreshLayout=appUtils.isRtl( bookshelfActivity );

		// The layout direction is refreshed only when RTL changes, for example from English to
		// Arabic; then updateViews re-reads all strings.
		if ( isRTL && !refreshLayout || !isRTL && refreshLayout )
		{
			appUtils.refreshLayoutDirection( bookshelfActivity );
		}
		updateViews();
	}
	
	@Override
	public void setBookKey( String key )
	{
		// Stores the key in the inherited field b_4.
		this.b_4=key;
	}
	
	/**
	 * Handle Application Iteration, Data Scheme Launch on activity resume
	 * 
	 */
	@Override
	public void onResume() {
	   // In op1 mode the deep link is checked against the signed-in e-mail, otherwise against the
	   // user id; a mismatch drops the link. When the proxy is registered but holds no model, no
	   // fetch happens here.
	   applicationMediator.setActivity( bookshelfActivity );
	   if( proxyFacade.z3( "DEEPLINKING_PROXY" ) ){
			Log.d( "Deep", "onActivityResume--Mediator" );
			
         dataSchemeProxy = (DeeplinkingProxy) proxyFacade .O3( "DEEPLINKING_PROXY" );
         dataSchemeModel = dataSchemeProxy.getDataScheme();
         if ( dataSchemeModel != null ) {
            String userId = dataSchemeModel.getUserId();
            String modelPlanId = dataSchemeModel.getPlanId();
            String emailID = dataSchemeModel.getUserEmail();
            if (op1Mode = bookshelfActivity.getResources().getBoolean(R.bool.op1Support)) {
                if (emailID != null && !emailID.equals("")) {
                alertDialog = new AlertDialog.Builder(bookshelfActivity);
                Log.d("Deep", "onActivityResume");
                boolean match = checkLoginMatch(userId, emailID);
                if (!match) {
                    destroyDataSchemeInstance();
                }
                }
            }
            else if (userId != null && !userId.equals("")) {
                alertDialog = new AlertDialog.Builder(bookshelfActivity);
                Log.d("Deep", "onActivityResume");
                boolean match = checkLoginMatch(userId, emailID);
                if (!match) {
                    destroyDataSchemeInstance();
                }
                }
            // The null check matters because a failed login check above has already cleared
            // dataSchemeModel. A plan link saves the plan, loads its books, removes the saved "id"
            // and returns without fetchData.
            if (modelPlanId != null && !modelPlanId.equals("") && dataSchemeModel != null) {
               saveSubjectFilterPlan(modelPlanId,
                     dataSchemeModel.getSubjectName());
               libraryProxy.fetchPlanBooks( dataSchemeModel.getJson() );
               bookshelfActivity.getSharedPreferences("bookId", Context.MODE_PRIVATE).edit().remove( "id" ).commit();
               destroyDataSchemeInstance();
               bookshelfActivity.resetRedirect();
               return;
            }
            Log.d("Deep", "fetchData--Mediator, if model is null");
            fetchData();
         }
	   } 
	   else {
		   Log.d("Deep", "fetchData--Mediator, if proxy is null");
		   fetchData();
	   }
	}
	
	/**
	 * Load the enricment and membership data
	 * 
	 */
	@Override
	public void refreshSubscription() {
		// refresh all book function
      Boolean isOnline = NetworkUtil.isOnline( bookshelfActivity.getApplicationContext() );      
      // Passes the current online state and the tpSubscriptionSupport flag to the library proxy.
      Boolean fetchBooks = resources.getBoolean( R.bool.tpSubscriptionSupport );
      libraryProxy.onBookshelfRefreshed(isOnline, fetchBooks);
	}
	
	/**
	 * Marks the book as opened from the reader and builds the subscription request parameters
	 * 
	 */
	public void openSubscription(final String bookId) {
		Book book = libraryProxy.findBookById( bookId );
		applicationHelper.saveAttemptResults(bookId, "OP_READER");
		String token = SessionState.getInstance().getToken();
		Map<String,String> params = new HashMap<String,String>();
	    Subscription subscription = (Subscription) book.getSubscriptions().get(0);
		params.put("subscriptionId", subscription.getId());
		params.put("accessToken", token);
	}
	
	/**
	 * Returns the membership of the given subscription type
	 * @param bookType			Book Type 
	 * 
	 */
	@Override
	public Membership getBookDetailModel(String bookType) {
	   // Returns the library's membership for the given subscription type.
	   Membership membership = libraryProxy.findMembershipByType(bookType);
		return membership;
	}
	
	/**
	 * Returns true if e-reader books exists in the library
	 * 
	 */
	@Override
	public boolean hasEReaderBooks(){
		return libraryProxy.hasEReaderBooks();
	}
	
	/**
	 * Open xApi link
	 * 
	 */
	@Override
	public void openXapiReport() {
		final Intent webViewActivity=new Intent( bookshelfActivity, WebviewActivity.class );
		// Opens the report address from AppConstants in the in-app web view.
		webViewActivity.putExtra( "url", AppConstants.googleUrl );
		webViewActivity.putExtra( "isEnrichmentSecured", false );
		webViewActivity.putExtra( "title", bookshelfActivity.getString( R.string.COMMON_REPORT_XAPI ) );
		bookshelfActivity.startActivity( webViewActivity );
	}
	
	/**
	 * Returns count of the books
	 * 
	 */
	@Override
	public int getBookCount() {
		// The book count used by borrowBook comes from the library proxy's getCursor.
		return libraryProxy.getCursor();
	}
	
	/**
	 * Removes the proxies and releases resources
	 * 
	 */
	@Override
	public void q3() {
		// The library observers are removed before its proxy is removed. Analytics is removed only
		// when registered, while library and download are removed regardless. Both fields end up
		// null, so later calls on them fail.
		super.q3();
		f.a.a.a.c.b.a_2 mediatorFacade=y3();
		
		libraryProxy.unregisterObservers();
		
		if (mediatorFacade.z3( "ANALYTICS_PROXY" ))
			mediatorFacade.M3( "ANALYTICS_PROXY" );
		mediatorFacade.M3( "LIBRARY_PROXY" );
		
		downloadProxy.stopObserving();
		mediatorFacade.J3( "INITIALIZE_BOOKSHELF" );
		mediatorFacade.M3( "DOWNLOAD_PROXY" );
		
		if ( FileDownloader.getInstance()!=null )
			FileDownloader.getInstance().reset();
		
		libraryProxy=null;
		downloadProxy=null;
	  }
	//-------------------------------------------------------------------------------------
	// --------------------------------Override Method----------------------------------
	// -------------------------------------------------------------------------------------
	@Override
	public void s1(f.a.a.a.b.d_2 notification)
	{
		// Every branch compares the name with equals, so names must match b0 exactly.
		String notificationName=notification.getName();
		Log.i( "notificationName", notificationName );
			if( notificationName.equals( "BOOKSHELF_DATA_FETCHED" ) ){
			   JSONObject response = (JSONObject) notification.getBody();
			   applyBookshelfData(response);
			   // After the data is applied, resumeLastBook may reopen the book saved under "id".
			   resumeLastBook();
			}
			else if( notificationName.equals( "UPDATED_BOOKSHELF" ) ) {
			   JSONObject organization = (JSONObject)notification.getBody();
			   // After a redeem, My Groups opens for the redeemed book and the overview closes
			   // instead of the list being redrawn.
			   if(refreshAfterRedeem){
			      openMyGroups(bookId, true);
			      closeOverview();
			      refreshAfterRedeem = false;
				}
			   else{
				  bookshelfActivity.onDataRefreshed(organization, false);
			   }
			   // The organization entry holds the library's book list object; search is offered
			   // only when that list is not empty.
			   if(organization.has( "organization" )) {
				   ArrayList<Book> books = null;
					try
					{
						books = (ArrayList<Book>) organization.get( "organization" );
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					bookshelfActivity.setSearchAvailable(books.size() > 0);
				}

			}
			else if( notificationName.equals( "DOWNLOAD_URL_NOT_FOUND" ) ){
			   String urlNotFound = bookshelfActivity.getString( R.string.BOOKSHELF_BOOK_DOWNLOAD_URL_NOT_AVAILABLE );
			   showToast( urlNotFound );
			}
			else if( notificationName.equals( "DOWNLOAD_FAILED" ) ){
			   String downloadFailed = bookshelfActivity.getString( R.string.BOOKSHELF_BOOK_DOWNLOADING_FAILED );
			   showToast( downloadFailed );
			}
			else if ( notificationName.equals( "FAILED_LOADING_COVER" ))
			{
				Log.i("eventName", "notificationName FAILED_LOADING_COVER" );
			}
			else if( notificationName.equals( "USER_IMAGE_DOWNLOADED" ) )
			{
				if (bookshelfPopup!=null){
					String localPath=(String) notification.getBody();
					bookshelfPopup.refreshUserImage(localPath);
				}
				 bookshelfActivity.updateCounts();
			}
			else if( notificationName.equals( "assetDownloadProgressChanged" ) )
			{
				if(notification.getBody() != null)
				onDownloadProgress(notification.getBody().toString());
			}
			else if( notificationName.equals( "assetDownloadStatusChanged" ) )
			{
				if(notification.getBody() != null)
				onDownloadStatus(notification.getBody().toString());
			}
			else if ( notificationName.equals( "checkNetworkStatusForBookshelfUpdate" ) ){
				Object message=notification.getBody();
				// The redeem flag is set only while an overview is open; the subscription refresh
				// then runs in every case.
				if ( message!=null && message.equals("isFromRedeemScreen") && activityOverview != null){
				   refreshAfterRedeem = true;
				   showToast(bookshelfActivity.getString( R.string.MYGROUP_REDEEM_SUCCESSFULL_MESSAGE ));
				}
				refreshSubscription();
			}
			else if(notificationName.equals( "bookshelfSearchActionPerformed" )){
				JSONObject jsonBody = (JSONObject) notification.getBody();
				bookshelfActivity.onDataRefreshed(jsonBody, true);
			}
			else if(notificationName.equals( "HANDLE_ERROR_CODES" )){
			   handleErrorCode((String)notification.getBody());
			}
			else if(notificationName.equals( "LOGIN_STATE_FETCHED" )){
			   // A changed plan runs the whole onResume path again.
			   boolean hasPlanUpdated = (Boolean) notification.getBody();
			   if(hasPlanUpdated)
			    	onResume();
			}
			else if(notificationName.equals( "bookshelfUpdateFailed" )){
				// The saved sort order is applied again when an update fails, so the list keeps
				// its order.
				String sortValue = AppUtils.getInstance().getSortOrder( bookshelfActivity );
				if(sortValue != null && !sortValue.equals( "" ))
					applySortOrder( sortValue );
			}
			else if(notificationName.equals( "TOC_DATA_FETCHED" )){
			   openOverview();
			}
			else if(notificationName.equals( "removeSwipeRefreshListener" )){
				bookshelfActivity.refreshFragmentList();
			}
			else if(notificationName.equals( "populateSharedPrefernce" )){
				// The lists are rebuilt before the plan's book list is saved and the data is
				// fetched again.
				libraryProxy.rebuildBookLists();
				saveSubjectFilter((JSONObject)notification.getBody());
				updateSubjectFilter();
			}
			else if( notificationName.equals( "BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION" ) ){
			   JSONObject bookDetail = (JSONObject) notification.getBody();
			   Book newBook = new Book();
			   // Builds a Book from the fetched details, using the same secured-enrichment flag as
			   // the library.
			   newBook.populateFromJson(bookDetail, resources.getBoolean(R.bool.showSecuredEnrichment));
			   openFetchedBook(newBook);
			}
			else if( notificationName.equals( "BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION" ) ){
			   bookshelfActivity.resetRedirect();
			}
			else if( notificationName.equals( "successfullyValidateInvite" )){
			   // Continues with the model saved by handleDataSchemeLaunch before the invite check.
			   openDeepLinkScreen(dataSchemeModel.getBookId(), dataSchemeModel.getScreenName(), dataSchemeModel.getIsbn());
			   destroyDataSchemeInstance();
			}
			else if ( notificationName.equals( "validate_invite_unsuccessfull" )){
			   bookshelfActivity.resetRedirect();
			   destroyDataSchemeInstance();
			}
			else if( notificationName.equals( "READER_DESTROYED" ) ){
			   openPendingReader();
			}
			else if( notificationName.equals( "fetchBookshelfData" )){
			  // The body has to be a Boolean.
			  boolean isFromBecomeOnline = (boolean) notification.getBody();
			  refreshLibraryData( isFromBecomeOnline );
			}
	}
	
	/**
	 * Call to load plan upon logged in
	 * 
	 */
	@Override
	public void onLoginSuccess( JSONObject response )
	{	
	   // The plan is stored and the filter flags are sent before the lists are rebuilt and the
	   // data is fetched.
	   libraryProxy.setSharedPlan( response );
	   updateSubjectFilter();
	   libraryProxy.rebuildBookLists();
       fetchData();
	}
	
	/**
	 * Update UI after after locale setting change
	 * 
	 */
	public void updateViews() { 
		// Re-reads each string that can change with the locale, rebuilds the navigation menu and
		// re-labels the tabs.
		bookshelfActivity.getActionBar().setTitle(bookshelfActivity.getString(R.string.BOOKSHELF_MY_LIBRARY));
		Bundle bundle = buildNavigationBundle();
		ItemList adapter = bookshelfActivity.getMenuList();
		adapter.setItems( (ArrayList<JSONObject>) bundle.getSerializable( "navigationList" ) );
		adapter.notifyDataSetChanged();
		final TextView cancel=(TextView) bookshelfActivity.findViewById( R.id.txtCancel );
		if ( cancel!=null )
			cancel.setText( R.string.COMMON_CANCEL );
		final TextView membership=(TextView) bookshelfActivity.findViewById( R.id.btnExtendMembership );
		if ( membership!=null )
			membership.setText( R.string.BOOKSHELF_EXTEND_MEMBERSHIP );
		final TextView sort=(TextView) bookshelfActivity.findViewById( R.id.btnSortBy );
		if ( sort!=null )
			sort.setText( R.string.BOOKSHELF_SORT_BY );
		bookshelfActivity.onFragmentRefresh();
		updateTabLabels();
	}

	/**
	 * Opens rise ticket web page 
	 * 
	 */
	@Override
	public void openRaiseTicket() {		
		SessionState sessionState = SessionState.getInstance();
	    String accessToken = sessionState.getToken();
        String tenantCode = resources.getString(R.string.tenantCode);
    	String userName = userModel.getUserName();
    	
    	// If the package lookup fails, the version stays empty.
    	String appVersion="";
        try {
        	PackageInfo packageInfo = bookshelfActivity.getPackageManager().getPackageInfo(bookshelfActivity.getPackageName(), 0);
        	appVersion = packageInfo.versionName;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        String data = "?email=" + userModel.getEmail() + "&appversion=" + appVersion + "&accesstoken=" + accessToken
        		+ "&tenant_code=" + tenantCode + "&name="+ userName;
		Intent webViewActivity = new Intent(bookshelfActivity, WebviewActivity.class);

        // The page address is left empty; the query string travels in the data extra along with
        // the launchRaiseTicketHTML flag.
        webViewActivity.putExtra("url", "");
        webViewActivity.putExtra("title", bookshelfActivity.getString( R.string.COMMON_RAISE_TICKET ));
        webViewActivity.putExtra("isEnrichmentSecured", false);
        webViewActivity.putExtra("data", data);
        webViewActivity.putExtra("launchRaiseTicketHTML", true);
		bookshelfActivity.startActivity( webViewActivity );
	}

	@Override
	public void resumeLastBook() {
	   // Reopens the saved book only when it is in the library and has a saved position; the "id"
	   // is cleared afterwards either way, so this runs once per saved id.
	   SharedPreferences preferences=bookshelfActivity.getSharedPreferences( "bookId", Context.MODE_PRIVATE );
		String id=preferences.getString( "id", "" );
		if ( id!=null && !id.equals( "" ) )
		{
			Book book=libraryProxy.findBookById( id );
			if ( book!=null )
			{
				String groups=book.getGroups();
				if ( groups!=null && !groups.equals( "" ) )
				{
					String href="";
					String idref="";
					try
					{
						JSONObject jsonObject=new JSONObject( groups );
						idref=jsonObject.getString( "spineId" );
						if ( idref.equals( "0" )==false )
							href="#pos_"+jsonObject.getString( "positionPercent" );
						else
							idref="";
						jsonObject=new JSONObject();
						jsonObject.put( "key", id );
						jsonObject.put( "href", href );
						jsonObject.put( "idref", idref );
						openBookFromState( jsonObject );
					}
					catch ( JSONException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString( "id", "" );
		editor.commit();
	}
	
	public void requestBookOperation( String bookId, boolean isSpecialCode, String code ) {
		// Offline, a short toast is shown instead of sending the code for checking.
		boolean isNetworkAvailable = NetworkUtil.isOnline( bookshelfActivity.getApplicationContext() );
		if (isNetworkAvailable)
			libraryProxy.validateCode(bookId, isSpecialCode, code);
		else {
			Activity activity = this.bookshelfActivity;
			String errorFailure = activity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE);
			AppUtils.showToast(activity, errorFailure,Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Clears the reference to the overview activity
	 * 
	 */
	@Override 
	public void detachActivity() {
	   activityOverview = null;
	}

	public void trackSession( JSONObject session ) {		
		if( session != null ){
			// A null session is ignored.
			analyticsProxy.sendAnalyticsEvent(session, (OpenPageApplication)bookshelfActivity.getApplication() );
		}
	}
	
	/**
	 * Launch MyGroups activity
	 */
	@Override
	public void openMyGroups ( String bookId, boolean flag ) {
	   Intent activity = new Intent(bookshelfActivity, MyGroupsActivity.class);
	   // Deep-link extras are added only when flag is set and a group id is pending; the pending
	   // id is cleared either way.
	   if(flag && pendingGroupId != null && !pendingGroupId.isEmpty()){
	      activity.putExtra("isFromDeeplinking", true);
	      activity.putExtra("groupId", pendingGroupId);
	   }
	   pendingGroupId = null;
	   libraryProxy.setCurrentBook( libraryProxy.findBookById( bookId ) );
	   // The role code is read after updateUserRole has run for the selected tab.
	   libraryProxy.updateUserRole( bookshelfActivity.getSelectedTab() );
	   activity.putExtra(AppConstants.roleIdKey, AppGlobals.userRoleCode);
	   bookshelfActivity.startActivity(activity);
	}
	
	public void showToast( final String message ){
	   // Posts to the UI thread so callers such as AsyncTask callbacks and notification handlers
	   // can use it.
	   bookshelfActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			  bookshelfActivity.showToast( message );
			}
			});
	}
	
	/**
	 * Notify the update of the progress changed action
	 * 
	 */
   public void onDownloadProgress(String json) {
	   // Ignored unless an overview is open and the event concerns the current book.
	   if(isCurrentBook( json ) && activityOverview != null){
		   try {
            JSONObject obj = new JSONObject(json);
            notifyAssetProgress(obj.getString("assetId"), obj.getInt("progress"), "assetDownloadProgressChanged");
         } 
	      catch (JSONException e) {
            e.printStackTrace();
         }
		}
	}
	
	/**
	 * Returns the user's image url
	 * 
	 */
	@Override
	public String getUserImageUrl() {
		return userModel.getImageUrl();
	}
	
	public void onDownloadStatus(String json){
		if(isCurrentBook( json ) && activityOverview != null){
         try {
            JSONObject obj = new JSONObject(json);
            String assetId = obj.getString("assetId");
            Integer downloadStatus = obj.getInt("status");
            notifyAssetProgress(assetId, downloadStatus, "assetDownloadStatusChanged");
            // Status 0 with isAssetDeleted refreshes the tab with 0, and status 3 with 3; both use
            // the assetModel found by notifyAssetProgress just above.
            if(downloadStatus == 0 && obj.has("isAssetDeleted") && obj.getBoolean("isAssetDeleted")) {
               updateOverviewTab(assetModel.getFileSize(), 0);
            }
            else if(downloadStatus == 3) {
               updateOverviewTab(assetModel.getFileSize(), 3);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
		}
	}

	/**
	 * Sets no name or activity; C3 still has to supply the activity before use.
	 */
	public BookshelfMediator() {}
}
