// Stand-in for the com.melbevex video-call SDK's event delivery; no registry serves it.
package com.melbevex.sdk.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Every SDK event is posted to the main looper, in the order it was raised.
 */
public class MainThread {
    public static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
