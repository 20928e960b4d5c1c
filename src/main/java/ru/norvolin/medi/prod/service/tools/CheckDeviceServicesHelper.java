/*
 * Reports whether Google Play services can be used with the stored context and gives a fixed
 * operating system name.
 */
package ru.norvolin.medi.prod.service.tools;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ru.norvolin.medi.prod.data.constants.DeviceServiceEnum;

public class CheckDeviceServicesHelper {

    private Context mContext;

    public CheckDeviceServicesHelper(Context context) {
        this.mContext = context;
    }

    public DeviceServiceEnum getDeviceServicesInfo() {
        if (checkGoogleServices())
            return DeviceServiceEnum.HAS_GOOGLE_SERVICES;
        return DeviceServiceEnum.HAS_NOTHING;
    }

    private boolean checkGoogleServices() {
        // Only a SUCCESS status counts; any other result, such as services missing, disabled or
        // needing an update, gives HAS_NOTHING.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
    }

    public String getCurrentDeviceOs() {
        return "Android";
    }
}
