package com.taldatra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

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

	// JSONArray is not Serializable, so the wrapped array is written as its JSON text.
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(array.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			array = new JSONArray((String) in.readObject());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
