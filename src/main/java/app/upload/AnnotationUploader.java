/*
 * Uploads a book's changed annotations through UploadService and records the outcome in
 * OpenPageDatabaseHelper. C3 and setContext must run first. beginUpload then subscribes to the
 * database helper and requests the book's dirty uploads, and update passes the fetched array to
 * startUploadService. That method marks each entry done and starts the service with the first
 * entry's fields plus the whole array. handleServiceResult later moves each reported annotation to
 * status 3 or back to pending. A status file from an earlier service run is applied once, during
 * C3.
 */
package app.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.core.event.AppEvent;
import app.download2.AppConstants;
import app.download2.StoragePaths;
import com.ascendlearning.navigate2ereader.R;
import com.taldatra.service.UploadService;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.api.ApiUrls;

import f.a.a.a.b.g_2;
import f.a.a.a.c.e.a_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationUploader extends a_2 implements Observer, g_2{
	private OpenPageDatabaseHelper annotationManager;
	private Context context;
	private StoragePaths storageHelper;
	private String bookVersion;
	/**
	 * Holds the array from the last startUploadService call; C3 resets it to an empty array.
	 */
	private JSONArray pendingAnnotations;
	public AnnotationUploader(String bridgeName)
	{
		super(bridgeName);
	}

	/**
	 * Must run before beginUpload, because it fetches the helper singletons that later steps
	 * dereference. It also applies any saved upload status before new uploads start.
	 */
	@Override
	public void C3(String token)
	{
		super.C3(token);
		annotationManager =  OpenPageDatabaseHelper.getInstance();
		storageHelper = StoragePaths.getInstance();
		pendingAnnotations = new JSONArray();
		loadUploadStatus();
	}
	
	/**
	 * bookVersion is stored before the load is requested because startUploadService, run from the
	 * resulting event, copies it into the intent. context must already be set through setContext.
	 */
	public void beginUpload(String bookId, String version) {
		annotationManager.addObserver(this);
		bookVersion = version;
		annotationManager.loadDirtyAnnotationUploads(bookId);
	}
	
	private void startUploadService(JSONArray uploadCollection)
	{

		
		// Entries are marked done before the service starts. handleServiceResult with status 0, or
		// a "failed" entry in the status file, puts them back to pending.
		markSynced(uploadCollection);
		pendingAnnotations = uploadCollection;

		
		/*========================================================
		 * 		Create a new upload service
		 * =======================================================
		 */
		if(pendingAnnotations.length() == uploadCollection.length())
		{

			String annotationId = "", fileId = "";
			String filename = "", bookId ="";
			
			JSONObject entry;
			try {
				// Only the first entry's ids go into separate extras; the whole array travels as
				// "collection". An empty array or a missing key throws here, and any field not yet
				// read stays an empty string, yet the service is still started.
				entry = pendingAnnotations.getJSONObject(0);
				annotationId =  entry.getString("annotationId");
				bookId =  entry.getString("bookId");
				fileId = entry.getString("fileId");
				filename = entry.getString("url");
				
				
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			Intent intent = new Intent(context, 
					UploadService.class);
			
			
			intent.putExtra("extension", AppConstants.mp4Extension);
			intent.putExtra("url", ApiUrls.getUploadUrl(bookId));
			intent.putExtra("filename", filename);

			intent.putExtra("annotationId", annotationId);
			intent.putExtra("fileId", fileId);
			intent.putExtra("dirPath", storageHelper.getBasePath());
			
			intent.putExtra("collection", pendingAnnotations.toString());   				
			intent.putExtra("packageName", context.getPackageName()); 
			intent.putExtra("appName", context.getString(R.string.APP_NAME)); 
			intent.putExtra("bookVersion", bookVersion); 
			
	    	context.startService(intent);
			
		}
	}
	
	private void loadUploadStatus()
	{
		// The file is read only if it exists, decoded as UTF-8, and deleted after
		// applyUploadStatus returns, so each saved status is applied once. An empty file yields
		// "", which applyUploadStatus skips, and is still deleted. An exception while reading
		// leaves the file in place.
		String filePath = storageHelper.getBasePath()+"/uploadStatus.txt";			    
	    
	    File file = new File(filePath);

	    if(file.exists())
	    {
			try (InputStream is = new FileInputStream(file))
			{
				byte[] buffer = new byte[(int)file.length()];
				int length = is.read(buffer);
				String statusJson = new String(buffer, 0, length, StandardCharsets.UTF_8);
				applyUploadStatus(statusJson);
				file.delete();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
	    }
	}
	
	
	
	private void markSynced(JSONArray uploadCollection) 
	{
		for(int index  = 0; index < uploadCollection.length(); index++)
		{
			try 
			{
				JSONObject entry = uploadCollection.getJSONObject(index);
				String annotationId = entry.getString("annotationId");
				annotationManager.markAnnotationUploadDone(annotationId);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/*========================================================
		HANDLE UPLOAD SERVICE CALLBACK
	 =======================================================*/
	public void handleServiceResult(Object data)
	{
		// data carries one annotation as JSON with annotationId and an optional fileId, which
		// stays "" when absent. Status 1 sets it to 3 with that fileId, status 0 returns it to
		// pending, and any other status changes nothing. A data string that is not valid JSON is
		// only logged.
		Bundle tmp = (Bundle)data;
		String annotationId = "", fileId = "";
		int uploadStatus = tmp.getInt("status");
		String annotationsToUpload = tmp.getString("data");
		String errorCode = tmp.getString("error");
		String responseError = tmp.getString("message");
		Log.d("upload", "on recieved from service upload "+uploadStatus+" "+annotationsToUpload+" "+errorCode);
		try 
		{
			JSONObject entry = new JSONObject(annotationsToUpload);
			annotationId = entry.getString("annotationId");
			if(entry.has("fileId"))
			{
				fileId = entry.getString("fileId");	
			}
			if(uploadStatus == 1)
			{

				annotationManager.updateAnnotationUploadStatus(annotationId, 3, fileId);
			}
			else if(uploadStatus == 0)
			{
				annotationManager.markAnnotationUploadPending(annotationId, fileId);
				// The null check covers a bundle with no "error" entry; only 119 and 120 reach B3.
				if(errorCode != null && (errorCode.equals("120") 
					|| errorCode.equals("119")))
				{

					B3("INITIALIZE_EXCEPTION_HANLDER", errorCode, responseError);
				}
			}
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void setContext(Context context)
	{
		this.context = context;
	}
	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable arg0, Object arg1)
	{
		// arg1 must be an AppEvent, and for BOOK_UPLOAD_ANNOTATIONS_FETCHED its payload must be a
		// JSONArray. Every other event name does nothing.
		AppEvent anEvent = (AppEvent)arg1;
        String eventType = anEvent.name;
        if(eventType.equals("BOOK_UPLOAD_ANNOTATIONS_FETCHED"))
        {
          startUploadService((JSONArray)anEvent.payload);
        } 
        else if(eventType.equals("UPLOAD_ANNOTATIONS_FETCHED"))
        {
        } 
	}
	/**
	 * Expects {"completed":"a1:f9,a2:f4","failed":"a3:f2"} as UploadService writes it. Here
	 * "a1:f9" sets a1 to status 3 with fileId f9; a voice recording has no file id ("a1:"). Both
	 * keys are required, and a missing key or an entry without ':' stops processing at that point.
	 */
	private void applyUploadStatus(String statusJson)
	{
		if(!statusJson.equals(""))
		{
			try {
				JSONObject status = new JSONObject(statusJson);
				String books = status.getString("completed");
				if(!books.equals(""))
				{
					String[] bookString = books.split(",");	
					for(String bookAnnotation:bookString)
					{
						// The -1 limit keeps a trailing empty part, so "a1:" splits to ["a1",""]
						// and passes "" as the fileId. With the default limit the array would hold
						// only "a1" and bookData[1] would throw.
						String[] bookData = bookAnnotation.split(":", -1); 
						annotationManager.updateAnnotationUploadStatus(bookData[0],3,bookData[1]);
					}
					
				}
				// Failed entries are reached only if every completed entry was applied without an
				// exception.
				String failedBooks = status.getString("failed");

				if(!failedBooks.equals(""))
				{
					String[] failedString = failedBooks.split(",");
					for(String bookAnnotation:failedString)
					{
						String[] bookData = bookAnnotation.split(":", -1); 
						annotationManager.markAnnotationUploadPending(bookData[0],bookData[1]);
					}	    		
				}															

			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

}
