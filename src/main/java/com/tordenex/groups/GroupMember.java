/*
 * Holds one group member's id, name, email, role, image URL, and admin and pending flags. Only id,
 * name and email come from JSON; the rest are filled through setters, so role and imageUrl stay
 * null and both flags stay false until set.
 */
package com.tordenex.groups;

import org.json.JSONObject;

public class GroupMember {
	private String role;
	private String name;
	private String email;
	private String id;
	private String imageUrl;
	//status flags
	private boolean admin;
	private boolean pending;
    
    /**
     * optString gives an empty string, not null, for a missing key. Fields not read here keep
     * their earlier values.
     */
    public void fromJson(JSONObject json) {
    	id = json.optString("id");
        name = json.optString("name");
        email = json.optString("email");
    }
    
    public String getEmail() {
		return email;
	}

    public String getId() {
		return id;
	}
    
    public String getName() {
		return name;
	}
    
    public String getRole() {
		return role;
	}
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public boolean isAdmin() {
        return admin;
    }
    
    public boolean isPending() {
        return pending;
    }
    
    public void setAdmin(boolean isAdmin) {
        this.admin = isAdmin;
    }
    
    public void setPending(boolean isPending) {
        this.pending = isPending;
    }
    
    public void setRole(String role) {
		this.role = role;
	}
    
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
