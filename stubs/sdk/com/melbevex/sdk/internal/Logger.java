// Stand-in for com.melbevex.sdk.internal.Logger of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.internal;

import android.util.Log;

public class Logger {
    private static final String TAG = "Melbevex";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
