package app.bookshelf.data.model;

import java.util.Iterator;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.event.AppEvent;

/**
 * A bookmark of the current book. It keeps every field it was populated with, so the stored and
 * synced JSON is the bookmark as the reader and server gave it, with the local isDirty and
 * isDeleted flags. Observers (the bookmark list) get an AppEvent from notifyChange.
 */
public class Highlight extends Observable {

	private JSONObject fields = new JSONObject();
	private String id = "";
	private String chapterId = "";
	private String topicId = "";
	private String title = "";
	private boolean note;
	private boolean dirty;
	private boolean deleted;

	public void populate(JSONObject json) throws JSONException {
		fields = new JSONObject(json.toString());
		id = json.optString("id", "");
		chapterId = json.optString("chapterId", "");
		topicId = json.optString("topicId", "");
		title = json.optString("title", "");
		note = json.optBoolean("isNote", false);
		dirty = json.optBoolean("isDirty", false);
		deleted = json.optBoolean("isDeleted", false);
	}

	/**
	 * The bookmark's JSON with the current title and flags. Both the local store (false) and the
	 * server sync list (true) take every field, so includeAll does not narrow it.
	 */
	public JSONObject toJson(boolean includeAll) {
		JSONObject json = new JSONObject();
		try {
			Iterator<String> keys = fields.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				json.put(key, fields.get(key));
			}
			json.put("id", id);
			json.put("chapterId", chapterId);
			json.put("topicId", topicId);
			json.put("title", title);
			json.put("isDirty", dirty);
			json.put("isDeleted", deleted);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getId() {
		return id;
	}

	public String getChapterId() {
		return chapterId;
	}

	public String getTopicId() {
		return topicId;
	}

	/** The title; "" for an unnamed bookmark. */
	public String getName() {
		return title;
	}

	/** The title, as getName. */
	public String getData() {
		return title;
	}

	public boolean isNote() {
		return note;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void notifyChange(String name, Object value) {
		setChanged();
		notifyObservers(new AppEvent(name, value));
	}
}
