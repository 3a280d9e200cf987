package app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows simple message dialogs with a single OK button. Callers run it on the UI thread.
 */
public class ReaderHelper {

	private static ReaderHelper instance;

	public static synchronized ReaderHelper getInstance() {
		if (instance == null) {
			instance = new ReaderHelper();
		}
		return instance;
	}

	public static ReaderHelper getDialogHelper() {
		return getInstance();
	}

	public void showDialog(Activity activity, String title, String message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public void showAlert(Activity activity, String message, String title) {
		showDialog(activity, title, message);
	}
}
