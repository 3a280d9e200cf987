/*
 * Holds one downloadable content entry read from JSON, tracks its download state, and tells
 * observers about changes. populate takes the required keys, defaults the optional ones,
 * normalises and possibly rewrites the download path, and may force downloadable off. toJson
 * writes all of it back, plus bookId and isbn from their setters, so an item can be stored and
 * reloaded. broadcastUpdate wraps a name and payload in an AppEvent for registered observers.
 */
package com.tordenex.main.bookshelf;

import java.io.Serializable;
import java.util.Observable;

import app.core.event.AppEvent;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem extends Observable implements Serializable {
	private String id;
	private String chapterId;
	private String spineId;
	private String thumb;
	private String title;
	private String topicId;
	private String type;
	private String url;
	private String dataUrl;
	private int downloadStatus = 0;
	private int startRange;
	private Boolean downloadable = false;
	private String widgetId;
	private String widgetType;
	private String launchFile;
	private int fileSize = 0;
	private String downloadUrl = "";
	private int level = 0;
	private long downloadId = 0;
	
	/**
	 * Not read by populate; only setBookId and setIsbn change these, and toJson emits them.
	 */
	private String bookId = "";
	private String isbn = "";
	private String subType = "";
	
	/**
	 * Returns "" when the key is absent, so optional string fields are not left null once populate
	 * gets past them.
	 */
	private String getOptionalString(String name, JSONObject item) throws JSONException {
		String value = "";
		
		if (item.has(name)) {
			value = item.getString(name);
		}
		
		return value;
	}
	
	/**
	 * Rewrites only when flag is set and the type matches. Example: widget-audio with
	 * "/a/clip.mp3" gives "/a/clip.zip". replace swaps every "mp3", so "/mp3/x.mp3" becomes
	 * "/zip/x.zip".
	 */
	private String resolveWidgetUrl(boolean flag, String downloadUrl, String type) {
		String url = downloadUrl;
		
		if (flag) {
			if (url.contains(".mp3") && type.equalsIgnoreCase("widget-audio")) {
				url = url.replace("mp3", "zip");
			} else if (url.contains(".mp4") && type.equalsIgnoreCase("widget-video")) {
				url = url.replace("mp4", "zip");
			}
		}
		
		return url;
	}
		
	/**
	 * Keys id through url are required; a missing one throws, is printed, and the fields after it
	 * keep their earlier values.
	 */
	public void populate(JSONObject content, boolean flag) {
		try {
			id        = content.getString("id");
			chapterId = content.getString("chapterId");
			spineId   = content.getString("spineId");
			thumb     = content.getString("thumb");
			title     = content.getString("title");
			topicId   = content.getString("topicId");
			type      = content.getString("type");
			url       = content.getString("url");
			
			if (content.has("startRange")) { 
				startRange = content.getInt("startRange");
			}
			
			downloadable = content.has("downloadable") ? content.getBoolean("downloadable") : false;
			fileSize = content.has("fileSize") ? content.getInt("fileSize") : 0;
			level    = content.has("level") ? content.getInt("level") : 0;
			
			// This local shadows the url field, which keeps the content url read above; only
			// downloadUrl gets the normalised path.
			String url = getOptionalString("downloadUrl", content);
			
			// An absent downloadUrl gives "", which also gets the slash and becomes "/";
			// "files/a.zip" becomes "/files/a.zip".
			if (url.indexOf("/") != 0) {
				url = "/" + url;
			}
			
			// When flag is set, audio and video widgets are downloaded as zip archives
			widgetId  = getOptionalString("widgetId", content);
			widgetType = getOptionalString("widgetType", content);
			
			// widgetType must be read first because the rewrite depends on it.
			downloadUrl = resolveWidgetUrl(flag, url, widgetType);

			launchFile = getOptionalString("launchFile", content);
			dataUrl    = getOptionalString("data_url", content);

			downloadStatus = content.has("downloadStatus") ?  content.getInt("downloadStatus") : 0;
			downloadId     = content.has("downloadId") ?  content.getLong("downloadId") : 0;
			subType        = content.optString("subType");
			
			// Checked last so it overrides any downloadable value read earlier.
			if (subType.equals("thirdpartyvideo")) {
				downloadable = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/** broadcast Event to Observers in the collection
     *
     * @param name String - name of event
     * @param eventData Object - any data to de delivered to the Observer
     */
	public void broadcastUpdate(String name, Object eventData) {
        AppEvent appEvent = new AppEvent(name, eventData);
		
    	// notifyObservers delivers only while the changed flag is set, so setChanged has to come
    	// first.
    	setChanged();
    	notifyObservers(appEvent);
    	clearChanged();
    }
	
	public String getChapterId() {
		return chapterId;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}
	
	public String getId() {
		return id;
	}
	
	public int getLevel() {
		return level;
	}
	
	public int getFileSize() {
		return fileSize;
	}
	
	public String getSpineId() {
		return spineId;
	}

	public String getSubType() {
		return subType;
	}

	public String getTitle() {
		return title;
	}

	public String getTopicId() {
		return topicId;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
	
	public Boolean getDownloadable() {
		return downloadable;
	}
	
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	
	/**
	 * The output uses populate's keys, including data_url and the resolved downloadUrl, so it can
	 * be read back; any field still null is left out by put.
	 */
	public String toJson() {
		JSONObject data = new JSONObject();
		
		try {
			data.put("id", id);
			data.put("chapterId", chapterId);
			data.put("spineId", spineId);
			data.put("thumb", thumb);
			data.put("title", title);
			data.put("topicId", topicId);
			data.put("type", type);
			data.put("url", url);
			data.put("downloadUrl", downloadUrl);
			data.put("fileSize", fileSize);
			data.put("level", level);
			data.put("downloadable", downloadable);
			data.put("widgetId", widgetId);
			data.put("widgetType", widgetType);
			data.put("launchFile", launchFile);
			data.put("data_url", dataUrl);

			data.put("downloadStatus", downloadStatus);
			data.put("downloadId", downloadId);
			
			data.put("isbn", isbn);
			data.put("bookId", bookId);
			data.put("startRange", startRange);
			data.put("subType", subType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return data.toString();
	}
}
