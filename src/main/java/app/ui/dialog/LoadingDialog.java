package app.ui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.ascendlearning.navigate2ereader.R;

/**
 * The process-wide loading dialog. init binds the single instance to an activity; getInstance
 * returns null until then. show and dismiss may be called from any thread: the dialog itself is
 * created, shown and dismissed on the bound activity's UI thread.
 */
public class LoadingDialog {

	private static LoadingDialog instance;

	private final Activity activity;
	private ProgressDialog dialog;
	private volatile boolean showing;

	private LoadingDialog(Activity activity) {
		this.activity = activity;
	}

	/** Creates the instance for this activity, replacing (and hiding) the previous one. */
	public static synchronized void init(Activity activity) {
		if (instance != null) {
			instance.dismiss();
		}
		instance = new LoadingDialog(activity);
	}

	public static synchronized LoadingDialog getInstance() {
		return instance;
	}

	/** Binds the instance to this activity if needed and shows the default loading text. */
	public static void show(Activity activity) {
		LoadingDialog loader;
		synchronized (LoadingDialog.class) {
			if (instance == null || instance.activity != activity) {
				init(activity);
			}
			loader = instance;
		}
		loader.show(activity.getString(R.string.READER_LOADING_CONTENT), "", false);
	}

	public void show(final String message, final String title, final boolean cancelable) {
		showing = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A dismiss that came before this ran wins.
				if (!showing) {
					return;
				}
				if (dialog == null) {
					dialog = new ProgressDialog(activity);
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							showing = false;
						}
					});
				}
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setCancelable(cancelable);
				dialog.setCanceledOnTouchOutside(false);
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		});
	}

	public void showMessage(String message, String title, Boolean cancelable) {
		show(message, title, cancelable != null && cancelable.booleanValue());
	}

	public boolean isShowing() {
		return showing;
	}

	/** Hides the dialog; does nothing when it is not showing. */
	public void dismiss() {
		showing = false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (showing || dialog == null || !dialog.isShowing()) {
					return;
				}
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					// The activity's window is already gone.
				}
			}
		});
	}

	public void hideLoading() {
		dismiss();
	}

	public void hideLoader() {
		dismiss();
	}

	private void runOnUiThread(Runnable action) {
		// A finishing activity can no longer show a window.
		if (activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(action);
	}
}
