package app.download2;

import android.content.res.Configuration;

import com.google.android.gms.analytics.Tracker;
import com.tordenex.main.OpenPageApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends screens and events to Google Analytics through OpenPageApplication.getTracker(). Each hit
 * carries the custom dimensions held here: 2 = orientation, 3 = userId, 4 = organisation id,
 * 5 = book (dimension 1 is set on the tracker by the application). Failures are swallowed:
 * analytics never breaks the caller.
 */
public class AnalyticsTracker {

	/** The user reported with each hit (email, else user name, else "undefined"). */
	public static String userId = "";

	private static OpenPageApplication application;
	private static String orientation = "";
	private static String customDimension4 = "";
	private static String customDimension5 = "";

	public static void setApplication(OpenPageApplication app) {
		application = app;
	}

	public static void setOrientation(int configOrientation) {
		orientation = configOrientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
	}

	public static void setCustomDimension4(String value) {
		customDimension4 = value == null ? "" : value;
	}

	public static void setCustomDimension5(String value) {
		customDimension5 = value == null ? "" : value;
	}

	/** Reports that the app reached a state (category and action), e.g. "Application", "Fresh Launch". */
	public static void trackScreen(OpenPageApplication app, String category, String action) {
		Map<String, String> hit = event(category, action, null);
		hit.put("&cd", category);
		send(app, hit, customDimension5);
	}

	/** An event without a label. */
	public static void trackEvent(OpenPageApplication app, String category, String action) {
		send(app, event(category, action, null), customDimension5);
	}

	public static void trackEvent(OpenPageApplication app, String category, String action, String label) {
		send(app, event(category, action, label), customDimension5);
	}

	/** An event about one book; the book key goes into dimension 5 for this hit. */
	public static void trackEvent(OpenPageApplication app, String category, String action, String label,
			String bookKey) {
		send(app, event(category, action, label), bookKey);
	}

	/** Same as the five-argument trackEvent. */
	public static void trackEventWithAction(OpenPageApplication app, String category, String action,
			String label, String bookKey) {
		trackEvent(app, category, action, label, bookKey);
	}

	/** Same as trackEvent. */
	public static void logEvent(OpenPageApplication app, String category, String action, String label) {
		trackEvent(app, category, action, label);
	}

	/** An event with a value (a duration or count) about one book. */
	public static void trackTimedEvent(OpenPageApplication app, String category, String action, String label,
			long value, String bookId) {
		Map<String, String> hit = event(category, action, label);
		hit.put("&ev", Long.toString(value));
		send(app, hit, bookId);
	}

	private static Map<String, String> event(String category, String action, String label) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "event");
		hit.put("&ec", category == null ? "" : category);
		hit.put("&ea", action == null ? "" : action);
		if (label != null) {
			hit.put("&el", label);
		}
		return hit;
	}

	private static void send(OpenPageApplication app, Map<String, String> hit, String book) {
		try {
			OpenPageApplication target = app != null ? app : application;
			if (target == null) {
				return;
			}
			Tracker tracker = target.getTracker();
			hit.put("&cd2", orientation);
			hit.put("&cd3", userId == null ? "" : userId);
			hit.put("&cd4", customDimension4);
			hit.put("&cd5", book == null ? "" : book);
			tracker.send(hit);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
