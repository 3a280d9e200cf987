/*
 * Holds one membership record parsed from JSON and written back with the same keys. populate
 * requires type and expiry and reads the other keys only when present, so absent ones keep the
 * field defaults: empty strings, enabled true and rank -1. toJson writes every field, defaults
 * included.
 */
package com.tordenex.bookshelf.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.download2.AppConstants;

public class Membership implements Serializable {
	
	private String type="";
	private String name="";
	private String expiry="";
	private String userId ="";
	private String status ="";
	private Boolean enabled = true;
	private int rank = -1;

	
	public void populate(JSONObject obj)
	{
		try {
			
			if(obj.has("userId"))  userId = obj.getString("userId");
			
			// A missing type throws. The catch prints the exception, and name, expiry, status and
			// the two AppConstants keys are then skipped, keeping their earlier values. A missing
			// expiry likewise skips everything read after it.
			type =obj.getString("type"); 
			
			if(obj.has("name")) name = obj.getString("name"); 
			
			expiry = obj.getString("expiry");
			
			if(obj.has("status"))  status = obj.getString("status");
			
			if(obj.has(AppConstants.drmMobileKey))
				enabled = obj.getBoolean(AppConstants.drmMobileKey);
			
			if(obj.has(AppConstants.maxBorrowsKey))
				rank = obj.getInt(AppConstants.maxBorrowsKey);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    
	public Boolean getEnabled() {
		return enabled;
	}

	public String getExpiry() {
		return expiry;
	}


	public int getRank() {
		return rank;
	}


	public String getName() {
		return name;
	}
	

	public String getStatus() {
		return status;
	}
	
	public String getType() {
		return type;
	}
	
	// setters
	public void setStatus(String status) {
		this.status = status;
	}
	
	
	public JSONObject toJson()
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("userId", userId);
			obj.put("type", type);
			obj.put("name" , name);
			obj.put("expiry", expiry);
			obj.put("status", status);
			obj.put(AppConstants.drmMobileKey, enabled);
			obj.put(AppConstants.maxBorrowsKey, rank);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}
