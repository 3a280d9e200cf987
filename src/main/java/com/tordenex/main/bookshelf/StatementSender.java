/*
 * Queues analytics statements in the local database and sends them on background threads, deleting
 * each stored row once the server accepts it. saveProgress stores a statement and starts both sync
 * kinds. The xAPI pass posts each row to the quiz service or to an LRS, chosen by a resource flag,
 * and the quiz pass posts test attempts to a per-book URL. Each kind keeps one worker reference; a
 * start call while that worker is alive sets a rerun flag, which the worker checks under the same
 * lock when it finishes. initialize sets dataStore and attach sets context, both needed before
 * sends; unsent rows stay for a later pass.
 */
package com.tordenex.main.bookshelf;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.NetworkUtil;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.api.ApiUrls;
import framework.mvc.core.base.patterns.proxy.BaseBridge;
import framework.mvc.core.base.interfaces.UserIdAware;
import app.download2.AnalyticsTracker;
import app.core.event.AppEvent;
import app.common.net.HttpClient2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class StatementSender extends BaseBridge implements UserIdAware, Observer {
	private Thread statementThread;
	private Context context;
    private Thread xapiThread;
    /**
     * Starts null; reads use Boolean.TRUE.equals, so null counts as false.
     */
    private Boolean rerunRequested;
    private boolean quizRerunRequested;
	private final Boolean defaultFlag = false;
	private String lrsUrl = "";
	
    OpenPageDatabaseHelper dataStore;
	
	public StatementSender(String userId) {
		super(userId);
	}
	
	/**
	 * Returns true only when the chosen endpoint accepts the statement; each caught failure
	 * returns false, so the row is kept.
	 */
	private Boolean sendStatement(String postData) {
		Boolean status = false;
		
		// Statements go either to the quiz service or to the LRS
		if (context.getResources().getBoolean(R.bool.quiz_xapi_call)) {
			HttpClient2 http = new HttpClient2();
			Boolean reply = false;
			try {
				String rawData = http.post("https://quiz.example/api/service/quiz", postData, null);
				
				// Success here means the reply holds text between its first { and last } that
				// parses as a JSON object. Only JSONException is caught, so a reply with no brace
				// makes substring throw into sendXapiList's outer catch, ending that pass.
				int startIndex   = rawData.indexOf("{");
				int endIndex     = rawData.lastIndexOf("}");
				String jsonText  = rawData.substring(startIndex, endIndex + 1);
				JSONObject obj = new JSONObject(jsonText);
				reply = true;
			} catch (JSONException e) {
				e.printStackTrace();
				reply = false;
			}

			if (reply) {
				status = true;
			}
		} else {
			try {
				if (lrsUrl.equals("")) {
					lrsUrl = "https://lrs.example/lrs/public/data/xAPI/statements";
				}
				
				Log.d("OpenPageLog", "webservicerequest: - ");
	
				URL oUrl;
	
				oUrl = new URL(lrsUrl);
	
				URLConnection con = oUrl.openConnection();
				if (con instanceof HttpURLConnection) {
					HttpURLConnection urlConnection = (HttpURLConnection) con;
					
					urlConnection.setRequestMethod("POST");
					String app_userName = "YOUR_LRS_KEY";
					String password = "YOUR_LRS_SECRET";
		            String userpass = app_userName+":"+password;
		            // NO_WRAP keeps base64 from appending a newline, which would break the header
		            // value.
		            String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
		            urlConnection.setRequestProperty ("Authorization", basicAuth);
					urlConnection.setRequestProperty("X-Experience-API-Version","1.0.0");
					urlConnection.setRequestProperty("Content-Type","application/json");
					urlConnection.setDoOutput(true);
					urlConnection.connect();
	
					OutputStream out = new BufferedOutputStream(
							urlConnection.getOutputStream());
	
					if (postData != null) {
						out.write(postData.getBytes());
					}
	
					out.flush();
					out.close();
					int responseCode = urlConnection.getResponseCode();
					Log.d("", "responsse code== " + responseCode
							+ "error message=== "
							+ urlConnection.getResponseMessage());
					
					// 200 and 204 both count as accepted; any other code leaves status false and
					// the row stays queued.
					if (responseCode == 200 || responseCode == 204) {
						Log.d("LRSStatementsSuccess", "LRSStatementsSuccess");
						
						status = true;
					} else {
						Log.d("LRSStatementsFailed", "LRSStatementsFailed");
					}
					urlConnection.disconnect();
				} else  {
					throw new IOException("URL is not an Http URL");
				}
	
		
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return status;
	}

	/**
	 * Sends rows in order and stops as soon as the device is offline, leaving the rest stored.
	 * Each row needs id and data; a row missing either is printed and skipped.
	 */
	private void sendXapiList(ArrayList<JSONObject> list) {
		try {
			int size = list.size();
			
			for (int i = 0; i < size; i++) {
				if (!NetworkUtil.isConnected(context.getApplicationContext())) {
					return;
				}
				
				JSONObject stmt = list.get(i);
				
				try {
					int id = stmt.getInt("id");
					String postData = stmt.getString("data");
					Boolean status = sendStatement(postData);
					
					if (status) {
						dataStore.deleteAnalyticsEvent(id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Runs another pass in this same thread if a start request arrived meanwhile.
			if (Boolean.TRUE.equals(rerunRequested)) {
				rerunRequested = false;
				syncXapi();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sendQuizList(ArrayList<JSONObject> list) {
		try {
			int size = list.size();
			HttpClient2 http = new HttpClient2();
			Boolean reply = false;
			boolean deleted = false;
			
			for (int i = 0; i < size; i++) {
				if (!NetworkUtil.isConnected(context.getApplicationContext())) {
					return;
				}
				
				JSONObject stmt = list.get(i);
				
				try {
					String rawData = "";
					int id = stmt.getInt("id");
					String postData = stmt.getString("data");
					
					//for Test Attempts
					JSONObject stmtObj = new JSONObject(postData);
					String testUrl = ApiUrls.getSubmitTestAttemptsUrl(stmtObj.getString("bookId"));				
					// Wraps the escaped statement as a string inside a one-element array; for
					// example {"a":1} becomes {"jsonData":"[{\"a\":1}]"}.
					String encodedString = "{\"jsonData\":\"["+StringUtils.escape(postData)+"]\"}";
					
					rawData = http.post(testUrl, encodedString, null);
					int startIndex   = rawData.indexOf("{");
					int endIndex     = rawData.lastIndexOf("}");
					String json      = rawData.substring(startIndex, endIndex + 1);
					JSONObject obj = new JSONObject(json);
					reply = obj.getBoolean("submitTestAttemptsResult");
					
					if (reply) {
						// Clear statement from data store
						dataStore.deleteAnalyticsEvent(id);
						deleted = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Repeats while a pass deletes something, rereading the remaining rows each time, so
			// it ends when a pass deletes nothing or the network drops.
			if (deleted) {
				syncQuiz();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initialize(String userId) {
		super.initialize(userId);
		
		// dataStore stays null until this runs, and every sync and saveProgress uses it.
		dataStore = OpenPageDatabaseHelper.getInstance();
	}
	
	protected void syncXapi() {
		ArrayList<JSONObject> items = dataStore.getAnalyticsEvents();
		
		if (items.size() > 0) {
			sendXapiList(items);
		}
	}

	protected void syncQuiz() {
		ArrayList<JSONObject> items = dataStore.getQuizAnalyticsEvents();
		
		if (items.size() > 0) {
			sendQuizList(items);
		}
	}
	
	/**
	 * Stores before sending so the statement survives a failed or offline send.
	 */
	public void saveProgress(String event, String postData) {
		dataStore.insertAnalyticsData(event, postData);
		startQuizSync();
		startXapiSync();
	}
	
	public void sendAnalyticsEvent(JSONObject e, OpenPageApplication application) {
		// Does nothing unless the resource flag is on; a missing eventValue is sent as 0 and a
		// missing bookId as "".
		if (context.getResources().getBoolean(R.bool.isToSendGACallRequest)) {
			String category  = e.optString("eventCategory");
			String action    = e.optString("eventAction");
			String label     = e.optString("eventLabel");
			String bookId    = e.has("bookId") ? e.optString("bookId") : "";
			long value = 0;
	
			try {
				if (e.has("eventValue")) {
					value = e.getLong("eventValue");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	
			AnalyticsTracker.trackTimedEvent(application, category, action, label, value, bookId);
		}
	}
	
	/**
	 * Sets the context that the send paths use for resources and connectivity, then starts both
	 * syncs.
	 */
	public void attach(Context sender) {
	    context = sender;
		startSync();
	}

    public void setLrsUrl(String lrsUrl) {
        this.lrsUrl = lrsUrl;
    }

    public void startXapiSync() {
    	// Before attach there is no context, so this returns without starting anything; it also
    	// returns when the resource flag turns xAPI sending off.
    	if (context == null) return;

        if (!context.getResources().getBoolean(R.bool.isToSendXapiRequest)) {
            return;
        }

    	synchronized (this) {
    	if (xapiThread != null) {
    		if (xapiThread.isAlive()) {
                rerunRequested = true;
    			return;
    		}
    	}

        xapiThread = new Thread(){
            public void run() {
            	syncXapi();
            	boolean again;
            	// Reading and clearing the flag and nulling xapiThread in one locked step means a
            	// start call during the pass either finds a live thread and sets the flag, or
            	// finds none and starts its own worker.
            	synchronized (StatementSender.this) {
            		again = Boolean.TRUE.equals(rerunRequested);
            		rerunRequested = false;
            		xapiThread = null;
            	}
            	if (again) {
            		// Called after the lock is released; restarting through startXapiSync checks
            		// the context and flag again.
            		startXapiSync();
            	}
            }
        };

        xapiThread.start();
    	}
    }
	
	public void startQuizSync() {
		synchronized (this) {
		if (statementThread != null && statementThread.isAlive()) {
			quizRerunRequested = true;
			return;
		}
        statementThread = new Thread(){
            public void run() {
            	syncQuiz();
            	boolean again;
            	synchronized (StatementSender.this) {
            		// Same handoff as the xAPI worker: a request that arrived during the pass
            		// triggers one more worker.
            		again = quizRerunRequested;
            		quizRerunRequested = false;
            		statementThread = null;
            	}
            	if (again) {
            		startQuizSync();
            	}
            }
        };
		
        statementThread.start();
		}
	}
	
	public void startSync() {
		startQuizSync();
		startXapiSync();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		AppEvent event = (AppEvent) data;
	}
}
