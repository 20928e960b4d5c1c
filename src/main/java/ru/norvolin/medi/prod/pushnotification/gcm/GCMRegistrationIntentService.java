/*
 * Obtains a Firebase Installations token on an IntentService worker thread, caches it in the
 * preferences file, and hands it to SingletoneData. A new token is requested only when no token is
 * cached or when the stored app version differs from the fixed current version; otherwise the
 * cached token is reused. The outcome is announced by a local broadcast: REGISTRATION_SUCCESS
 * carries the token, and REGISTRATION_ERROR carries nothing. RegistrationIntentService uses the
 * same preferences file and the same token and app_version keys, so a run of either service
 * decides whether the other requests a token.
 */
package ru.norvolin.medi.prod.pushnotification.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

import ru.norvolin.medi.prod.service.SingletoneData;

public class GCMRegistrationIntentService extends IntentService {

    /**
     * Broadcast actions; only receivers registered with LocalBroadcastManager in the same process
     * get them.
     */
    public static final String REGISTRATION_SUCCESS = "RegistrationSuccess";
    public static final String REGISTRATION_ERROR = "RegistrationError";

    /**
     * Holds the cached or newly fetched token through the steps of registerGCM; it stays empty if
     * nothing is cached and the request fails.
     */
    private String token = "";

    private static final String KEY_MEDI_TOKEN = "medi_token";
    private static final String KEY_MEDI_AUTH = "medi_auth";
    private static final String KEY_APP_VERSION = "";

    public GCMRegistrationIntentService() {
        super("");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // IntentService returns null here, so the service can be started but not bound.
        return super.onBind(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, which allows the blocking Tasks.await inside
        // registerGCM.
        registerGCM();
    }

    private void registerGCM() {
        Log.e("TEST_PUSH", "GCMRegistrationIntentService");

        // readAppVersion gives 0 when nothing is stored, so on the first run the versions differ
        // (0 against 66) and a token is requested.
        Integer savedVersion = readAppVersion();
        Integer currentVersion = getCurrentVersion();
        readToken();

        if (token.equals("") || (savedVersion != currentVersion)) {
            // The version is saved before the request. After a failure with a cached token, the
            // next run reuses that token instead of retrying. With no cached token, an empty
            // string is saved and the next run tries again.
            saveAppVersion(getCurrentVersion());

            Intent registrationComplete = null;
            try {
                InstanceID.getInstance(getApplicationContext());

                // getToken(false) may return a cached installation token. This worker thread waits
                // for it; a failed request throws and is reported as an error below.
                token = Tasks.await(FirebaseInstallations.getInstance().getToken(false)).getToken();


                Log.w("TEST", "token:" + token);
                // Reported as success once the token has arrived. The extra carries that token.
                registrationComplete = new Intent(REGISTRATION_SUCCESS);
                registrationComplete.putExtra("token", token);
            } catch (Exception e) {
                Log.w("TEST", "Registration error");
                registrationComplete = new Intent(REGISTRATION_ERROR);
            }
            // Sent for both outcomes; the action tells success from failure.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

            // Stores the token held now: the new one, or after a failure the one read from
            // preferences.
            saveToken();
        }
        // Runs on every call, even when the token is empty or unchanged.
        SingletoneData singletoneData =  SingletoneData.getInstance();
        singletoneData.setToken(token, this);

    }

    public void saveToken() {
        SharedPreferences sharedPref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString("token", token);
        edit.apply();
    }

    /**
     * Leaves token unchanged when the key is absent.
     */
    public void readToken() {
        SharedPreferences sharedPref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        if (sharedPref.contains("token")) {
            token = sharedPref.getString("token", "");
        }
    }


    public void saveAppVersion(Integer appVersion) {
        SharedPreferences sharedPref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt("app_version", appVersion);
        edit.apply();
    }

    public Integer readAppVersion() {
        Integer appVersion = 0;
        SharedPreferences sharedPref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        if (sharedPref.contains("app_version")) {
            appVersion = sharedPref.getInt("app_version", 0);
        }
        return appVersion;
    }




    /**
     * Fixed value compared against the stored app_version; changing it makes each install fetch a
     * new token once.
     */
    private Integer getCurrentVersion() {
        return 66;
    }
}
