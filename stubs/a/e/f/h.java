package a.e.f;

import android.content.Context;

import androidx.core.os.UserManagerCompat;

/**
 * Stand-in (own code) for the minified androidx UserManagerCompat that the heartbeat files name,
 * handing on to androidx.core.os.UserManagerCompat.
 */
public final class h {

    private h() {
    }

    /** Whether the user's credential-protected storage is unlocked. */
    public static boolean a(Context context) {
        return UserManagerCompat.isUserUnlocked(context);
    }
}
