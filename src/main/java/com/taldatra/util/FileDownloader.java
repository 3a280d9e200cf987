/*
 * Downloads URLs into files on background threads and reports outcomes to Observers as AppEvent
 * objects. init creates the shared instance that getInstance returns, and download runs a
 * DownloadTask on the AsyncTask thread pool. pendingUrls, guarded by synchronizing on the list,
 * keeps two tasks from fetching the same URL at once. A task claims the URL and downloadFile
 * fetches it. The URL is released in onPostExecute on success, or inside downloadFile on failure.
 */
package com.taldatra.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import app.download2.AppConstants;
import app.core.event.AppEvent;

import com.ascendlearning.navigate2ereader.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Observable;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Utility class for downloading binary files
 */
public class FileDownloader extends Observable {
	private static FileDownloader instance;
	final ArrayList<String> pendingUrls;
	private final Context context;

	/**
	 * An AsyncTask that carries a Context; setContext returns the task so the call can be chained
	 * into execute.
	 */
	public abstract class ContextTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		public Context context;

		public ContextTask<Params, Progress, Result> setContext(Context context) {
			this.context = context;
			return this;
		}
	}

	public FileDownloader(Context context) {
		this.pendingUrls = new ArrayList<String>();
		this.context = context;
	}

	/**
	 * Only the first call creates the instance, and later contexts are ignored until reset clears
	 * it.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new FileDownloader(context);
		}
	}

	/**
	 * setChanged must come first, or Observable.notifyObservers does nothing.
	 */
	final void notifyListeners(String urlType, Object data) {
		AppEvent event = new AppEvent(urlType, data);

		setChanged();
		notifyObservers(event);
		clearChanged();
	}

	public static FileDownloader getInstance() {
		return instance;
	}

	class DownloadTask extends ContextTask<Void, Void, String> {
		final String url;
		final String eventName;
		final String dirPath;
		final String fileName;
		final FileDownloader downloader;
		private File outputFile;

		DownloadTask(String url, String eventName, String dirPath, String fileName) {
			downloader = FileDownloader.this;
			this.url = url;
			this.eventName = eventName;
			this.dirPath = dirPath;
			this.fileName = fileName;
		}

		@Override
		protected String doInBackground(Void... params) {
			File userCacheDir = new File(dirPath);
			userCacheDir.mkdirs();
			outputFile = new File(userCacheDir, fileName);
			boolean claimed;
			// A URL is claimed only when its file is missing and no other task holds it. An
			// existing file counts as success without a download. A URL held by another task
			// returns "" and sends no event.
			synchronized (downloader.pendingUrls) {
				claimed = !outputFile.exists() && !downloader.pendingUrls.contains(url);
				if (claimed) {
					downloader.pendingUrls.add(url);
				}
			}
			if (claimed) {
				if (!downloader.downloadFile(url, outputFile, eventName)) {
					return "";
				}
				return url;
			} else {
				if (outputFile.exists()) {
					return url;
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String file) {
			// Runs on the main thread. A failed download has already sent failedToLoadFile from
			// the worker thread inside downloadFile.
			if (!file.equals("")) {
				synchronized (pendingUrls) {
					pendingUrls.remove(url);
				}
				notifyListeners(eventName, outputFile.getPath());
			}
			super.onPostExecute(file);
		}
	}

	final boolean downloadFile(String url, File file, String eventName) {
		try {
			URL myFileUrl = new URL(url);
			URLConnection conn = myFileUrl.openConnection();

			Resources res = context.getResources();
			// The Referer header is added only when both resource flags are on and the event is
			// one of the two image events.
			if (res.getBoolean(R.bool.ENABLE_MEDIA_PROXY)) {
				if (res.getBoolean(R.bool.addRefererHeader)) {
					if (eventName.equals("successLoadingCoverImage") || eventName.equals("successLoadingUserImage")) {
						conn.addRequestProperty(AppConstants.refererHeader, "http://qa-ebooks.example");
					}
				}
			}

			InputStream is = conn.getInputStream();
			BufferedInputStream bufferinstream = new BufferedInputStream(is);

			// The whole body is held in memory, growing from 5000 bytes, before the output file is
			// opened, so a read failure opens no output file.
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			try {
				int current = 0;
				while ((current = bufferinstream.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bufferinstream.close();
			}

			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			synchronized (pendingUrls) {
				pendingUrls.remove(url);
			}
			notifyListeners("failedToLoadFile", url);
			return false;
		}

		return true;
	}

	/**
	 * Reset the downloader
	 */
	public void reset() {
		// Clears only the static reference. This object and its running tasks keep working, and
		// the next init builds a fresh instance.
		instance = null;
	}

	public void download(String url, String dirPath, String fileName, String eventName) {
		new DownloadTask(url, eventName, dirPath, fileName).setContext(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
}
