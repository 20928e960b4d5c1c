// Stand-in for Google Play services Instance ID (play-services-iid), which no registry serves: the app only asks for the instance.
package com.google.android.gms.iid;

import android.content.Context;

public final class InstanceID {

    private static InstanceID instance;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }
}
