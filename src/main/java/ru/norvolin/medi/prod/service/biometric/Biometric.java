/*
 * Wraps androidx BiometricManager in a lazily created shared instance and answers two questions:
 * can the device authenticate now, and does it have hardware with nothing enrolled. The manager is
 * bound to ParentActivity's static application context on first creation, so that context must be
 * set before the first call.
 */
package ru.norvolin.medi.prod.service.biometric;

import android.content.Context;
import android.util.Log;

import androidx.biometric.BiometricManager;

import ru.norvolin.medi.prod.view.Activity.ParentActivity;

public class Biometric {
    private static Biometric instance = null;
    BiometricManager biometricManager;

    // Create
    public static Biometric instanse() {
        if (instance == null) {instance = new Biometric();}
        return instance;
    }

    // Init
    public Biometric() {
        Context context = ParentActivity.applicationContext;
        biometricManager = BiometricManager.from(context);
    }

    // Check the availability of biometrics on the device
    public Boolean availableBiometry() {
        // The switch only logs the reason; the result comes from a second canAuthenticate call and
        // is true only for BIOMETRIC_SUCCESS.
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("MY_APP_TAG", "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("MY_APP_TAG", "The user hasn't associated any biometric credentials with their account.");
                break;
        }
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    // Check the configuration of biometrics on the device
    public Boolean notEnrolledBiometry() {
        // MediBiometric uses this to still show a biometric row when hardware exists but nothing
        // is enrolled.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }


    /**
     * Returns true without querying the device, as do availableFace and biometricOff.
     */
    public Boolean availableTouch() {
        return true;
    }

    public Boolean availableFace() {
        return true;
    }

    public Boolean biometricOff() {
        return true;
    }
}
