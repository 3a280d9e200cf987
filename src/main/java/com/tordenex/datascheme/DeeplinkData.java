/*
 * Holds the values of a deep link: parseJson copies a JSONObject into fields, and the getters
 * expose them. For several values parseJson accepts an alternative key, or lets one key override
 * another, so links in different formats fill the same fields. Afterwards only the screen name,
 * book id and group id can be changed, through their setters.
 */
package com.tordenex.datascheme;

import org.json.JSONObject;

public class DeeplinkData {
	
	public String getAccessToken() {
		return accessToken;
	}
	private boolean tablet;
	private String deviceId;
	private String accessToken;
	private String spine;
	private String anchor;
	private String position;
	private String userId;
	private String bookId;
	/**
	 * Starts as an empty string rather than null; after parsing, a missing key also yields an
	 * empty string, because optString without a default returns "".
	 */
	private String screenName="";
	private JSONObject json;
	private String isbn;
	private String recoveryCode;
	private String planId;
	private String subjectName;
	private boolean activated;
	private String userEmail;
	private String groupId;
	private String oneTimePassCode;
	
	
	
	public String getIsbn() {
		return isbn;
	}
	public String getBookId() {
		return bookId;
	}
	public JSONObject getJson() {
		return json;
	}
	public boolean isTablet() {
		return tablet;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public String getUserEmail() {
		return userEmail;
	}
	public String getScreenName() {
		return screenName;
	}
	public String getRecoveryCode() {
		return recoveryCode;
	}
	public String getPlanId() {
		return planId;
	}
	public String getSubjectName() {
		return subjectName;
	}

	public boolean isActivated() {
		return activated;
	}

	public String getPosition() {
		return position;
	}
	public String getSpine() {
		return spine;
	}

	
	public String getUserId() {
		return userId;
	}
	
	
	public String getGroupId() {
		return groupId;
	}
	public String getOneTimePassCode() {
		return oneTimePassCode;
	}
	
	/**
	 * With a null json only the stored object becomes null and every other field keeps its
	 * previous value.
	 */
	public void parseJson(JSONObject json){
		try{
			this.json=json;
				if (json!=null) {
					userId = null;
					try{
						// getString throws when "user" is missing, so the catch falls back to
						// "userId", and the result is null if neither key exists.
						userId=json.getString("user");
					}catch(Exception e){
						userId=json.optString("userId", null);
					}
					userEmail=json.optString("useremail");
					screenName=json.optString("screenName");
					
					bookId=null;
					try{
						// Same pattern as userId: the key from AppConstants wins, then "bookId",
						// then null.
						bookId=json.getString(app.download2.AppConstants.bookKey);
					}catch(Exception e){
						bookId=json.optString("bookId", null);
					}
					
					// "spineId" overrides "spine" whenever it is present; in the same way "pos"
					// below overrides the position key from AppConstants.
					spine=json.optString("spine", "");
					if (json.has("spineId")) {
						spine = json.optString("spineId", "");
					}
					anchor=json.optString("anchor","");
					position=json.optString(app.download2.AppConstants.positionKey, "");
					if(json.has("pos")){
						position=json.optString("pos", "");
					}
				
					recoveryCode = json.optString("recoveryCode", null);
					// The "password" key is only a fallback, used when "recoveryCode" is absent.
					if (recoveryCode == null) {
						recoveryCode = json.optString("password", null);
					}
					
					// When "activateSuccess" is present it decides the flag even if false, and
					// "success" is ignored; with neither key the flag is false.
					if(json.has("activateSuccess")){
						activated=json.optBoolean("activateSuccess",false);
					}else {
						activated=json.optBoolean("success",false);
					}
					accessToken=json.optString("accessToken", null);
					planId=json.optString("planId", null);
					subjectName=json.optString("subjectName", null);
					deviceId=json.optString("deviceId");
					// A missing "tablet" key gives false.
					tablet=json.optBoolean("tablet");
					oneTimePassCode = json.optString("oneTimePassCode", null);
					groupId = json.optString("groupId");
					isbn=null;
					try{
						// Lookup order for the ISBN: the key from AppConstants, then "isbn", then
						// null.
						isbn=json.getString(app.download2.AppConstants.bookIsbnKey);
					}catch(Exception e){
						isbn=json.optString("isbn", null);
					}
				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		
		
		
	}
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
		
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	

}
