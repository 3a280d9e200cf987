package com.google.firebase.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in (own code, not Firebase) for firebase-common's minified HeartBeatInfoStorage: for each
 * user agent, the days (yyyy-MM-dd, UTC) on which a heartbeat was recorded, kept in the
 * SharedPreferences file "FirebaseHeartBeat" + the app's persistence key.
 */
public class l {

    private final SharedPreferences preferences;

    public l(Context context, String persistenceKey) {
        this.preferences = context.getSharedPreferences("FirebaseHeartBeat" + persistenceKey, Context.MODE_PRIVATE);
    }

    /** Every stored user agent with its dates. */
    public synchronized List<m> c() {
        List<m> results = new ArrayList<m>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                List<String> dates = new ArrayList<String>();
                for (Object date : (Set<?>) entry.getValue()) {
                    dates.add(String.valueOf(date));
                }
                Collections.sort(dates);
                results.add(new m(entry.getKey(), dates));
            }
        }
        return results;
    }

    /** Deletes every stored heartbeat. */
    public synchronized void b() {
        preferences.edit().clear().commit();
    }

    /** Stores a heartbeat of the user agent on the day of the given time, once per day. */
    public synchronized void e(long millis, String userAgent) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Set<String> dates = new HashSet<String>(preferences.getStringSet(userAgent, new HashSet<String>()));
        if (dates.add(format.format(new Date(millis)))) {
            preferences.edit().putStringSet(userAgent, dates).commit();
        }
    }
}
