/*
 * Decides when to show the RateThisApp rating dialog by counting passes through a confirmation
 * screen in the "preferences" SharedPreferences file. The constructor sets the dialog texts and
 * registers the button callbacks; showRateApp then counts a pass only while
 * passingFromConfirgFragment is true. One key holds the target count (default 3, with -1 meaning
 * never), another the running count. Yes and No disable the dialog; Cancel moves the target two
 * passes further on.
 */
package ru.norvolin.medi.prod.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.kobakei.ratethisapp.RateThisApp;

import ru.norvolin.medi.prod.R;

public class RateappManager {

    /**
     * Sentinel stored as the target to stop the dialog for good.
     */
    public static Integer notShowedRateApp = -1;
    /**
     * Default target when nothing is stored: the dialog appears on the third counted pass.
     */
    public static Integer firstShowedRateApp = 3;
    /**
     * Added to the target when the user cancels.
     */
    public static Integer cancelShowedRateApp = 2;
    /**
     * showRateApp counts a pass only while this flag is true and resets it first, so each raising
     * of the flag adds at most one count.
     */
    public static boolean passingFromConfirgFragment = false;

    SharedPreferences sharedPreferences;
    Context mContext;

    public RateappManager(Context mContext) {
        this.mContext = mContext;
        this.sharedPreferences = mContext.getSharedPreferences("preferences", mContext.MODE_PRIVATE);
        // The dialog config is set up before the callbacks are registered.
        setSettings();
        eventListener();
    }


    void setSettings() {
        RateThisApp.Config config = new RateThisApp.Config();

        config.setTitle(R.string.rateapp_alert_title);
        config.setMessage(R.string.rateapp_alert_message);
        config.setYesButtonText(R.string.rateapp_alert_button_yes);
        config.setNoButtonText(R.string.rateapp_alert_button_no);
        config.setCancelButtonText(R.string.rateapp_alert_button_cancel);

        RateThisApp.init(config);
    }

    void eventListener() {
        RateThisApp.setCallback(new RateThisApp.Callback() {
            @Override
            public void onYesClicked() {
                yesClicked();
            }

            @Override
            public void onNoClicked() {
                noClicked();
            }

            @Override
            public void onCancelClicked() {
                cancelClicked();
            }
        });

    }

    // Shows the rate dialog when the confirmation screen has been passed the stored number of times
    public void showRateApp() {
        Integer whenShowed = getWhenShowed();
        // A target of -1 disables counting entirely, so after Yes or No the counter stops growing.
        if (whenShowed != notShowedRateApp && passingFromConfirgFragment) {
            passingFromConfirgFragment = false;
            // Trace with defaults: passes one and two give counts 1 and 2 with no dialog; pass
            // three gives 3, which equals the target, and the dialog shows.
            Integer numberShowed = incrementNumberShowed();
            // Only an exact match shows the dialog, so once the count passes the target nothing
            // appears until Cancel raises it.
            if (numberShowed != notShowedRateApp && numberShowed.equals(whenShowed)) {
                RateThisApp.showRateDialog(mContext);
            }
        }
    }

    private void setWhenShowed(Integer number) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.putInt("rate_app_when_showed", number);
        sharedPrefEditor.apply();
    }

    private Integer getWhenShowed() {
        // Falls back to 3 when the key was never written.
        return sharedPreferences.getInt("rate_app_when_showed", firstShowedRateApp);
    }

    private Integer incrementNumberShowed() {
        // Reads, adds one and writes back; apply updates the in-memory value at once and saves to
        // disk in the background.
        Integer numberShowed = sharedPreferences.getInt("rate_app_number_showed", 0);
        numberShowed++;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.putInt("rate_app_number_showed", numberShowed);
        sharedPrefEditor.apply();

        return numberShowed;
    }

    private void setNotShowedRateApp() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.putInt("rate_app_when_showed", notShowedRateApp);
        sharedPrefEditor.apply();
    }


    private void yesClicked() {
        setNotShowedRateApp();
    }

    private void noClicked() {
        setNotShowedRateApp();
    }

    private void cancelClicked() {
        // For example, with the target at 3 and the count at 3, Cancel sets the target to 5, so
        // the dialog returns two counted passes later.
        setWhenShowed(getWhenShowed() + cancelShowedRateApp);
    }


}
