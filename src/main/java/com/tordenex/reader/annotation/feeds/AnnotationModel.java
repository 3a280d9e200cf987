/*
 * Holds one annotation's fields: ids, character range, type, owner, group list, state flags and
 * display values. It converts a subset of them to and from JSON. toJson writes twelve keys,
 * including rangeSpanId. fromJson reads fourteen optional keys plus the required id, and these
 * include isDirty, userId and deleted, which toJson does not write. As an Observable, it sends
 * tagged AppEvent objects to its observers through publishChange.
 */
package com.tordenex.reader.annotation.feeds;

import java.io.Serializable;
import java.util.Observable;

import app.core.event.AppEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationModel extends Observable implements Serializable {
	private String id;
	private String type;

	private Integer startRange;
	private String rangeSpanId;

	private Integer endRange;
	private String spineId;
	private String chapterId;
	private String userId;
	private Boolean flagged;
	private Boolean isDirty;
	private Boolean inSession;
	/**
	 * Transient, so Java serialization skips it and a deserialized model has null groups until
	 * setGroups or fromJson fills them.
	 */
	private transient JSONArray groups;
	private String topicId;
	private String topicName;
	private Boolean deleted;
	private int colorIndex;

	private String notes;
	private String displayText;
	private String owner;
	private String lastModifiedTime;
	private boolean selected;
 
	/**
	 * Defaults are an empty chapterId, deleted false, colorIndex -1 and selected false. Every
	 * other field starts null.
	 */
	public AnnotationModel() {
		super();
		this.chapterId = "";
		this.setDeleted(false);
		this.setColorIndex(-1);
		this.selected = false;
	}
	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}
	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}
	
	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	/**
	 * org.json's put with a null value drops the key, so null fields are left out of the result.
	 * If a put throws, the object built so far is still returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			json.put("chapterId", this.chapterId);
			json.put("spineId", this.spineId);
			json.put("topicId", this.topicId);
			json.put("rangeSpanId", this.rangeSpanId);
			json.put("endRange", this.endRange);
			json.put("startRange", this.startRange);
			json.put("type", this.type);
			json.put("owner", this.owner);
			json.put("groups", this.groups);
			json.put("lastModifiedTime", this.lastModifiedTime);
			json.put("inSession", this.inSession);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Every key except id is optional, and a missing key keeps the field's current value. Reads
	 * stop at the first exception. A missing id therefore leaves the whole model unchanged, and a
	 * non-numeric startRange stops the reads for every key after it.
	 */
	public void fromJson(JSONObject json) {
		try {
			this.id = json.getString("id");
			if (json.has("endRange"))
				this.endRange = json.getInt("endRange");
			if (json.has("chapterId"))
				this.chapterId = json.getString("chapterId");
			if (json.has("spineId"))
				this.spineId = json.getString("spineId");
			if (json.has("startRange"))
				this.startRange = json.getInt("startRange");
			if (json.has("topicId"))
				this.topicId = json.getString("topicId");
			if (json.has("type"))
				this.type = json.getString("type");
			if (json.has("inSession"))
				this.inSession = json.getBoolean("inSession");
			if (json.has("isDirty"))
				this.isDirty = json.getBoolean("isDirty");
			if (json.has("groups"))
				this.groups = json.getJSONArray("groups");
			if (json.has("userId"))
				this.userId = json.getString("userId");
			if (json.has("owner"))
				this.owner = json.getString("owner");
			if (json.has("lastModifiedTime"))
				this.lastModifiedTime = json.getString("lastModifiedTime");
			if (json.has("deleted"))
				this.deleted = json.getBoolean("deleted");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * notifyObservers delivers nothing unless setChanged was called first. Observers run at once
	 * on the calling thread and receive an AppEvent that wraps the tag and the data.
	 */
	public void publishChange(String tag, Object data) {
		AppEvent event = new AppEvent(tag, data);
		this.setChanged();
		this.notifyObservers(event);
		this.clearChanged();
	}
	

	/**
	 * Getters and Setters
	 */

	public String getChapterId() {
		return chapterId;
	}

	public String getNotes() {
		return notes;
	}

	/**
	 * Stays null unless setFlagged or fromJson supplies a value, and the same holds for
	 * getInSession and getFlagged.
	 */
	public Boolean getIsDirty() {
		return isDirty;
	}

	public Integer getEndRange() {
		return endRange;
	}

	public JSONArray getGroups() {
		return groups;
	}

	public String getId() {
		return id;
	}

	public Boolean getInSession() {
		return inSession;
	}

	public Boolean isDeleted() {
		return deleted;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public String getOwner() {
		return owner;
	}

	
	public String getTopicName() {
		return topicName;
	}

	public String getSpineId() {
		return spineId;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public Integer getStartRange() {
		return startRange;
	}

	public String getTopicId() {
		return topicId;
	}

	/**
	 * Returns the same field as getTopicId.
	 */
	public String getTopicIdValue() {
		return topicId;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getType() {
		return type;
	}

	public Boolean getFlagged() {
		return flagged;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setGroups(JSONArray groups) {
		this.groups = groups;
	}

	public void setDeleted(Boolean status) {
		this.deleted = status;
	}

	public void setFlagged(Boolean flagged) {
		this.flagged = flagged;
	}

	

}
