package com.taldatra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ascendlearning.navigate2ereader.R;

public class NetworkUtil2 {

	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NONE = 0;

	public static int getNetworkType(Context context) {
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
}
