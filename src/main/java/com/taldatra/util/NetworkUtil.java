/*
 * Reports the device's connectivity from the active network. getNetworkType maps it to one of
 * three codes, getNetworkMessage turns that code into localized text, and isOnline and its two
 * same-result wrappers check that the active network is connected. As a broadcast receiver,
 * onReceive ignores the intent's contents and forwards only a named notification through the
 * facade.
 */
package com.taldatra.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.mediator.OpenPageFacade;

/**
 * Network state: the connection type and whether the device is online. Registered by
 * OpenPageApplication for connectivity changes, it passes each change on to the app as the
 * NETWORK_CONNECTIVITY_CHANGE notification.
 */
public class NetworkUtil extends BroadcastReceiver {

	/**
	 * App-specific codes returned by getNetworkType, separate from ConnectivityManager's own type
	 * values.
	 */
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NONE = 0;

	public static int getNetworkType(Context context) {
		// Stays TYPE_NONE when no network is active or the active one is neither Wi-Fi nor mobile,
		// for example Ethernet.
		int type = TYPE_NONE;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (null != activeNetwork) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				type = TYPE_WIFI;
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				type = TYPE_MOBILE;
			}
		}
		return type;
	}

	public static String getNetworkMessage(Context context) {
		int type = getNetworkType(context);
		if (type == TYPE_WIFI) {
			return context.getString(R.string.COMMON_WIFI_ENABLED);
		} else if (type == TYPE_MOBILE) {
			return context.getString(R.string.COMMON_MOBILE_DATA_ENABLED);
		} else if (type == TYPE_NONE) {
			return context.getString(R.string.COMMON_NOT_CONNECTED_TO_INTERNET);
		}

		return null;
	}

	/** True when the active network is connected. */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// An active network can exist while still connecting, so isConnected is also checked,
		// unlike getNetworkType, which reports the type either way.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static boolean isNetworkAvailable(Context context) {
		return isOnline(context);
	}

	public static boolean isConnected(Context context) {
		return isOnline(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The notification carries no state, so a listener has to query isOnline or getNetworkType
		// itself.
		OpenPageFacade.getInstance().sendNotification("NETWORK_CONNECTIVITY_CHANGE");
	}
}
