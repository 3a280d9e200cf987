/*
 * Application entry point that runs once per process before any activity. It sets the static
 * instance and the default font, then starts the analytics state. On a first launch it applies
 * defaults, clears the first-launch flag and tracks a fresh-launch screen. It then copies resource
 * values into static settings, registers a network receiver and, on API 26 and above, creates a
 * notification channel. getTracker lazily creates the shared analytics tracker.
 */
package com.tordenex.main;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import app.download2.AnalyticsTracker;
import app.download2.AppConstants;
import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * This class is used to start the application with general settings.
 */
public class OpenPageApplication extends Application{
	/**
	 * Set in onCreate, so getInstance returns null before the application is created.
	 */
	private static OpenPageApplication instance;

	/**
	 * The running application, set in onCreate.
	 */
	public static OpenPageApplication getInstance() {
		return instance;
	}

	/**
	 * Synchronized so concurrent first callers create only one tracker. Custom dimension 1 is set
	 * once, at creation, and later calls return the same object.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics
					.getInstance(this);
			tracker = analytics.newTracker("UA-00000000-0");
			tracker.set("&cd1",
					"JBL");
		}
		return tracker;
	}

	private Tracker tracker;

	/**
	 * Reads the orientation from the current resources rather than newConfig, keeping
	 * AnalyticsTracker's value in step after each rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AnalyticsTracker.setOrientation(getResources().getConfiguration().orientation);
	}

    /**
     * Returns whether this is the first launch of the application.
     */
	 private boolean isFirstLaunch(Context context) {
	        // Uses the preferences file named after the package; a missing key defaults to true,
	        // so every launch counts as the first until the flag is stored as false.
	        SharedPreferences sharedpreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	        boolean isFirstLaunch = sharedpreferences.getBoolean("isfirstlaunch",true);
	        return isFirstLaunch;
	    }
    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // init font to app..
        uk.co.chrisjenn.calligraphy.CalligraphyConfig.initDefault(getString(R.string.fontName), R.attr.fontPath);


        // The flag is read before applyDefaults and setFirstLaunch run below, so the fresh-launch
        // branch runs on this start.
        boolean firstLaunch = isFirstLaunch(this);

        AnalyticsTracker.setOrientation(getResources().getConfiguration().orientation);
        AnalyticsTracker.setApplication(this);
        AnalyticsTracker.setCustomDimension5("");
        if (firstLaunch) {
            AppUtils appUtils = AppUtils.getInstance();
            appUtils.applyDefaults(this);
            appUtils.setFirstLaunch(this, false);

            AnalyticsTracker.trackScreen(this, "Application", "Fresh Launch");
        }


        // loading from resource file
        ReaderSettings.enabled = getResources().getBoolean(R.bool.tpSubscriptionSupport);
        // These resource values are copied once into static fields at startup, so other code reads
        // them without needing a Context.
        ReaderSettings.fontPath = getResources().getString(R.string.tpSubscriptionValue);

        // last read settings
        ReaderSettings.active = getResources().getBoolean(R.bool.useDotNetService);
        ReaderSettings.visible = getResources().getBoolean(R.bool.isToSendLastRead);

        AppConstants.sharedKey = getResources().getString(R.string.lastReadLocation);
        // listen for network connectivity changes
        registerConnectivityReceiver();

        // Notification channels exist only from API 26; the channel gets id "channelId" and low
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel2();
        }
    }

    private void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("channelId", name,importance);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Registered on the application rather than an activity, so the receiver gets connectivity and
     * Wi-Fi state broadcasts for the life of the process.
     */
    private void registerConnectivityReceiver() {
        NetworkUtil connReceiver = new NetworkUtil();
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(connReceiver, intentFilter);
    }
}
