package com.taldatra.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;

import app.download2.AnalyticsTracker;
import app.download2.AppConstants;
import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.OpenPageApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * App-wide helpers: preferences (first launch, sort order, language, subject filter, help
 * overlays), dates and sizes, screen and device, toasts and dialogs, bitmaps and files, the
 * encryption of book and search-database keys, the database key store, language and RTL.
 * <p>
 * Preferences live in the file named after the package, except the sort order ("sortType") and
 * the subject filter ("subjectFilter"), which the logout clears as whole files.
 */
public class AppUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final String KEY_FIRST_LAUNCH = "isfirstlaunch";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_HELP_OVERLAY = "helpOverlayShown";
	private static final String KEY_READER_OVERLAY = "readerOverlayShown";
	private static final String SORT_PREFS = "sortType";
	private static final String KEY_SORT = "sortType";
	private static final String SUBJECT_FILTER_PREFS = "subjectFilter";

	/** lastModifiedTime format, as the feeds parse it. */
	private static final String TIMESTAMP_FORMAT = "EEE MMM dd yyyy kk:mm:ss zzzz";

	/** Date formats accepted by parseDate, most specific first. */
	private static final String[] DATE_FORMATS = {
			"EEE MMM dd yyyy HH:mm:ss.SSS zzz",
			TIMESTAMP_FORMAT,
			"EEE MMM dd yyyy HH:mm:ss zzzz",
			"EEE MMM dd yyyy HH:mm:ss 'GMT'Z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSX",
			"yyyy-MM-dd'T'HH:mm:ssX",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd" };

	private static AppUtils instance;
	private static final DatabaseKeyStore keyStore = new DatabaseKeyStore();

	public AppUtils() {
	}

	public static synchronized void initialize() {
		if (instance == null) {
			instance = new AppUtils();
		}
	}

	public static synchronized AppUtils getInstance() {
		if (instance == null) {
			instance = new AppUtils();
		}
		return instance;
	}

	private static SharedPreferences appPrefs(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	// ------------------------------------------------------------------ toasts and dialogs

	/** Shows a toast; posted to the main thread when called from another thread. */
	public static void showToast(final Context context, final String message, final int duration) {
		if (context == null) {
			return;
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, duration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	/** Same as showToast. */
	public static void showMessage(Context context, String message, int duration) {
		showToast(context, message, duration);
	}

	/** An alert with a title, a message and an OK button. */
	public static void showAlert(final Activity activity, final String title, final String message) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	/** Same as showAlert. */
	public static void showAlertDialog(Activity activity, String title, String message) {
		showAlert(activity, title, message);
	}

	// ------------------------------------------------------------------ screen and device

	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	/** Same as isTablet. */
	public boolean isTabletDevice(Context context) {
		return isTablet(context);
	}

	public int getStatusBarHeight(Activity activity) {
		Resources resources = activity.getResources();
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			return resources.getDimensionPixelSize(id);
		}
		android.graphics.Rect frame = new android.graphics.Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	/** The display density: the factor that turns the page's CSS pixels into screen pixels. */
	public float getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/** Sets the grid's height to show the given number of rows, measured from its first item. */
	public void setGridViewHeight(GridView gridView, int rows) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null || adapter.getCount() == 0 || rows <= 0) {
			return;
		}
		View item = adapter.getView(0, null, gridView);
		item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int height = item.getMeasuredHeight() * rows + gridView.getVerticalSpacing() * (rows - 1)
				+ gridView.getPaddingTop() + gridView.getPaddingBottom();
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		} else {
			params.height = height;
		}
		gridView.setLayoutParams(params);
	}

	public String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	/** Manufacturer and model, e.g. "Google Pixel 7"; the model alone when it already names the maker. */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
		String model = Build.MODEL == null ? "" : Build.MODEL;
		if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
			return model;
		}
		return manufacturer + " " + model;
	}

	// ------------------------------------------------------------------ language and RTL

	/** The saved language code ("en", "vi", "ja" or "ar"); "en" when none is saved. */
	public String getLanguageCode(Context context) {
		return appPrefs(context).getString(KEY_LANGUAGE, "en");
	}

	/** Saves the language and applies it at once, so the texts read next are in it. */
	public void saveLanguage(Context context, String code) {
		appPrefs(context).edit().putString(KEY_LANGUAGE, code).commit();
		applyLanguage(context);
	}

	/** Applies the saved language to the activity's and the application's resources. */
	@SuppressWarnings("deprecation")
	public void applyLanguage(Context context) {
		Locale locale = new Locale(getLanguageCode(context));
		Locale.setDefault(locale);
		updateResources(context.getResources(), locale);
		updateResources(context.getApplicationContext().getResources(), locale);
	}

	@SuppressWarnings("deprecation")
	private static void updateResources(Resources resources, Locale locale) {
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/** Re-applies the language after a configuration change, when the user has chosen one. */
	public void handleStateChange(Activity activity) {
		if (appPrefs(activity).contains(KEY_LANGUAGE)) {
			applyLanguage(activity);
		}
	}

	/** Same as handleStateChange. */
	public void updateConfiguration(Activity activity) {
		handleStateChange(activity);
	}

	/** Applies the saved language and lays the activity's window out in its direction. */
	public void refreshLayoutDirection(Activity activity) {
		applyLanguage(activity);
		activity.getWindow().getDecorView().setLayoutDirection(
				isRtl(activity) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
	}

	/** Whether the saved language is written right to left (Arabic). */
	public boolean isRtl(Context context) {
		return getLanguageCode(context).equals("ar");
	}

	/** Same as isRtl. */
	public boolean isRtlLanguage(Context context) {
		return isRtl(context);
	}

	public boolean isEnglish(Context context) {
		return getLanguageCode(context).equals("en");
	}

	/** Same as isEnglish: English digits and names are used while the app runs in English. */
	public boolean isEnglishForced(Context context) {
		return isEnglish(context);
	}

	// ------------------------------------------------------------------ preferences

	/** Resets what a fresh install starts with: the help overlays show again, no saved sort order. */
	public void applyDefaults(Context context) {
		appPrefs(context).edit()
				.putBoolean(KEY_HELP_OVERLAY, false)
				.putBoolean(KEY_READER_OVERLAY, false)
				.commit();
		context.getSharedPreferences(SORT_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public void setFirstLaunch(Context context, boolean firstLaunch) {
		appPrefs(context).edit().putBoolean(KEY_FIRST_LAUNCH, firstLaunch).commit();
	}

	/** The saved sort order ("ascending", "descending", "startTime", "lastRead"), "" when unset. */
	public String getSortOrder(Context context) {
		return context.getSharedPreferences(SORT_PREFS, Context.MODE_PRIVATE).getString(KEY_SORT, "");
	}

	public void setSortOrder(Context context, String sortOrder) {
		context.getSharedPreferences(SORT_PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_SORT, sortOrder).commit();
	}

	/** Whether a subject-filter plan is saved. */
	public static boolean isSubjectFilterSupported(Context context) {
		String planId = context.getSharedPreferences(SUBJECT_FILTER_PREFS, Context.MODE_PRIVATE)
				.getString("planId", "");
		return planId != null && !planId.equals("");
	}

	/** Same as isSubjectFilterSupported. */
	public static boolean isSubjectFilterAvailable(Context context) {
		return isSubjectFilterSupported(context);
	}

	/** Whether the bookshelf help overlay has been shown (set by setOverlayShown). */
	public static boolean isHelpOverlayShown(Context context) {
		return appPrefs(context).getBoolean(KEY_HELP_OVERLAY, false);
	}

	public static void setOverlayShown(Context context, boolean shown) {
		appPrefs(context).edit().putBoolean(KEY_HELP_OVERLAY, shown).commit();
	}

	public static boolean isReaderOverlayShown(Context context) {
		return appPrefs(context).getBoolean(KEY_READER_OVERLAY, false);
	}

	public static void setReaderOverlayShown(Context context, boolean shown) {
		appPrefs(context).edit().putBoolean(KEY_READER_OVERLAY, shown).commit();
	}

	/** Same as setReaderOverlayShown (the phone's reader overlay). */
	public static void setInstructionOverlayShown(Context context, boolean shown) {
		setReaderOverlayShown(context, shown);
	}

	// ------------------------------------------------------------------ dates and sizes

	/** The current time as lastModifiedTime is written, e.g. "Tue Jun 04 2024 13:45:10 Coordinated Universal Time". */
	public static String getCurrentTimestamp() {
		return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date());
	}

	/** Same as getCurrentTimestamp (the time a group is saved with). */
	public static String getUserId() {
		return getCurrentTimestamp();
	}

	/** Parses a server date (see DATE_FORMATS); null when it cannot be parsed. */
	public Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		for (String format : DATE_FORMATS) {
			try {
				SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
				parser.setLenient(false);
				return parser.parse(text);
			} catch (ParseException e) {
				// try the next format
			} catch (IllegalArgumentException e) {
				// pattern not supported on this platform version; try the next format
			}
		}
		return null;
	}

	/** Milliseconds since 1970 of a timestamp given as a number or as a date; 0 when unreadable. */
	public Long parseTimestamp(String text) {
		if (text == null || text.trim().equals("")) {
			return Long.valueOf(0L);
		}
		try {
			return Long.valueOf(Long.parseLong(text.trim()));
		} catch (NumberFormatException e) {
			// not a number
		}
		Date date = parseDate(text);
		return Long.valueOf(date == null ? 0L : date.getTime());
	}

	/**
	 * "isLesser" when the date is before now, "isGreater" when after, "isEqual" otherwise. A date
	 * that could not be parsed (null) counts as past.
	 */
	public String compareWithCurrentDate(Date date) {
		if (date == null) {
			return "isLesser";
		}
		int result = date.compareTo(new Date());
		if (result < 0) {
			return "isLesser";
		} else if (result > 0) {
			return "isGreater";
		}
		return "isEqual";
	}

	/**
	 * The time since the given date in its largest whole unit, e.g. "5 minutes" (the callers add
	 * "ago"); "" when under a second, in the future or unreadable.
	 */
	public static String getElapsedTime(String time, Context context) {
		Date date = getInstance().parseDate(time);
		if (date == null) {
			return "";
		}
		long seconds = (System.currentTimeMillis() - date.getTime()) / 1000L;
		if (seconds <= 0) {
			return "";
		}
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		if (days >= 365) {
			return formatDuration(days / 365, 5);
		} else if (days >= 30) {
			return formatDuration(days / 30, 4);
		} else if (days > 0) {
			return formatDuration(days, 3);
		} else if (hours > 0) {
			return formatDuration(hours, 2);
		} else if (minutes > 0) {
			return formatDuration(minutes, 1);
		}
		return formatDuration(seconds, 0);
	}

	/** Same as getElapsedTime. */
	public static String getTimeAgo(String time, Context context) {
		return getElapsedTime(time, context);
	}

	/** Same as getElapsedTime. */
	public static String formatTimestamp(String time, Context context) {
		return getElapsedTime(time, context);
	}

	/** unit: 0 second, 1 minute, 2 hour, 3 day, 4 month, 5 year. */
	private static String formatDuration(long count, int unit) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			MeasureUnit[] units = { MeasureUnit.SECOND, MeasureUnit.MINUTE, MeasureUnit.HOUR,
					MeasureUnit.DAY, MeasureUnit.MONTH, MeasureUnit.YEAR };
			return MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.WIDE)
					.format(new Measure(Long.valueOf(count), units[unit]));
		}
		String[] names = { "second", "minute", "hour", "day", "month", "year" };
		return count + " " + names[unit] + (count == 1 ? "" : "s");
	}

	/** A byte count as readable text, e.g. "1.5 MB". */
	public String formatSize(int bytes, Context context) {
		return Formatter.formatFileSize(context, bytes);
	}

	/** Same as formatSize. */
	public String formatFileSize(int bytes, Context context) {
		return formatSize(bytes, context);
	}

	/** The id of the string resource with this name, 0 when there is none. */
	public int getStringResourceId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	/** The icon of an annotation type; 0 (no icon) for an unknown type. */
	public int getTypeIconResource(String annotationType) {
		if (annotationType == null) {
			return 0;
		}
		if (annotationType.equals("note")) {
			return R.drawable.ic_merge_note;
		} else if (annotationType.equals("highlight")) {
			return R.drawable.ic_merge_highlight;
		} else if (annotationType.equals("hyperlink")) {
			return R.drawable.ic_merge_hyperlink;
		} else if (annotationType.equals("weblink")) {
			return R.drawable.ic_merge_weblink;
		} else if (annotationType.equals("voice")) {
			return R.drawable.ic_merge_voice;
		} else if (annotationType.equals("file")) {
			return R.drawable.ic_merge_file;
		}
		return 0;
	}

	/** Answer to the reader page's feature query (ReaderWebBridge data type 14): off. */
	public boolean isFeatureEnabled() {
		return false;
	}

	public boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	// ------------------------------------------------------------------ files

	/** The file's text (UTF-8); "" when it cannot be read. */
	public String readFile(String path) {
		try {
			return new String(readBytes(path), UTF8);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Same as readFile. */
	public String readSyncFile(String path) {
		return readFile(path);
	}

	/** Writes the text (UTF-8), replacing the file; failures are logged. */
	public void writeFile(String path, String contents) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(contents.getBytes(UTF8));
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Reads a file encrypted as decrypt expects with AppConstants.secretKeyBytes; throws when
	 * the file cannot be read or is not such a file. */
	public String readEncryptedFile(String path) throws Exception {
		String cipherText = new String(readBytes(path), UTF8).trim();
		return decryptOrThrow(cipherText, AppConstants.secretKeyBytes);
	}

	private static byte[] readBytes(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes the downloaded content of the previous user: everything under the storage base
	 * folder, except the app database unless includeDatabase is set.
	 */
	public static void deleteDownloadedContent(Activity activity, boolean includeDatabase) {
		String base = StoragePaths.getInstance().getBasePath();
		if (base == null) {
			StoragePaths.getInstance().init(activity);
			base = StoragePaths.getInstance().getBasePath();
		}
		File[] children = new File(base).listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (includeDatabase || !child.getName().equals("OpenPageDatabase.db")) {
				deleteTree(child);
			}
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	// ------------------------------------------------------------------ keys

	/**
	 * Decrypts a key sent with a book (the archive or search-database password). The cipher text
	 * is Base64 of a 16-byte IV followed by AES/CBC/PKCS5 data under the first 16 bytes of
	 * SHA-256(secret). Returns "" when it cannot be decrypted.
	 */
	public static String decrypt(String cipherText, String secret) {
		try {
			return decryptOrThrow(cipherText, secret);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String decryptOrThrow(String cipherText, String secret) throws Exception {
		byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
		if (data.length <= 16) {
			throw new IllegalArgumentException("not an encrypted value");
		}
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(UTF8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), UTF8);
	}

	/** The password of a media folder's secured archives: hex HMAC-SHA256 of the folder under
	 * the secret; "" on failure. */
	public static String deriveKey(String directory, String secret) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(UTF8), "HmacSHA256"));
			return toHex(mac.doFinal(directory.getBytes(UTF8)));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(String.format(Locale.US, "%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static DatabaseKeyStore getKeyStore() {
		return keyStore;
	}

	/** Holds the app database's key: made at random on first use and kept in private preferences. */
	public static class DatabaseKeyStore {

		private static final String KEY_DATABASE = "databaseKey";

		public synchronized String getDatabaseKey(Context context) {
			SharedPreferences prefs = appPrefs(context);
			String key = prefs.getString(KEY_DATABASE, null);
			if (key == null) {
				byte[] random = new byte[32];
				new SecureRandom().nextBytes(random);
				key = toHex(random);
				prefs.edit().putString(KEY_DATABASE, key).commit();
			}
			return key;
		}
	}

	// ------------------------------------------------------------------ bitmaps

	/** The loader of scaled images (loadImage). */
	public static AppUtils getImageLoader() {
		return getInstance();
	}

	/**
	 * The image file scaled to width x height, or the fallback drawable at that size when the file
	 * is missing or unreadable; null on any failure.
	 */
	public Bitmap loadImage(String path, Context context, int fallbackRes, int width, int height) {
		try {
			Bitmap bitmap = null;
			if (path != null && new File(path).isFile()) {
				bitmap = decodeSampled(path, width, height);
			}
			if (bitmap == null && fallbackRes != 0) {
				bitmap = drawableBitmap(context, fallbackRes, width, height);
			}
			if (bitmap != null && width > 0 && height > 0
					&& (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Same as loadImage. */
	public Bitmap loadBitmap(String path, Context context, int fallbackRes, int width, int height) {
		return loadImage(path, context, fallbackRes, width, height);
	}

	private static Bitmap decodeSampled(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	@SuppressWarnings("deprecation")
	private static Bitmap drawableBitmap(Context context, int res, int width, int height) {
		Drawable drawable = context.getResources().getDrawable(res);
		if (drawable == null) {
			return null;
		}
		int w = width > 0 ? width : Math.max(1, drawable.getIntrinsicWidth());
		int h = height > 0 ? height : Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	// ------------------------------------------------------------------ analytics

	/** Reports a screen view with the given screen name. */
	public static void trackScreen(OpenPageApplication application, String screenName) {
		AnalyticsTracker.trackScreen(application, screenName, "Screen View");
	}
}
