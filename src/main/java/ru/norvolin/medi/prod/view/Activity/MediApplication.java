/*
 * Runs once per process start. It creates the default notification channel, starts push
 * registration when a network is present, and turns on Crashlytics crash collection.
 */
package ru.norvolin.medi.prod.view.Activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Toast;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.pushnotification.gcm.GCMRegistrationIntentService;
import ru.norvolin.medi.prod.view.BaseMethods;

public class MediApplication extends Application {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 8 a notification shows only on a channel the app has made; reminders and GCM pushes use this one.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                getString(R.string.default_notification_channel_id), NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Medi").build());
        // Push setup is attempted only if the device is online at startup; an offline launch skips
        // it for the whole process.
        if (BaseMethods.hasConnection(this)){
            initializePush();
        }

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // Collection is switched on explicitly at every start.
        crashlytics.setCrashlyticsCollectionEnabled(true);
    }

    private void initializePush() {
        // If Play Services is available, GCMRegistrationIntentService is started. A recoverable
        // error shows a toast and the system error notification, and any other error shows only a
        // toast.
        int errorResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        if (errorResult != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(errorResult)) {
                Toast.makeText(getApplicationContext(), "Google Play Service is not install/enabled in this device!", Toast.LENGTH_LONG).show();
                GooglePlayServicesUtil.showErrorNotification(errorResult, getApplicationContext());
            }
            else {
                Toast.makeText(getApplicationContext(), "This device does not support for Google Play Service!", Toast.LENGTH_LONG).show();
            }
        } else {
            Intent iServiceIntent = new Intent(this, GCMRegistrationIntentService.class);
            startService(iServiceIntent);
        }
    }

}
