/*
 * Adds a label and a URL to the AnnotationModel JSON.
 */
package com.tordenex.reader.annotation.feeds;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlAnnotation extends AnnotationModel {

	//label
	String label;

	/**
	 * Package-private like label, so classes in this package can read and set both directly.
	 */
	String url;

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json = super.toJson();
		try {
			json.put("label", label);
			json.put("url", url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		try {
			// Both keys are required; a missing label throws before url is read, leaving url
			// unchanged.
			this.label = json.getString("label");
			this.url = json.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
