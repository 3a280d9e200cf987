package app.download2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks an activity's user for a set of runtime permissions. The answer arrives in the activity's
 * onRequestPermissionsResult with the request code given here.
 */
public class PermissionRequester {

	private final Activity activity;
	private final String[] permissions;
	private final int requestCode;
	private final String rationale;

	public PermissionRequester(Activity activity, String[] permissions, int requestCode, String rationale) {
		this.activity = activity;
		this.permissions = permissions;
		this.requestCode = requestCode;
		this.rationale = rationale;
	}

	/** Whether every permission is already granted. */
	public boolean isPermissionGranted() {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requests the permissions. When the system says the user should be told why (an earlier
	 * refusal), the rationale is shown first and the request follows its OK button.
	 */
	public void requestPermissionWithRationale() {
		boolean showRationale = false;
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				showRationale = true;
			}
		}
		if (showRationale && rationale != null && !rationale.equals("")) {
			new AlertDialog.Builder(activity)
					.setMessage(rationale)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermissions();
						}
					})
					.show();
		} else {
			requestPermissions();
		}
	}

	private void requestPermissions() {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
}
