package com.tordenex.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ResultReceiver shadow calls onReceiveResult at once on the sending thread. On
 * Android a receiver made with a Handler gets its results posted to that Handler's thread; the
 * download service sends from its timer thread, so tests that run it use this shadow
 * (@Config(shadows = PostingResultReceiver.class)).
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiver extends ShadowResultReceiver {

    @RealObject
    private ResultReceiver receiver;

    @Implementation
    @Override
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        if (handler == null) {
            super.send(resultCode, resultData);
            return;
        }
        handler.post(() -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Bundle.class, resultData)));
    }
}
