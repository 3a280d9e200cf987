package com.taldatra.util;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * Custom class that extends JSONArray and provides serialization capability
 */
public class SerializableJsonArray extends JSONArray implements Serializable {
	private transient JSONArray array;

	public SerializableJsonArray(JSONArray array) {
		super();
		this.array = array;
	}

	public JSONArray getArray() {
		return this.array;
	}
}
