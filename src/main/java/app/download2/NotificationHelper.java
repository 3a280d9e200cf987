package app.download2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.ascendlearning.navigate2ereader.R;

/**
 * Builds the download notifications of DownloadService on the "channelId" channel that
 * OpenPageApplication creates.
 */
public class NotificationHelper {

	private static final String CHANNEL_ID = "channelId";

	private final Context context;
	private final NotificationManager notificationManager;

	public NotificationHelper(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * A builder with the book's title and cover; the caller adds the text, actions and progress.
	 * The book id is kept in the notification's extras under "bookId".
	 */
	@SuppressWarnings("deprecation")
	public Notification.Builder buildNotification(String bookId, Bitmap largeIcon, String title) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(title)
				.setOnlyAlertOnce(true);
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		builder.getExtras().putString("bookId", bookId);
		return builder;
	}

	public NotificationManager getNotificationManager() {
		return notificationManager;
	}
}
