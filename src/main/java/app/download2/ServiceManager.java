package app.download2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.ResultReceiver;

import java.util.List;

/**
 * The link between DownloadService and the app: resultReceiver carries results from the service
 * to the app (set by the app), backupReceiver carries requests from the app to the service (set
 * by the service).
 */
public class ServiceManager {

	private static ServiceManager instance;

	public ResultReceiver resultReceiver;
	public ResultReceiver backupReceiver;

	private ServiceManager() {
	}

	public static synchronized ServiceManager getInstance() {
		if (instance == null) {
			instance = new ServiceManager();
		}
		return instance;
	}

	/**
	 * Whether the app is in use: its process is in the foreground or visible (a foreground
	 * service counts as foreground).
	 */
	public boolean isAppRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (packageName.equals(process.processName)
					&& process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the app-side receiver, which belongs to app objects that are gone when the task is
	 * removed; the app sets a new one when it starts again. The instance itself stays, because the
	 * running service keeps using it (and its backupReceiver).
	 */
	public void destroyInstances() {
		resultReceiver = null;
	}

	/** Whether a service of this app with the given class name is running. */
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo service : services) {
			if (className.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
