/*
 * Holds one subscription parsed from JSON and writes it back out. populate reads each key only
 * when it is present, so absent keys keep the defaults: empty strings, canShareToServer true and
 * sample false. toJson can leave out type and drops an empty accessLevel. toJsonWithTpId adds
 * tpSubscriptionId on top of toJson(false).
 */
package com.tordenex.bookshelf.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription implements Serializable{
private String tpSubscriptionId;
private String type = "";
private String id = "";
private String status = "";
private String expiry = "";
private String startDate = "";
private String accessLevel = "";
private String launchOrgCode = "";
private boolean canShareToServer = true;
private Boolean sample = false;

public void populate(JSONObject subsObj,String tpSubscriptionId)
{
	try {
		if(subsObj.has("tpSubscriptionId"))
		{
			// This assigns the parameter, not the field, so a value in the object replaces the
			// argument before the null check below. For example, argument "A" with "B" in the
			// object stores "B".
			tpSubscriptionId = subsObj.getString("tpSubscriptionId");
		}
		if(subsObj.has("id"))
		{
			this.id = subsObj.getString("id");
		}
		if(subsObj.has("type"))
		{
			this.type = subsObj.getString("type");
		}
		if(subsObj.has("status"))
		{
			this.status = subsObj.getString("status");
		}
		if(subsObj.has("expiry"))
		{
			this.expiry = subsObj.getString("expiry");
		}
		if(subsObj.has("startDate"))
		{
			this.startDate = subsObj.getString("startDate");
		}
		
		if(subsObj.has("isSample"))
		{
			this.sample = subsObj.getBoolean("isSample");
		}
		
		if(subsObj.has("accessLevel"))
		{
			this.accessLevel = subsObj.getString("accessLevel");
		}
		// The field is set only for a non-null value. A null argument with no key in the object
		// keeps whatever the field held, which is null on a fresh object.
		if (tpSubscriptionId != null)
		{
			this.tpSubscriptionId = tpSubscriptionId; 
		}
		if(subsObj.has("CAN_SHARE_TO_SERVER"))
		{
			this.canShareToServer = subsObj.getBoolean("CAN_SHARE_TO_SERVER");
		}
		
		if(subsObj.has("launchOrgCode"))
		{
			this.launchOrgCode = subsObj.optString("launchOrgCode");
		}
		
	} catch (JSONException e) {
		e.printStackTrace();
	}
}

public String getAccessLevel() {
	return accessLevel;
}

public String getExpiry() {
	return expiry;
}
public String getId() {
	return id;
}

public  Boolean getSample() {
	return sample;
}

public String getLaunchOrgCode() {
	return launchOrgCode;
}

public String getStartDate() {
	return startDate;
}
public String getStatus() {
	return status;
}

public String getTpSubscriptionId() {
	return tpSubscriptionId;
}   

public String getType() {
	return type;
}
public boolean canShareToServer()
{
	return canShareToServer;
}



public void setStatus(String status) {
	this.status = status;
}

/**
 * Passing id_noShare as true drops the type key. canShareToServer and tpSubscriptionId are never
 * written by this method.
 */
public JSONObject toJson(boolean id_noShare)
{
	JSONObject subsObj = new JSONObject();
	try
	{
		subsObj.put("id", this.id);
		if(!id_noShare) subsObj.put("type", this.type);
		 subsObj.put("status", this.status);
		 subsObj.put("expiry", this.expiry); 
		 subsObj.put("startDate", this.startDate); 
		 subsObj.put("isSample", this.sample);
		
		// Skipped when empty, which covers a subscription whose JSON had no accessLevel key.
		if(!accessLevel.equals("")) subsObj.put("accessLevel", this.accessLevel);
		
		subsObj.put("launchOrgCode", this.launchOrgCode);
	
	}catch(JSONException e)
	{
		e.printStackTrace();
	}
	return subsObj;
}

public JSONObject toJsonWithTpId() {
	JSONObject subsObj = toJson(false);
	// The if guards the whole try, so without a stored id the result is exactly toJson(false).
	if(tpSubscriptionId!=null)
	try {
		subsObj.put("tpSubscriptionId", tpSubscriptionId);
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return subsObj;
}

}
