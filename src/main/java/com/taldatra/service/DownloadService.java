/*
 * Tracks book downloads queued in the platform DownloadManager, shows one progress notification
 * per download, and on completion either hands the model to the running app through a
 * ResultReceiver or moves files and updates the bookshelf database itself. Downloads arrive
 * through start intents or through restoreDownloads, which registers the service as an observer;
 * update then receives stored JSON records, and each becomes a NotificationModel checked against
 * its DownloadManager status. A Timer fires every 100 ms to poll progress, then drains deferred
 * removals and prunes installed downloads. activeModels, modelsById and progressBuilders are
 * shared by the timer thread, intents and receiver callbacks, with the download id cast to int as
 * the notification id. When the active list is found empty, the timer stops and the service stops
 * itself.
 */
package com.taldatra.service;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import app.core.event.AppEvent;
import app.download2.AppConstants;
import app.download2.NotificationHelper;
import app.download2.ServiceManager;
import app.download2.StorageKeys;
import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tordenex.bookshelf.model.NotificationModel;
import com.tordenex.main.OpenPageDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service implements Observer {

	/**
	 * Uses the runtime class name, so a subclass would log under its own name.
	 */
	private final String TAG = this.getClass().getName();

	private NotificationHelper notificationFactory;
	private OpenPageDatabaseHelper bookshelfManager;
	private DownloadManager downloadManager;

	/**
	 * Downloads currently tracked; the timer polls each one, and an empty list stops the timer and
	 * the service.
	 */
	private ArrayList<NotificationModel> activeModels;
	/**
	 * Models whose removal was requested while busy was true; drainDeferredRemovals removes them
	 * after the progress pass of a tick.
	 */
	private ArrayList<NotificationModel> deferredRemovals;

	/**
	 * Maps a DownloadManager id to the tracked instance, so cancel requests can find that instance
	 * from any model that carries the same id.
	 */
	private HashMap<Long, NotificationModel> modelsById;
	/**
	 * Keyed by the download id cast to int, the same value used as the notification id, so
	 * updateProgressNotification reuses the builder that posted the notification.
	 */
	private HashMap<Integer, android.app.Notification.Builder> progressBuilders;

	private android.app.Notification currentNotification;
	private android.app.Notification.Builder currentBuilder;

	/**
	 * Null means no polling; startProgressTimer only creates a timer while this is null.
	 */
	private Timer progressTimer = null;
	private AppUtils settingsHelper;

	/**
	 * True only during showDownloadProgress inside a tick. cancelDownloadNotification locks the
	 * same monitor as the tick, so another thread waits for the tick to end, and only cancels made
	 * during the tick (such as from handleDownloadFailed) see it true.
	 */
	private boolean busy = false;
	private ServiceManager networkManager;

	/**
	 * Incremented before each use, so the first request code is 1 and each cancel PendingIntent
	 * gets its own code.
	 */
	private int nextNotificationId = 0;
	/**
	 * Set by handleDownloadFailed and consumed by cancelDownloadNotification, so each recorded
	 * failure shows the failure notification once.
	 */
	private String lastError = null;
	private StoragePaths storagePaths;

	// Reason code of the last failed or paused download, used for the
	// notification text
	private int lastErrorCode = -1;

	/**
	 * Cancels the timer so no further tick touches the collections after the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (this.progressTimer != null) {
			this.progressTimer.cancel();
			this.progressTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; there is no binding.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The collections are created before any intent is handled, since handleIntent and the
		// timer read them without null checks.
		this.activeModels = new ArrayList<>();
		this.modelsById = new HashMap<>();
		this.deferredRemovals = new ArrayList<>();
		this.progressBuilders = new HashMap<>();
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// Creates the database helper singleton if it does not exist yet; both branches then take
		// the shared instance.
		if (OpenPageDatabaseHelper.getInstance() == null) {
			OpenPageDatabaseHelper.createInstance2(this);
			this.bookshelfManager = OpenPageDatabaseHelper.getInstance();

		} else {
			this.bookshelfManager = OpenPageDatabaseHelper.getInstance();
		}
		settingsHelper = AppUtils.getInstance();
		this.networkManager = ServiceManager.getInstance();

		this.notificationFactory = new NotificationHelper(this);
		this.storagePaths = StoragePaths.getInstance();
		try {
			// On API 26 and above the service is put in the foreground under id 1; any exception
			// is printed and creation continues.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification.Builder builder = new Notification.Builder(getApplicationContext(),
						"channelId");

				startForeground(1, builder.build());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after networkManager is assigned, because the receiver is installed on it.
		setupResultReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// With START_STICKY the system may restart the service with a null intent, which
		// handleIntent treats as a request to restore stored downloads.
		return Service.START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Clearing resultReceiver makes isReceiverReady false, so from then on completions and
		// cancels are finished by the service instead of being sent to the app.
		if (settingsHelper != null) {
			networkManager.destroyInstances();
			networkManager.resultReceiver = null;
		}
	}

	/**
	 * Returns the first active model whose book id equals the argument, or null when none matches.
	 */
	public NotificationModel findByBookName(String bookName) {

		for (int i = 0; i < activeModels.size(); i++) {
			NotificationModel model = activeModels.get(i);
			if (bookName.equals(model.getBookId())) {
				return model;
			}
		}
		return null;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only DOWNLOAD_DATA_FETCHED is handled; data must be an AppEvent or the cast throws.
		AppEvent appEvent = (AppEvent) data;
		if (appEvent.name.equals("DOWNLOAD_DATA_FETCHED")) {
			// Unregisters first, so a later fetch by the helper does not load the same records
			// again.
			this.bookshelfManager.removeObserver(this);
			@SuppressWarnings("unchecked")
			ArrayList<JSONObject> allDownloads = (ArrayList<JSONObject>) appEvent.data;
			// A null or empty result means nothing is left to track, so the service stops.
			if (allDownloads != null && allDownloads.size() > 0) {
				loadDownloads(allDownloads);
			} else {
				stopSelf();
			}
		}
	}

	// Load downloadIDs on service start
	private void loadDownloads(ArrayList<JSONObject> allDownloads) {
		// A record missing any key read with getLong or getString throws JSONException and is
		// skipped; the isbn is read with optString so its absence does not skip the record.
		int size = allDownloads.size();
		for (int i = 0; i < size; i++) {
			NotificationModel model;
			try {
				String bookId = allDownloads.get(i).getString(StorageKeys.bookIdKey);
				JSONObject data = allDownloads.get(i);
				model = new NotificationModel();
				model.setBookId(bookId);
				model.setDownloadId(data.getLong(StorageKeys.downloadIdKey));
				model.setIsbn(data.optString(StorageKeys.isbnKey));
				model.setBookDetailDownloadId(data.getLong(StorageKeys.bookDetailDownloadIdKey));
				model.setSaveSyncDownloadId(data.getLong(StorageKeys.saveSyncDownloadIdKey));
				model.setSearchDownloadId(data.getLong(StorageKeys.searchDownloadIdKey));
				model.setBookTitle(data.getString(StorageKeys.bookTitleKey));
				model.setCoverPath(storagePaths.getCoverPath(bookId));
				checkDownloadStatus(model);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void handleIntent(Intent intent) {
		// A null intent (sticky restart) or an intent with no action both fall back to restoring
		// stored downloads.
		if (intent == null) {
			restoreDownloads();
		} else {
			String action = intent.getAction();
			if (action != null)
				switch (action) {
					case "com.taldatra.openpage.action_start_download": {
						NotificationModel model = intent.getParcelableExtra("NotificationModel");
						if (model != null) {
							// A start request with no model extra is ignored.
							showDownloadNotification(model, ++this.nextNotificationId);
						}
						break;
					}
					case "com.taldatra.openpage.action_start_download_reboot":
						// Reload the stored downloads.
						restoreDownloads();
						break;
					case "com.taldatra.openpage.action_cancel_download": {
						NotificationModel model = intent.getParcelableExtra("NotificationModel");
						// Code 127 lets cancelDownloadNotification report the cancel to the app
						// when it is running, or remove the download itself.
						cancelDownloadNotification(model, 127);
						break;
					}
					default:
						break;
				}
			else
				restoreDownloads();
		}
	}
	
	private void restoreDownloads() {
		// Registers before asking for the load, so the result delivered to update is not missed.
		this.bookshelfManager.addObserver(this);
		this.bookshelfManager.loadDownloads(true);
	}

	
	/**
	 * Re-attaches a stored download by its DownloadManager status. Successful, with update status
	 * other than 2, completes it; failed registers it and runs the failure path; running or paused
	 * marks update status 3 and resumes tracking with a notification. Any other status, or no row
	 * for the id, leaves the model untracked.
	 */
	private void checkDownloadStatus(NotificationModel model){
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(model.getDownloadId());
		Cursor cursor = this.downloadManager.query(query);
		if(cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int status = cursor.getInt(columnIndex);
			if (status == DownloadManager.STATUS_SUCCESSFUL && model.getUpdateStatus() != 2){
				// check if download completed and is not update required.
				onDownloadComplete(model);

			}else if(status == DownloadManager.STATUS_FAILED){
					// add file to active model and  add modelById  in case download is failed.
				 if(!this.activeModels.contains(model))
					 this.activeModels.add(model);
				if(!this.modelsById.containsKey(model.getDownloadId()) )
					this.modelsById.put(model.getDownloadId(),model);
					// Runs after registration so that cancelDownloadNotification can find the
					// model in modelsById.
					handleDownloadFailed(model,"DOWNLOAD_FAILED");
			}else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED){
				// track the running or paused download again.
				model.setUpdateStatus(3);
				if(!this.activeModels.contains(model))
				this.activeModels.add(model);
				if(!this.modelsById.containsKey(model.getDownloadId()))
					this.modelsById.put(model.getDownloadId(),model);
				showDownloadNotification(model, ++this.nextNotificationId);
			}
		}
		cursor.close();
	}

	/**
	 * Posts the downloading notification with the cover, title and a cancel action, records the
	 * builder and model under the download id, and makes sure the timer is running.
	 */
	private void showDownloadNotification(NotificationModel model,int trackingcode) {

		if (model != null) {

			if (!this.activeModels.contains(model))
				this.activeModels.add(model);
			this.currentBuilder = this.notificationFactory.buildNotification(model.getBookId(),
					loadCover(model.getCoverPath()), model.getBookTitle());
			this.currentBuilder.setContentText(getResources()
					.getString(R.string.DOWNLOADING_NOTIFICATION_TXT));

			// Add cancel button to notification
			Intent cancelIntent = new Intent("com.taldatra.openpage.action_cancel_download");
			cancelIntent.setClass(this, DownloadService.class);
			cancelIntent.putExtra("NotificationModel", model);
			// PendingIntents with equal intents and request codes are treated as one, so the
			// distinct trackingcode keeps each download's cancel action separate, while
			// FLAG_UPDATE_CURRENT refreshes the model extra.
			PendingIntent cancelPendingIntent = PendingIntent.getService(this, trackingcode,
					cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			this.currentBuilder.addAction(R.drawable.ic_close_icon,
					this.getResources().getString(R.string.CANCEL_CAPS), cancelPendingIntent);
			this.currentNotification = this.currentBuilder.build();
			// The long download id is cast to int; progress updates, success and cancel use the
			// same cast, so they all address this notification.
			this.notificationFactory.getNotificationManager().notify( (int) model.getDownloadId(), this.currentNotification);
			// Add current notification to progressBuilders map
			this.progressBuilders.put( (int) model.getDownloadId(), this.currentBuilder);
			this.modelsById.put(model.getDownloadId(), model);
			startProgressTimer();
		}
	}

	private void startProgressTimer() {
		// Starts a single timer only when there is something to poll; a second call while it runs
		// does nothing.
		if (this.activeModels != null && this.activeModels.size() > 0 && this.progressTimer == null) {
			this.progressTimer = new Timer();
			this.progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Holds the service monitor for the whole tick, so synchronized
					// cancelDownloadNotification calls from other threads wait until the tick
					// ends.
					synchronized (DownloadService.this) {
						// while busy, cancel requests are deferred
						busy = true;
						// check the downloads status and show the notifications and
						// progress bar
						showDownloadProgress();

						// Cleared before draining, then deferred removals run, then installed
						// downloads are pruned; both steps may stop the timer and service through
						// cleanupIfEmpty.
						busy = false;

						// Fire all the pending removal requests.
						drainDeferredRemovals();
						// Remove the downloads that are already installed.
						pruneFinishedDownloads();
					}

				}
			}, 0, 100);
		}
	}

	/**
	 * Cancelling from inside a timer task lets the current run finish and schedules no more runs;
	 * pending removals are dropped and the service stops itself.
	 */
	private void stopProgressTimer() {
		if (this.progressTimer != null) {
			this.progressTimer.cancel();
			this.progressTimer = null;
		}
		if (this.deferredRemovals != null) {
			this.deferredRemovals.clear();
		}
		this.stopSelf();
	}

	private void showDownloadProgress() {
		// The size is read once; an exception for one index is printed and the loop goes on with
		// the next.
		int size = activeModels.size();
		Log.i(this.TAG, "called showDownloadProgress size:" + activeModels.size());
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				try {
					NotificationModel model = this.activeModels.get(i);
					if (model != null) {
						Log.i(this.TAG,
								"called showDownloadProgress & book name:" + model.getBookTitle() + ": id :" + (int) model.getDownloadId()
										+ " Size of list " + activeModels.size());
						// Update status 2 models first sync the status of their search download.
						if (model.getUpdateStatus() == 2) {
							this.syncDownloadStatus(model);
						}
						
						// Example: 300 of 1200 bytes gives 25, so updateProgress runs; 100 with
						// update status other than 2 completes the download; 100 with status 2
						// only updates; 0 does nothing.
						int progress = this.queryProgress(model);
						model.setProgress(progress);
						if (progress > 0 && progress < 100) {
							this.updateProgress(model, progress);
						} else if (progress >= 100 && model.getUpdateStatus() != 2) {
							this.onDownloadComplete(model);
						} else if (progress >= 100) {
							this.updateProgress(model, progress);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void updateProgress(NotificationModel model, int progress) {
		// Models already dropped from the active list are not updated. Code 122 goes to the app
		// only when it is running with a receiver, but the notification is updated either way.
		if (this.activeModels.contains(model)) {
			if (this.networkManager.isAppRunning(this) && isReceiverReady()) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("NotificationModel", model);
				sendToReceiver(bundle, 122);
			}
			updateProgressNotification(this.progressBuilders.get((int) model.getDownloadId()), progress, 
					(int) model.getDownloadId());
		}
	}

	private boolean isReceiverReady() {
		return this.networkManager != null && this.networkManager.resultReceiver != null;
	}

	private void setupResultReceiver() {
		// The Handler is created in onCreate, so results are delivered on the main thread's
		// looper.
		this.networkManager.backupReceiver = new ResultReceiver(new Handler()) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
					case 128: {
						NotificationModel modelToCancel = resultData.getParcelable("NotificationModel");

						// find the model from service list
						NotificationModel serviceModel = findByBookName(modelToCancel.getBookId());
						// Code 128 drops the model without sending a cancel message back to the
						// app.
						cancelDownloadNotification(serviceModel, 128);
						break;
					}
					case 130: {
						drainActiveDownloads();
						break;
					}
					default:
						break;
				}
			}
		};
	}

	/*
	  * Remove the downloads
	 */
	private void drainActiveDownloads() {
		// Cancels the first active model with code 127 and recurses only if that removed it from
		// the list. A removal that is deferred because busy is true, or a null head, ends the
		// recursion, so depth is at most the number of active models.
		NotificationModel modelToRemove = null;
		boolean worked = false;
		if (this.activeModels != null && this.activeModels.size() > 0) {
			modelToRemove = this.activeModels.get(0);
			if (modelToRemove != null) {
				cancelDownloadNotification(modelToRemove, 127);
				worked = !this.activeModels.contains(modelToRemove);
			}
		}
		// Runs on each pass, so the timer and service stop once the list is found empty.
		this.cleanupIfEmpty();
		if (worked) {
			this.drainActiveDownloads();
		}
	}

	/**
	 * Cancels the download of the model and removes its notification.
	 */
	private synchronized void cancelDownloadNotification(NotificationModel model, int code) {

		// A null model is ignored entirely, including its notification.
		if (model != null) {
			// remove model from active model list onCancel
			NotificationModel serviceModel = this.modelsById.get(model.getDownloadId());
			if (serviceModel != null) {
				NotificationModel modelToRemove;
				// Without code 128, the app is told with code 127 when it is running with a
				// receiver; otherwise the download is removed now, or deferred while busy is true.
				if (code != 128) {
					if (this.networkManager.isAppRunning(this) && isReceiverReady()) {
						Bundle bundle = new Bundle();
						bundle.putParcelable("NotificationModel", serviceModel);
						sendToReceiver(bundle, 127);
						modelToRemove = serviceModel;
						this.activeModels.remove(modelToRemove);
						this.modelsById.remove(modelToRemove.getDownloadId());
					} else {
						modelToRemove = serviceModel;
						// check if service is not
						// busy then removing download on cancel
						// other wise add to deferreremoval list to perform
						// action later when service become free
						if (!busy) {
							removeDownload(modelToRemove);
						} else {
							if (!this.deferredRemovals.contains(modelToRemove)) {
								this.deferredRemovals.add(modelToRemove);
							}
						}
					}
				} else {
					// Code 128 comes from the app itself, so the model is only dropped from
					// tracking.
					modelToRemove = serviceModel;
					this.activeModels.remove(modelToRemove);
					this.modelsById.remove(modelToRemove.getDownloadId());
				}
			}
			int notificationId = (int) model.getDownloadId();
			Log.i(this.TAG, "called cancelDownloadNotification & book name:" + model.getBookTitle()
					+ " & ID:" + notificationId + " Size of list "
					+ this.activeModels.size());
			// Builder and notification are removed even when the model was not tracked.
			this.progressBuilders.remove(notificationId);
			Log.i(this.TAG, "called cancelDownloadNotification after stop foreground & book name:"
					+ model.getBookTitle() + " & ID:" + notificationId + " Size of list "
					+ this.activeModels.size());
			this.notificationFactory.getNotificationManager().cancel(notificationId);


			// A failure recorded just before, as by handleDownloadFailed, turns the cancel into a
			// failure notification.
			if (this.lastError != null && this.lastError.equals("DOWNLOAD_FAILED")) {
				showDownloadFailed(model);
				this.lastError = null;
			}

		}
	}

	private void cleanupIfEmpty() {
		// drop a lone null entry left in the list
		int size = this.activeModels.size();
		if (size == 1) {
			if (this.activeModels.get(0) == null) {
				this.activeModels.removeAll(Collections.singleton(null));
			}
		}

		// An empty list stops the timer and the service.
		if (size < 1) {
			this.stopProgressTimer();
		}
	}

	private void showDownloadSuccess(NotificationModel model) {
		if (model != null) {
			// Same int id as the downloading notification, so the success text replaces it.
			final int notificationId = (int) model.getDownloadId();
			this.currentBuilder = this.notificationFactory.buildNotification(model.getBookId(),
					loadCover(model.getCoverPath()), model.getBookTitle());
			this.currentBuilder.setContentText(getResources()
					.getString(R.string.DOWNLOAD_SUCCESS_NOTIFICATION_TXT));
			this.currentNotification = this.currentBuilder.build();

			this.notificationFactory.getNotificationManager().notify(notificationId, this.currentNotification);
			this.progressBuilders.remove(notificationId);

			// Runs on the main looper and clears the success notification one second later.
			new Handler(getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// remove the notification
					notificationFactory.getNotificationManager().cancel(notificationId);
				}
			}, 1000);
		}
	}

	private void showDownloadFailed(NotificationModel model) {
		if (model != null) {
			this.currentBuilder = this.notificationFactory.buildNotification(model.getBookId(),
					loadCover(model.getCoverPath()), model.getBookTitle());

			// Code 127 branch lastErrorCode comes from queryProgress; insufficient space appends
			// the storage text to the failure text.
			if(this.lastErrorCode!= -1 && lastErrorCode == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
				this.currentBuilder.setContentText(getResources()
						.getString(R.string.DOWNLOAD_FAILED_NOTIFICATION_TXT) +
						getResources().getString(R.string.INSUFFICIENT_STORAGE_NOTIFICATION_TXT));
			} else {
				this.currentBuilder.setContentText(getResources()
						.getString(R.string.DOWNLOAD_FAILED_NOTIFICATION_TXT));
			}
			this.currentNotification = this.currentBuilder.build();

			// Every failure uses the fixed id 12345, so a new failure replaces the previous
			// failure notification.
			this.notificationFactory.getNotificationManager().notify(12345, this.currentNotification);
		}

	}

	private void updateProgressNotification(android.app.Notification.Builder builder, int progress, int notificationId) {
		if (builder != null) {
			// update progress bar view
			builder.setProgress(100, progress, false);
			builder.setContentInfo(progress + "%");
			builder.setOngoing(true);

			// lastErrorCode is one field for all downloads, so the text follows the most recent
			// queryProgress result; 1 means the download is paused waiting for network or to
			// retry.
			if (this.lastErrorCode!= -1 && this.lastErrorCode == 1) {
				builder.setContentText(getResources().getString(R.string.WAITING_FOR_INTERNET));
			} else {
				builder.setContentText(getResources()
						.getString(R.string.DOWNLOADING_NOTIFICATION_TXT));
			}
			this.currentNotification = builder.build();
			this.notificationFactory.getNotificationManager().
					notify(notificationId, this.currentNotification);
		}
	}

	/**
	 * Removes a cancelled download. Both branches take the model out of deferredRemovals, which
	 * drainDeferredRemovals needs in order to move to the next one. The finally block cleans the
	 * book directory even after an exception.
	 */
	private void removeDownload(NotificationModel model) {

		String bookName = model.getBookId();
		try {

			// With updateRequiredOnType -1 only this book's tracking and record are dropped;
			// otherwise every active download with the same isbn is removed.
			if (model.getUpdateRequiredOnType() == -1) {
				// remove model from list on uninstall
				this.activeModels.remove(model);
				this.modelsById.remove(model.getDownloadId());
				this.bookshelfManager.updateDownloadStatus(0, bookName);

				// remove from download manager also
				long idToRemove = model.getDownloadId();
				this.bookshelfManager.deleteDownloadByBook(bookName);
				// Counted after this book's record is deleted, so the DownloadManager entry and
				// search file are removed only when no other book still uses the isbn.
				int count = this.bookshelfManager.countDownloadsForIsbn(model.getIsbn());
				if (count == 0) {
					this.downloadManager.remove(idToRemove);
					this.deleteDownloadFile(model);
				}
				this.deferredRemovals.remove(model);
				return;
			}
			removeDuplicateDownloads(model);
			this.deferredRemovals.remove(model);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cleanDownloadDir(bookName, false);
		}
	}

	private android.graphics.Bitmap loadCover(String coverPath) {
		// A null path gives a null icon; an unreadable file falls back to the placeholder cover.
		Bitmap icon = null;
		if (coverPath != null) {
			if (BitmapFactory.decodeFile(coverPath) != null)
				icon = BitmapFactory.decodeFile(coverPath);
			else
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.no_cover);
		}
		return icon;
	}

	private void onDownloadComplete(NotificationModel model) {
		Log.i(this.TAG, "AperformDownloadComplete called" + model.getIsbn());
		// The success notification is shown before either branch, so it appears whether or not the
		// app is running.
		this.showDownloadSuccess(model);
		// A running app with a receiver finishes the work itself after code 123; otherwise the
		// service moves files and updates the database.
		if (this.networkManager.isAppRunning(this) && isReceiverReady()) {
			Log.i(this.TAG, "App Running event for PERFORM_DOWNLOAD_COMPLETE_EVENT");
			Bundle bundle = new Bundle();
			bundle.putParcelable("NotificationModel", model);
			sendToReceiver(bundle, 123);

			this.activeModels.remove(model);
			this.modelsById.remove(model.getDownloadId());

		} else {
			// app is not running, so finish the download here
			String isbn = model.getIsbn();
			Log.i(this.TAG, "App not Running event for PERFORM_DOWNLOAD_COMPLETE_EVENT");
			// Moves the temp book file into place before the status is marked 1.
			this.finalizeDownload(isbn);
			model.setDownloadStatus(1);
			this.bookshelfManager.updateDownloadStatus(1,
					model.getBookId());
			model.setUpdateStatus(1);
			this.notifyDownloadStatus(model);
			this.activeModels.remove(model);
			this.modelsById.remove(model.getDownloadId());
			// The ids are reset only after removal from modelsById, which still needs the old id
			// as the key.
			model.setDownloadId(0);
			model.setSearchDownloadId(0);
			model.setUpdateRequiredOnType(-1);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("updateRequiredOnType", -1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			bookshelfManager.updateBookExtraParam(model.getBookId(), "updateRequiredOnType", jsonObject);

			// If the search database was downloaded, it is moved into place and its status set,
			// here and for the other books with the same isbn.
			Boolean isSearchDbDownloaded = this.bookshelfManager.isSearchDbDownloaded(isbn);

			if (isSearchDbDownloaded) {
				// save the search db file to original path
				this.moveToLibrary(isbn);
				model.setSearchDbStatus(1);
				this.bookshelfManager.updateSearchDbStatus(1, model.getBookId());
			}
			// Other active books with the same isbn are marked complete the same way, since the
			// isbn decides the finalized file paths.
			for (int i = 0; i < this.activeModels.size(); i++) {
				NotificationModel modelInList = this.activeModels.get(i);
				if (isbn.equals(modelInList.getIsbn())) {

					modelInList.setDownloadStatus(1);
					this.bookshelfManager.updateDownloadStatus(
							1, modelInList.getBookId());

					if (isSearchDbDownloaded) {
						modelInList.setSearchDbStatus(1);
						this.bookshelfManager.updateSearchDbStatus(
								1, modelInList.getBookId());
					}

					modelInList.setUpdateStatus(1);
					modelInList.setUpdateRequiredOnType(-1);
					// Removed from the map before the id is zeroed, for the same key reason as
					// above.
					this.modelsById.remove(modelInList.getDownloadId());
					modelInList.setDownloadId(0);
					modelInList.setSearchDownloadId(0);
					JSONObject jsonObjectNew = new JSONObject();
					try {
						jsonObjectNew.put("updateRequiredOnType", -1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					this.bookshelfManager.updateBookExtraParam(modelInList.getBookId(), "updateRequiredOnType", jsonObjectNew);
					this.activeModels.remove(i);
					// Step back after remove(i) so the element that shifts into index i is
					// checked. Example: A and B share an isbn; removing A at 0 moves B to 0, and
					// i-- makes the next pass read 0.
					i--;

				}
			}
		}
	}

	/**
	 * Sends code 124 on every pass, then removes the head of the deferred list and recurses until
	 * it is empty or its head is null.
	 */
	private void drainDeferredRemovals() {
		if (this.networkManager.isAppRunning(this) && isReceiverReady()) {
			Bundle bundle = new Bundle();
			sendToReceiver(bundle, 124);
		}
		NotificationModel modelToRemove = null;
		boolean worked = false;
		if (this.deferredRemovals != null && this.deferredRemovals.size() > 0) {
			modelToRemove = this.deferredRemovals.get(0);
			if (modelToRemove != null) {
				worked = true;
				this.removeDownload(modelToRemove);
			}
		}

		this.cleanupIfEmpty();
		if (worked) {
			this.drainDeferredRemovals();
		}
	}

	/**
	 * Sends code 129, then removes the first active model whose install status is 1 and update
	 * status is not 2, recursing until none remains. One model is removed per pass so the index
	 * loop never runs over a shifted list.
	 */
	private void pruneFinishedDownloads() {
		if (this.networkManager.isAppRunning(this) && isReceiverReady()) {
			Bundle bundle = new Bundle();
			sendToReceiver(bundle, 129);
		}
		NotificationModel modelToRemove = null;
		boolean worked = false;
		int size = this.activeModels.size();
		for (int i = 0; i < size; i++) {

			NotificationModel model = this.activeModels.get(i);
			if (model != null) {
				if (1 == model.getInstallStatus()
						&& model.getUpdateStatus() != 2) {
					worked = true;
					modelToRemove = model;
					break;
				}
			}

		}
		if (worked) {
			this.activeModels.remove(modelToRemove);
			this.modelsById.remove(modelToRemove.getDownloadId());
		}
		this.cleanupIfEmpty();

		if (worked) {
			this.pruneFinishedDownloads();
		}
	}

	private void notifyDownloadStatus(NotificationModel model) {
		if (this.networkManager.isAppRunning(this) && this.isReceiverReady()) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("NotificationModel", model);
			sendToReceiver(bundle, 121);
		} else {
			// With no receiver, a finished non-update download has its stored download record
			// deleted.
			if (model.getDownloadStatus() == 1
					&& model.getUpdateStatus() != 2) {
				this.bookshelfManager.deleteDownloadByBook(model.getBookId());
			}
		}
	}

	/**
	 * Returns whole percent: current*100/total in long arithmetic, e.g. 512 of 2048 bytes gives
	 * 25. It returns 0 for a missing row, an unknown or zero total, a failure, or an exception.
	 */
	private int queryProgress(NotificationModel model) {
		Cursor cursor = null;
		try {
			DownloadManager.Query query = new DownloadManager.Query();
			long idToRemove = model.getDownloadId();
			query.setFilterById(idToRemove);
			cursor = this.downloadManager.query(query);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long current = cursor.getLong(cursor
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				long total = cursor.getLong(cursor
						.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				int downloadStatus = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				int reason = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_REASON));

				// A failure is recorded with its reason, keeps the insufficient space code for the
				// failure text, and runs the failure path.
				if (downloadStatus == DownloadManager.STATUS_FAILED) {
					FirebaseCrashlytics.getInstance().recordException(new Throwable("Reason for downloading failed:" + reason));
					if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
						this.lastErrorCode = DownloadManager.ERROR_INSUFFICIENT_SPACE;
					} else {
						this.lastErrorCode = -1;
					}
					this.handleDownloadFailed(model, "DOWNLOAD_FAILED");
					return 0;
				}

				if (total <= 0) {
					return 0;
				}

				// Paused for network or retry sets code 1 for the waiting text; any other state
				// except success clears it, and success leaves it as it was.
				if (downloadStatus!= DownloadManager.STATUS_SUCCESSFUL) {
					if(downloadStatus == DownloadManager.STATUS_PAUSED) {
						if (reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK
								|| reason == DownloadManager.PAUSED_WAITING_TO_RETRY) {
							this.lastErrorCode = 1;
						} else {
							this.lastErrorCode = -1;
						}
					}else{
						lastErrorCode = -1;
					}
				}
				return (int) ((current * 100) / total);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return 0;
	}

	private void handleDownloadFailed(NotificationModel model, String errorText) {
		// Set before cancelling, so the cancel below shows the failure notification.
		this.lastError = errorText;

		// A running app gets code 125 with the model, error text and current busy flag; otherwise
		// the download is cancelled with code 127.
		if (this.networkManager.isAppRunning(this) && isReceiverReady()) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("NotificationModel", model);
			bundle.putString("DOWNLOAD_FAILED", errorText);
			bundle.putBoolean("busy_flag", this.busy);
			sendToReceiver(bundle, 125);
		} else {
			cancelDownloadNotification(model, 127);
		}
	}

	/**
	 * Deletes every entry in the book directory except the notification icon named bookId plus the
	 * png extension. A missing directory returns at once; isFailed true deletes nothing.
	 */
	private void cleanDownloadDir(String bookId, Boolean isFailed) {

		String notificationIconName = bookId + AppConstants.pngExtension;
		String bookPath = this.storagePaths.getBookDirectory(bookId);
		File bookDir = new File(bookPath);
		File[] zipFiles = bookDir.listFiles();
		if (zipFiles == null) {
			return;
		}

		for (int i = 0; i < zipFiles.length; i++) {
			// keep the notification icon, delete the rest
			if (!zipFiles[i].getName().equals(notificationIconName) && !isFailed) {
				zipFiles[i].delete();
			}
		}
	}

	private void sendToReceiver(Bundle bundle, int code) {
		// Callers check isReceiverReady first, because onTaskRemoved can clear resultReceiver.
		this.networkManager.resultReceiver.send(code, bundle);
	}

	// Converting book database files from temp path to original path
	private void finalizeDownload(String isbn) {
		// Moves the temp book file to its final path inside the isbn's subdirectory.
		String tempPath = this.storagePaths.getTempBookPath(isbn);
		String originalPath = this.storagePaths.getBookPath(isbn);
		String epubDirectory = this.storagePaths.getSubDirectory(isbn);
		this.renameIfExists(epubDirectory, tempPath, originalPath);
	}

	// Converting search database files from temp path to original path
	private void moveToLibrary(String isbn) {
		// Moves the temp search database file to its final path.
		String tempPath = this.storagePaths.getTempDatabasePath(isbn);
		String originalPath = this.storagePaths.getDatabasePath(isbn);
		String epubDirectory = this.storagePaths.getSubDirectory(isbn);
		this.renameIfExists(epubDirectory, tempPath, originalPath);
	}

	private void renameIfExists(String epubDirectory, String tempPath, String originalPath) {
		File databaseDir = new File(epubDirectory);

		// Renames only when both the subdirectory and the temp file exist; otherwise nothing
		// changes.
		if (databaseDir.exists()) {
			File tempFile = new File(tempPath);
			File latestFile = new File(originalPath);
			if (tempFile.exists()) {
				tempFile.renameTo(latestFile);
			}
		}
	}

	/**
	 * Removes every active download with the same isbn as the argument, including the argument
	 * itself, and cleans up their records, DownloadManager entries and files.
	 */
	private void removeDuplicateDownloads(NotificationModel pausedModel) {
		String isbnToCheck = pausedModel.getIsbn();
		int size = this.activeModels.size();
		for (int i = 0; i < size; i++) {
			NotificationModel model = this.activeModels.get(i);
			if (model.getIsbn().equals(isbnToCheck)) {
				String bookID = model.getBookId();
				this.activeModels.remove(model);
				this.modelsById.remove(model.getDownloadId());
				// Stepping back and shrinking size after each removal keeps the index in bounds
				// and checks the element that shifted into place.
				i--;
				size--;
				this.bookshelfManager.updateDownloadStatus(
						0, bookID);
				long idToRemove = model.getDownloadId();
				this.bookshelfManager.deleteDownloadByBook(bookID);
				// Failures while deleting files or DownloadManager entries are printed per model,
				// so the remaining matches are still processed.
				try {
					deleteDownloadFile(model);
					this.downloadManager.remove(idToRemove);
				} catch (Exception e) {
					e.printStackTrace();
				}
				cleanDownloadDir(bookID, false);
			}
		}
	}

	/**
	 * Checks the search download for an update: failure sets search status 0, success sets 1, and
	 * no row with update status 2 sets 0, each then reported. Pending or running leaves everything
	 * unchanged.
	 */
	private void syncDownloadStatus(NotificationModel model) {
		Cursor cursor = null;
		try {
			// get the download list for a particular id
			DownloadManager.Query query = new DownloadManager.Query();
			long idToRemove = model.getSearchDownloadId();
			query.setFilterById(idToRemove);
			cursor = this.downloadManager.query(query);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

				if (status == DownloadManager.STATUS_FAILED) {
					model.setSearchDbStatus(0);
					this.bookshelfManager.updateSearchDbStatus(
							0, model.getBookId());
					notifyDownloadStatus(model);
				} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
					// check if download is successfull
					model.setSearchDbStatus(1);
					this.bookshelfManager.updateSearchDbStatus(1,
							model.getBookId());
					notifyDownloadStatus(model);
				}
			} else {
				// no download entry is left for an update, so mark the
				// search database as not downloaded
				if (model.getUpdateStatus() == 2) {
					model.setSearchDbStatus(0);
					this.bookshelfManager.updateSearchDbStatus(
							0, model.getBookId());
					notifyDownloadStatus(model);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

	}

	private void deleteDownloadFile(NotificationModel pausedModel) {
		String bookID = pausedModel.getBookId();
		// Update downloads remove the search download from DownloadManager; others delete the temp
		// search database file.
		if (pausedModel.getUpdateStatus() == 2) {
			long idToRemove = pausedModel.getSearchDownloadId();
			this.downloadManager.remove(idToRemove);
		} else {
			String path = this.storagePaths.getTempDatabasePath(pausedModel.getIsbn());
			Log.d("launchBookIssueLog", "Storage path in download service for search DB=" + path);
			File directory = new File(path);
			directory.delete();
		}
		// The search status is reset to 0 in the model and the database in both cases.
		pausedModel.setSearchDbStatus(0);
		this.bookshelfManager.updateSearchDbStatus(0, bookID);
	}

}
