/*
 * Holds one group read from a JSON object and writes it back out with the same keys. populate
 * fills the fields from the object, the getters and setters expose them, and toJson rebuilds a
 * JSONObject from them. The owners array is kept wrapped in SerializableJsonArray, and getOwners
 * and toJson unwrap it with getArray. The active flag and the member list are not read by populate
 * or written by toJson, so they change only through their setters.
 */
package com.tordenex.bookshelf.model;

import com.taldatra.util.SerializableJsonArray;
import com.tordenex.groups.GroupMember;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable {
	private String id;
	private String  title;
	private String  groupType;
	private String  lastModifiedTime;
	private SerializableJsonArray owners;
	private int totalSubscribers;
	private String groupCode;
	private boolean statusPending;
	private boolean active;
	private ArrayList<GroupMember> groups = new ArrayList<GroupMember>();


	/**
	 * id, title, groupType, owners and totalSubscribers are required, because getString,
	 * getJSONArray and getInt throw when a key is missing. The exception is caught and printed,
	 * and every field after the failing one keeps its previous value. groupCode and
	 * hasStatusPending use the opt methods, so a missing key gives an empty string and false.
	 */
	public void populate(JSONObject groupObject)
	{
		try {
			id = groupObject.getString("id");
			title = groupObject.getString("title");
			groupType =groupObject.getString("groupType");

			// Reset first so that a missing key leaves an empty string rather than the value from
			// an earlier populate call.
			lastModifiedTime = "";
			if(groupObject.has("lastModifiedTime"))
			{
				lastModifiedTime = groupObject.getString("lastModifiedTime");
			} 
			JSONArray ja = groupObject.getJSONArray("owners");
			owners  = new SerializableJsonArray( ja);
			totalSubscribers  = groupObject.getInt("totalSubscribers");
			groupCode = groupObject.optString("groupCode");
			statusPending =  groupObject.optBoolean("hasStatusPending");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public String getGroupCode() {
		return groupCode;
	}
	
	public ArrayList<GroupMember> getGroups() {
		return groups;
	}


	public String getId() {
		return id;
	}
	/**
	 * Requires populate to have reached the owners key. Until then owners is null and this call,
	 * like toJson, throws NullPointerException.
	 */
	public JSONArray getOwners() {
		return owners.getArray();
	}

	public String getTitle() {
		return title;
	}

	public String getGroupType() {
		return groupType;
	}
	public boolean hasStatusPending() {
		return statusPending;
	}
	
	
	public boolean isActive() {
		return active;
	}
	
	// setters
	public void setGroups(ArrayList<GroupMember> groups) {
		this.groups = groups;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setStatusPending(boolean status) {
		this.statusPending = status;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public JSONObject toJson()
	{
		JSONObject groupObject = new JSONObject();
		try
		{
			groupObject.put("id", id);
			groupObject.put("title", title);
			groupObject.put("groupType", groupType);
			// Always written, as an empty string when the input had no lastModifiedTime.
			groupObject.put("lastModifiedTime", lastModifiedTime);
			groupObject.put("owners", owners.getArray());
			groupObject.put("totalSubscribers",totalSubscribers);
			// Written only when it has non-blank text, so the empty string that optString gives
			// for a missing key is left out of the output.
			if(groupCode != null && groupCode.trim().length()>0) groupObject.put("groupCode", groupCode);
			if(statusPending) { // adding this key only if true.
				groupObject.put("hasStatusPending", statusPending);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return groupObject;
	}


}
