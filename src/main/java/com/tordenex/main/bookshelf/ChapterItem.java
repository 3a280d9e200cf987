/*
 * Holds one chapter entry read from JSON and can write it back as a JSON string. parse needs every
 * key except startRange; a missing key throws, is printed, and leaves that field and the ones read
 * after it unchanged.
 */
package com.tordenex.main.bookshelf;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapterItem implements Serializable {
	/**
	 * Empty-string defaults keep every key present in toJson output, even after a partial parse.
	 */
	private String id = "";
	private String chapterId = "";
	private String spineId = "";
	private String thumb = "";
	private String title = "";
	private String topicId = "";
	private String type = "";
	private String url = "";
	private String dataUrl = "";
	private int startRange;
	private String widgetType = "";
	
	public void parse(JSONObject content) {
		try {
			id        = content.getString("id");
			chapterId = content.getString("chapterId");
			spineId   = content.getString("spineId");
			thumb     = content.getString("thumb");
			title     = content.getString("title");
			topicId   = content.getString("topicId");
			type      = content.getString("type");
			url       = content.getString("url");
			dataUrl   = content.getString("data_url");
			widgetType   = content.getString("widgetType");
			
			// An absent startRange leaves the previous value, which is 0 on a new object.
			if (content.has("startRange")) {
				startRange = content.getInt("startRange");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getChapterId() {
		return chapterId;
	}
	
	public String getId() {
		return id;
	}
	
	public String getSpineId() {
		return spineId;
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
	
	public String getWidgetType() {
		return widgetType;
	}
	
	/**
	 * A failed put is printed, and the keys added before it are still returned.
	 */
	public String toJson() {
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("id", id);
			obj.put("chapterId", chapterId);
			obj.put("spineId", spineId);
			obj.put("thumb", thumb);
			obj.put("title", title);
			obj.put("topicId", topicId);
			obj.put("type", type);
			obj.put("url", url);
			obj.put("widgetType", widgetType);
			obj.put("dataUrl", dataUrl);
			obj.put("startRange", startRange);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj.toString();
	}
}
