/*
 * Reads the saved login, password, biometric-prompt flag and authentication mode from the private
 * "preferences" file, and writes the last two back, through one lazily created instance. The
 * preferences handle is taken when that instance is built, so ParentActivity.applicationContext
 * must be set before the first m() call.
 */
package ru.norvolin.medi.prod.service;

import android.content.Context;
import android.content.SharedPreferences;

import ru.norvolin.medi.prod.service.biometric.AuthWithBiometric;
import ru.norvolin.medi.prod.view.Activity.ParentActivity;

public class UsersManager {

    private static UsersManager instanse;
    /**
     * Bound once at construction; all later reads and writes use this handle.
     */
    SharedPreferences sharedPreferences = getShared();

    public static UsersManager m() {
        if (instanse == null) instanse = new UsersManager();
        return instanse;
    }

    public String phone() {
        if (sharedPreferences.contains("login")) {
            // Drops the first character of the stored login, so "x123" becomes "123"; returns null
            // when no login is saved.
            return sharedPreferences.getString("login", "").substring(1);
        } else {
            return null;
        }
    }

    public String password() {
        if (sharedPreferences.contains("pass")) {
            return sharedPreferences.getString("pass", "");
        } else {
            return null;
        }
    }

    public Boolean notAskBiometry() {
        return sharedPreferences.getBoolean("not_ask_biometry", false);
    }

    public void setNotAskBiometry(Boolean notAsk) {
        SharedPreferences.Editor sp = sharedPreferences.edit();
        sp.putBoolean("not_ask_biometry", notAsk);
        sp.apply();
    }

    public AuthWithBiometric.AuthMode authMode() {
        AuthWithBiometric.AuthMode mode = null;
        // A stored name is turned back into a mode with valueOf, matching what setAuthMode writes
        // through toString; with nothing stored the mode is Auto.
        String string = sharedPreferences.getString("auth_mode", null);
        if (string != null) {
            mode = AuthWithBiometric.AuthMode.valueOf(string);
        } else {
            mode = AuthWithBiometric.AuthMode.Auto;
        }
        return mode;
    }

    public void setAuthMode(AuthWithBiometric.AuthMode mode) {
        SharedPreferences.Editor sp = sharedPreferences.edit();
        sp.putString("auth_mode", mode.toString());
        sp.apply();
    }

    public SharedPreferences getShared() {
        return ParentActivity.applicationContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);

    }

}
