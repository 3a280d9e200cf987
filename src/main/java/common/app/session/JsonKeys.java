package common.app.session;

/**
 * Keys of the session JSON handed to web content (WebViewBridge.getUserInfoJson), beside the literal
 * "userId", "firstName", "lastName", "email", "bookId" and "accessToken".
 */
public class JsonKeys {
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_ROLE = "role";
	public static final String KEY_ISBN = "isbn";
	public static final String KEY_COURSE_ID = "courseId";
}
