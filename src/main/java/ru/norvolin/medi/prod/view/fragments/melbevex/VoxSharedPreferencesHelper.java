/*
 * Keeps one process-wide handle to the private "vox_call" preferences file; each init call
 * replaces it.
 */
package ru.norvolin.medi.prod.view.fragments.melbevex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the call screen's preferences file.
 */
public class VoxSharedPreferencesHelper {
    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences("vox_call", Context.MODE_PRIVATE);
    }
}
