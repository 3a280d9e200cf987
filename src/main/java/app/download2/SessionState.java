package app.download2;

/**
 * The login session of this process: the access token sent with API calls, the user id and
 * whether the session is enabled. Held in memory only; the token is set again from the stored
 * login when it is loaded.
 */
public class SessionState {

	private static SessionState instance;

	private volatile String token = "";
	private volatile String userId = "";
	private volatile boolean enabled;

	private SessionState() {
	}

	public static synchronized SessionState getInstance() {
		if (instance == null) {
			instance = new SessionState();
		}
		return instance;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
