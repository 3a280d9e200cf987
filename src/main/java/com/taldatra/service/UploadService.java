/*
 * Uploads a queue of annotation recordings and attached files, one at a time, as multipart HTTP
 * POSTs from a foreground service. onStart reads the target URL, base directory and a JSON array
 * of items from the intent, loads or creates uploadStatus.txt, and enqueues the items. Each upload
 * runs on a new thread for the head of pendingItems and ends in onUploadSuccess or
 * onUploadFailure. If the given package's activity is on top, the result is broadcast; otherwise
 * "annotationId:fileId" is appended to the completed or failed list in the status file.
 * advanceQueue then drops the head and starts the next upload or stops the service, so fields like
 * filePath and responseBody always describe the current head item.
 */
package com.taldatra.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.download2.SessionState;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.api.ApiUrls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {

	private Notification notification;
	private String extension;
	private String url;
	private String dirPath;
	private SessionState session;
	private String bookVersion;
	int statusCode = 0;
	String packageName = "";
	/**
	 * Index 0 is the item being uploaded; items are removed only by advanceQueue, after that
	 * upload reports its result.
	 */
	private ArrayList<JSONObject> pendingItems;
	private String filePath;
	private String serverUrl;
	private Handler handler;
	private JSONObject statusJson;
	/**
	 * Both keys hold comma-separated "annotationId:fileId" lists in statusJson, not JSON arrays.
	 */
	private final String FAILED_KEY = "failed";
	private final String COMPLETED_KEY = "completed";

	/**
	 * Reset to "" at the start of each upload and filled from the response, so failure broadcasts
	 * can carry the server's error and message.
	 */
	private String responseBody = "";

	/**
	 * Writes {"completed":"","failed":""} and replaces the in-memory statusJson, discarding any
	 * earlier content of the file.
	 */
	private void initStatusFile(File file) {
		try {
			file.createNewFile();
			statusJson = new JSONObject();
			statusJson.put(COMPLETED_KEY, "");
			statusJson.put(FAILED_KEY, "");
			writeStatusFile(statusJson.toString(), file);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id joins both keys, e.g. annotationId "a7" with fileId "" gives "a7:". If either key is
	 * missing, nothing is recorded or broadcast, but the queue still advances.
	 */
	private void onUploadSuccess()
	{
		JSONObject data = pendingItems.get(0);
		try {
			String id =
					data.getString("annotationId") +
							":" + data.getString("fileId");
			Boolean isInForeground = isAppInForeground(packageName);
			Log.d("update", "is app running:" + isInForeground);
			if(!isInForeground)
			{
				recordResult(1, id);
			}
			else {
				broadcastResult(1, null);
			}
		}
		catch (JSONException j)
		{
			j.printStackTrace();
		}
		advanceQueue();
	}

	/**
	 * Mirrors onUploadSuccess with status 0; only the broadcast path passes responseBody, so a
	 * receiver can show the server's error text.
	 */
	private void onUploadFailure()
	{
		JSONObject data = pendingItems.get(0);
		try {
			String id =
					data.getString("annotationId") +
							":" + data.getString("fileId");
			Boolean isInForeground = isAppInForeground(packageName);
			if(!isInForeground )
			{
				recordResult(0, id);
			}
			else {
				broadcastResult(0, responseBody);
			}
		}
		catch (JSONException j)
		{
			j.printStackTrace();
		}

		if(responseBody != null)
		{
			advanceQueue();
		}
	}

	/**
	 * Returns null when the response has no "message" key or is not JSON, unlike parseError.
	 */
	private String parseMessage(String response)
	{
		String result = null;
		try {
			JSONObject json = new JSONObject(response);
			if(json.has("message"))
			{
				result = json.getString("message");
			}
		}
		catch (JSONException j)
		{
			j.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns "" rather than null when there is no error, because startUpload treats an equals("")
	 * result as "no error".
	 */
	private String parseError(String response)
	{
		String result = "";
		try {
			JSONObject json = new JSONObject(response);
			if(json.has("error"))
			{
				result = json.getString("error");
			}
		}
		catch (JSONException j)
		{
			j.printStackTrace();
		}
		return result;
	}

	/**
	 * Array elements that are not objects are skipped. An upload is started only if the queue was
	 * empty before this call. Example: 2 pending plus 3 new gives size 5, not 3, so the running
	 * chain picks them up. Synchronized with advanceQueue so this check cannot interleave with a
	 * removal.
	 */
	private synchronized void enqueueItems(JSONArray data)
	{
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		int size = data.length();
		for(int i = 0; i < size; i++)
		{
			try {
				list.add(data.getJSONObject(i));
			}
			catch (JSONException j)
			{
				j.printStackTrace();
			}
		}

		if(pendingItems != null)
		{
			pendingItems.addAll(list);
		}
		else {
			pendingItems = list;
		}

		if(!list.isEmpty() && pendingItems.size() == list.size())
		{
			startUpload();
		}
	}

	private void loadStatusFile() {
		String filePath = dirPath + "uploadStatus.txt";
		File file = new File(filePath);
		if (file.exists()) {
			try (InputStream inStream = new FileInputStream(file)) {
				// The buffer is sized to the whole file and filled by one read call. Empty or
				// unparseable content leaves statusJson null, and the file is then reinitialized.
				byte[] buffer = new byte[(int) file.length()];
				int size = inStream.read(buffer);
				String content = new String(buffer, 0, size,
						StandardCharsets.UTF_8);
				if (!content.equals("")) {
					statusJson = new JSONObject(content);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (statusJson == null) {
				initStatusFile(file);
			}
		} else {
			initStatusFile(file);
		}
	}

	/**
	 * Called once per finished item from the upload thread. When the queue empties, the service
	 * stops itself.
	 */
	private synchronized void advanceQueue()
	{
		pendingItems.remove(0);
		if(pendingItems.size() > 0)
		{
			startUpload();
		}
		else {
			stopSelf();
		}
	}

	/**
	 * status is 1 for success and 0 for failure, and "data" is the head item's JSON. The "error"
	 * and "message" extras are added only for a non-empty response, and "message" may be null.
	 */
	private void broadcastResult(int status, String response)
	{
		try {
			Log.d("upload", "send broadcast message");
			JSONObject result = pendingItems.get(0);
			Intent intent = new Intent();
			intent.setAction("com.receiver.uploadReceiver");
			// Addressed to the app itself: the manifest receiver gets no implicit broadcast.
			intent.setPackage(getPackageName());
			intent.putExtra("status", status);
			intent.putExtra("data", result.toString());
			if(response != null && !response.isEmpty())
			{
				String error = parseError(response);
				String message = parseMessage(response);
				intent.putExtra("error", error);
				intent.putExtra("message", message);
			}
			sendBroadcast(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	Runnable uploadRunnable = new Runnable() {
		@Override
		public void run() {
			startUpload();
		}
	};

	/**
	 * Builds the local path from the head item. With dirPath "/d/", bookId "b1", annotationId
	 * "a7", extension ".m4a" and empty fileId, it gives "/d/b1/recordings/a7.m4a". With fileId
	 * "f3" and url "x.pdf", it gives "/d/b1/files/x.pdf". On a JSON error filePath stays "", so
	 * the thread reports a failure.
	 */
	private void startUpload()
	{
		String annotationId = "";
		String fileId = "";
		filePath = "";
		serverUrl = "";
		responseBody = "";

		try {
			JSONObject jsonObject = pendingItems.get(0);
			annotationId = jsonObject.getString("annotationId");
			String bookId = jsonObject.getString("bookId");
			serverUrl = this.url;
			fileId = jsonObject.getString("fileId");
			String path = "recordings";
			String fileName = annotationId + extension;
			if(!fileId.equals("")) {
				path = "files";
				fileName = jsonObject.getString("url");
			}
			filePath= dirPath + bookId + "/" + path + "/" + fileName;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The anonymous thread needs final copies of the locals; filePath and serverUrl are fields
		// it reads directly.
		final String finalAnnotationId = annotationId;
		final String finalFileId = fileId;
		Thread uploadThread = new Thread() {
			@Override
			public void run() {

				File sourceFile = new File(filePath);
				// A missing file counts as a failure without sending any request.
				if (!sourceFile.isFile()) {
					Log.d("uploadFile",
							"Source File doesn't exist :");
					onUploadFailure();
				}
				else {
					try {
						HttpClient httpClient = new DefaultHttpClient();
						HttpPost postRequest = new HttpPost(serverUrl);
						MultipartEntityBuilder multipartEntity = MultipartEntityBuilder
								.create();

						multipartEntity
								.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

						File file = new File(filePath);

						FileBody fileBody = new FileBody(file);

						// The file goes under the part name "filename"; a fileId part is sent only
						// for attached files, not recordings.
						multipartEntity.addPart("filename", fileBody);

						multipartEntity.addTextBody("annotationId",
								finalAnnotationId);
						if(!finalFileId.equals("")) {
							multipartEntity.addTextBody("fileId",
									finalFileId);
						}

						// The platform and app-version headers are added only when the URL targets
						// ApiUrls.baseUrl.
						if(serverUrl.contains(ApiUrls.baseUrl)) {
							postRequest.setHeader("platform", "ar");
							postRequest.setHeader("app-version", "1.0.229.1");
						}

						if (session.isEnabled()) {
							postRequest.setHeader("accessToken",
									session.getToken());
						}

						if (bookVersion != null) {
							postRequest.setHeader("bookVersion", bookVersion);
						}

						HttpEntity httpEntity = multipartEntity.build();

						postRequest.setEntity(httpEntity);

						HttpResponse response = httpClient
								.execute(postRequest);
						statusCode = response.getStatusLine()
								.getStatusCode();
						HttpEntity entity = response.getEntity();
						responseBody = EntityUtils.toString(entity);

						String errorCode = parseError(responseBody);
						// A 200 status that still carries an "error" key counts as a failure.
						if (statusCode == 200 && errorCode.equals("")) {
							onUploadSuccess();
						}
						else {
							if(errorCode.equals("119") || errorCode.equals("120"))
							{
								onUploadFailure();
								// error codes 119 and 120 stop the whole service
								stopSelf();
							}
							else {
								onUploadFailure();
							}
						}

					} catch (MalformedURLException e2) {
						onUploadFailure();
						e2.printStackTrace();
						Log.e("Upload file to server",
								"error: " + e2.getMessage(), e2);
					} catch (Exception e2) {
						onUploadFailure();
						e2.printStackTrace();
						Log.e("Upload file to server", "Exception: "
								+ e2.getMessage(), e2);
					}
				}
			}
		};
		uploadThread.start();
	}

	/**
	 * Creates the file if it was deleted, then appends with a comma only when the list is
	 * non-empty. Example: "" then "a7:" then "b2:f3" gives "a7:,b2:f3". The whole JSON is
	 * rewritten each time.
	 */
	private void recordResult(int code, String id) {
		try {
			File file = new File(dirPath + "uploadStatus.txt");
			if (!file.exists()) {
				initStatusFile(file);
			}
			if (code == 1) {
				String completed = statusJson.getString(COMPLETED_KEY);
				completed += (!completed.isEmpty() ? "," : "") + id;
				statusJson.put(COMPLETED_KEY, completed);
			} else {
				String failed = statusJson.getString(FAILED_KEY);
				failed += (!failed.isEmpty() ? "," : "") + id;
				statusJson.put(FAILED_KEY, failed);
			}
			writeStatusFile(statusJson.toString(), file);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Truncates and rewrites the file; getBytes() uses the platform default charset.
	 */
	private void writeStatusFile(String data, File file) {
		FileOutputStream stream;
		try {
			stream = new FileOutputStream(file);
			stream.write(data.getBytes());
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks only at the top activity of the single most recent task.
	 */
	public boolean isAppInForeground(String packageName) {
		boolean isActivityFound = false;
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo.get(0).topActivity.getPackageName().equals(packageName)) {
			isActivityFound = true;
		}
		return isActivityFound;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A null intent returns before the service goes foreground or reads any extras. A trailing "/"
	 * is added to dirPath because every later path is concatenated onto it.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		if (intent == null) {
			return;
		}
		String appName = intent.getStringExtra("appName");

		session = SessionState.getInstance();

		// On API 26 and above, the notification must name a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder builder;
			builder = new Notification.Builder(getApplicationContext())
					.setContentTitle(appName).setContentText("")
					.setChannelId("channelId")
					.setSmallIcon(R.drawable.app_icon);
			notification = builder.build();
		} else {
			Notification.Builder builder;
			builder = new Notification.Builder(getApplicationContext())
					.setContentTitle(appName).setContentText("")
					.setSmallIcon(R.drawable.app_icon);
			notification = builder.build();
		}

		startForeground(123, notification);
		extension = intent.getStringExtra("extension");
		url = intent.getStringExtra("url");
		dirPath = intent.getStringExtra("dirPath") + "/";
		packageName = intent.getStringExtra("packageName");
		bookVersion = intent.getStringExtra("bookVersion");

		loadStatusFile();

		try {
			String rawJson = intent.getStringExtra("collection");
			JSONArray array = new JSONArray(rawJson);
			enqueueItems(array);
		}
		catch (JSONException j) {
			j.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The Handler is created before super, which in Service's default implementation calls
		// onStart.
		handler = new Handler();
		return super.onStartCommand(intent, flags, startId);
	}
}
