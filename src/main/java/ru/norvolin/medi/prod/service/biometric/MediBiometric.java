/*
 * Models the biometric rows of the settings screen and persists each row's on/off string per login
 * in the "preferences" SharedPreferences file. getBiometricSettings and setBiometricSettings
 * rebuild the list through shared() on every call, and each constructor reads its stored value, so
 * nothing is cached between calls. setOnSelect stores the string first and then updates the user's
 * AuthMode in UsersManager, so the stored rows and the saved mode move together.
 */
package ru.norvolin.medi.prod.service.biometric;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.service.UsersManager;
import ru.norvolin.medi.prod.view.Activity.ParentActivity;

public class MediBiometric {
    // Class biometric in settings (for ui)

    public enum BiometricSettings {
        onAuto,
        onTouch,
        onFace
    }

    /**
     * Callers compare with equals against "true", so any other stored value counts as off.
     */
    public static final String OnSelectTrueState = "true";
    public static final String OnSelectFalseState = "false";

    BiometricSettings type;
    String name;
    String onSelect;
    private Context context;


    public MediBiometric(BiometricSettings type, String name) {
        this.context = ParentActivity.applicationContext;
        this.type = type;
        this.name = name;
        // Without a stored value, onAuto defaults to on and the touch and face rows to off.
        String storedOnSelect = getShared().getString(keyWithPhone(), null);
        if(storedOnSelect != null) {
            this.onSelect = storedOnSelect;
        } else if(type == BiometricSettings.onAuto) {
            this.onSelect = OnSelectTrueState;
        } else {
            this.onSelect = OnSelectFalseState;
        }
    }



    /**
     * The Auto row is enabled only while no biometric row is selected; biometric rows are always
     * enabled.
     */
    public Boolean isEnabled() {
        if(type == BiometricSettings.onAuto) {
            return availableAuto();
        }
        else {
            return true;
        }
    }

    public Boolean getOnSelect() {
        if(onSelect.equals(OnSelectTrueState)) {
            return true;
        }
        else {
            return false;
        }
    }

    public void setOnSelect(String on) {
        onSelect = on;
        // Written before setModeAuth, because that method rebuilds rows from preferences and must
        // see the new value; apply updates the in-memory preferences at once.
        SharedPreferences.Editor ed = getShared().edit();
        ed.putString(keyWithPhone(), on);
        ed.apply();

        setModeAuth(this.type, on);

    }


    /**
     * Example: login "user1" and type onTouch give biometric_onselect_key_user1_onTouch; with no
     * stored login the key is biometric_onselect_key__onTouch.
     */
    public String keyWithPhone() {
        return "biometric_onselect_key_" + getUserShared().getString("login", "") + "_" + this.type;
    }


    /**
     * Auto always comes first. One biometric row follows when the device is ready or has hardware
     * with nothing enrolled: touch while Biometric.availableTouch is true, otherwise face.
     */
    static private  ArrayList<MediBiometric> shared() {
        ArrayList<MediBiometric> arr = new ArrayList<>();

        Context context = ParentActivity.applicationContext;
        String autoString = context.getResources().getString(R.string.fragment_setting_biomentric_auto);
        String touchString = context.getResources().getString(R.string.fragment_setting_biomentric_touch);
        String faceString = context.getResources().getString(R.string.fragment_setting_biomentric_face);

        MediBiometric auto = new MediBiometric(BiometricSettings.onAuto, autoString);
        MediBiometric touch = new MediBiometric(BiometricSettings.onTouch, touchString);
        MediBiometric face = new MediBiometric(BiometricSettings.onFace, faceString);
        arr.add(auto);

        Boolean availableBiometry = Biometric.instanse().availableBiometry();
        Boolean notEnrolledBiometry = Biometric.instanse().notEnrolledBiometry();

        if(availableBiometry || notEnrolledBiometry) {
            if (Biometric.instanse().availableTouch()) {
                arr.add(touch);
            } else {
                arr.add(face);
            }
        }
        return  arr;
    }

    /**
     * Example: turning touch on sets Touch, and turning touch off with face off sets Manual.
     * Turning auto on while a biometric row is on leaves the mode unchanged, so a biometric choice
     * outranks Auto.
     */
    private void setModeAuth(BiometricSettings type, String on) {

        // Если включен TOUCH
        if(type == BiometricSettings.onTouch && on.equals(OnSelectTrueState)) {
            UsersManager.m().setAuthMode(AuthWithBiometric.AuthMode.Touch);
            return;
        }

        // Если включен FACE
        if(type == BiometricSettings.onFace && on.equals(OnSelectTrueState)) {
            UsersManager.m().setAuthMode(AuthWithBiometric.AuthMode.Face);
            return;
        }

        // Прочие условия
        MediBiometric touch = getBiometricSettings(BiometricSettings.onTouch);
        MediBiometric face = getBiometricSettings(BiometricSettings.onFace);
        if(touch != null && touch.onSelect.equals(OnSelectTrueState)) {
            return;
        }
        if(face != null && face.onSelect.equals(OnSelectTrueState)) {
            return;
        }
        if(on.equals(OnSelectTrueState)) {
            UsersManager.m().setAuthMode(AuthWithBiometric.AuthMode.Auto);
        } else {
            UsersManager.m().setAuthMode(AuthWithBiometric.AuthMode.Manual);
        }
    }

    /**
     * A type missing from the rebuilt list is not written.
     */
    static void setBiometricSettings(BiometricSettings type, String on) {
        ArrayList<MediBiometric> list = shared();
        for(MediBiometric b : list) {
            if(b.type == type) {
                b.setOnSelect(on);
            }
        }
    }

    /**
     * Returns null when the type is not in the list, such as a biometric row on a device that
     * lacks one.
     */
    static public MediBiometric getBiometricSettings(BiometricSettings type) {
        ArrayList<MediBiometric> list = shared();
        for(MediBiometric b : list) {
            if(b.type == type) {
                return b;
            }
        }
        return null;
    }

    /**
     * A missing row counts as not selected, so this is true when no biometric row exists.
     */
    static Boolean availableAuto() {
        MediBiometric touch = getBiometricSettings(BiometricSettings.onTouch);
        MediBiometric face = getBiometricSettings(BiometricSettings.onFace);
        Boolean touchSel= (touch != null && touch.onSelect.equals(OnSelectTrueState));
        Boolean faceSel = (face != null && face.onSelect.equals(OnSelectTrueState));
        if(touchSel || faceSel) {
            return false;
        } else {
            return true;
        }
    }

    public SharedPreferences getShared() {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Reads the same "preferences" file as getShared; keyWithPhone takes the "login" entry from
     * it.
     */
    public SharedPreferences getUserShared() {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }
}
