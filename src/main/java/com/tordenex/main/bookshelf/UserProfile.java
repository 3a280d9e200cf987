/*
 * Holds the signed-in user's account and device details, filled in through setters, and serialises
 * them into a JSON string with a nested device object. toJson picks the name key according to
 * whether a platform is set, and includes several keys only when they carry a value.
 */
package com.tordenex.main.bookshelf;

import org.json.JSONObject;

public class UserProfile {
    public String displayName;
    public String userId;
    public String userName;
    public Boolean loggedIn;
    private String authenticationMode = null;
    private String role;
    private String email;
    private String imageUrl;
    private String platform;
    private boolean tablet;
    private String deviceId;
    private String userAgent;
    private String password;
    private String deviceName;
    /**
     * Not written by toJson; read back only through getClientId.
     */
    private String clientId = "";
    public String organizationCode = "";
    private String userReference;
    private String userReferenceUaId = "";
    /**
     * 0 means unset, and toJson leaves the key out.
     */
    private int rapplesModelType = 0;

	/**
	 * Nested under deviceInfo in toJson; null values such as an unset id, name or user agent are
	 * dropped by put.
	 */
	private JSONObject deviceInfoJson() {
    	JSONObject deviceDetails = new JSONObject();
    	
    	try {
    		deviceDetails.put("id", deviceId);
    		deviceDetails.put("name", getDeviceName());
    		deviceDetails.put("userAgent", userAgent);
			deviceDetails.put("tablet", getTablet());
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return deviceDetails;
    }
    
    public void setUserReferenceUaId(String userReferenceUaId) {
		this.userReferenceUaId = userReferenceUaId;
	}
    
    public void setUserId(String uid) {
    	userId = uid;
    }
    
    public void setImageUrl(String url) {
    	imageUrl = url;
    }
    
    public void setUserName(String username) {
    	userName = username;
    }
    
    public void setUserReference(String uref) {
    	userReference = uref;
    }
    
    public void setPlatform(String platform) {
    	this.platform = platform;
    }
    
	/**
	 * Fields still null, such as an unset password, email or loggedIn, are dropped from the output
	 * by put rather than written as null.
	 */
	public String toJson() {
		JSONObject userData = new JSONObject();
		
		try {
			// With a platform set, the user name goes under name alongside platform; otherwise it
			// goes under userName and no platform key is written.
			if (platform != null) {
				userData.put("name", userName);
				userData.put("platform", platform);
			} else {
				userData.put("userName", userName);
			}
			
			userData.put("password", password);
			userData.put("organizationCode", organizationCode);
			userData.put("id", userId);
			userData.put("deviceId", deviceId);
			userData.put("loggedIn", loggedIn);
			userData.put("role", role);
			userData.put("email", email);
			userData.put("imageUrl", imageUrl);
			// userReference and userReferenceUaId are left out when null or empty,
			// authenticationMode only when null, so an empty mode is still sent.
			if (userReference != null && !userReference.equals(""))
				userData.put("userReference", userReference);
			if (authenticationMode != null)
				userData.put("authenticationMode", authenticationMode);
			if (userReferenceUaId != null && !userReferenceUaId.equals(""))
				userData.put("userReference_UA_ID", userReferenceUaId);
			userData.put("deviceInfo", deviceInfoJson());

			if (rapplesModelType != 0) {
				userData.put("rapplesModelType", rapplesModelType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return userData.toString();
	}
	
	public String getClientId() {
		return clientId;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getEmail() {
		return email;
	}
	
	public Boolean getLoggedIn() {
		return loggedIn;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public int getRapplesModelType() {
		return rapplesModelType;
	}
	
	public String getRole() {
		return role;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
    public String getUserName() {
    	return userName;
    }
    
    /**
     * Boxes the primitive, so this never returns null.
     */
    public Boolean getTablet() {
    	return tablet;
    }
    
    public void setClientId(String clientId) {
    	this.clientId = clientId;
    }
    
    public void setAuthenticationMode(String authMode) {
    	authenticationMode = authMode;
    }
    
    public void setDeviceId(String deviceId) {
    	this.deviceId = deviceId;
    }
    
    public void setAndroidVersion(String version) {
    	// Stored as the device user agent; version "14" gives "Android 14".
    	userAgent = "Android " + version;
    }
    
    public void setDeviceName(String name) {
    	deviceName = name;
    }
    
    public void setEmail(String email) {
    	this.email = email;
    }
    
    /**
     * tablet is a primitive, so the Boolean argument is unboxed and null throws
     * NullPointerException.
     */
    public void setTablet(Boolean tablet) {
    	this.tablet = tablet;
    }
    
    public void setLoggedIn(Boolean state) {
    	loggedIn = state;
    }
    
    public void setOrganizationCode(String code) {
    	organizationCode = code;
    }
    
    /**
     * Same value as the public organizationCode field, which toJson writes.
     */
    public String getOrganization() {
    	return organizationCode;
    }
    
    public void setDisplayName(String name) {
    	displayName = name;
    }
    
    public void setPassword(String pass) {
    	password = pass;
    }
    
    public void setRapplesModelType(int rapplesModelType) {
    	this.rapplesModelType = rapplesModelType;
    }
    
    public void setRole(String role) {
    	this.role = role;
    }
 }
