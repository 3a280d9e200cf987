/*
 * Adds a note's text to the AnnotationModel JSON, reading it with optString so a missing
 * "noteText" becomes an empty string instead of an error.
 */
package com.tordenex.reader.annotation.feeds;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteAnnotation extends AnnotationModel {

	private String noteText = "";

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json = super.toJson();
		try {
			json.put("noteText", noteText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getNoteText() {
		return noteText;
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		this.noteText = json.optString("noteText", "");
	}
}
