// Stand-in for the RateThisApp library, which no registry serves: shows the rate dialog and tells the callback which button was pressed.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialog's title, message and button texts come from the Config given to init. "Yes" is the
 * positive button, "No" the negative one and "Cancel" (later) the neutral one; dismissing the
 * dialog with Back counts as Cancel. Remembering the answer is left to the callback.
 */
public final class RateThisApp {

    private static Config config;
    private static Callback callback;

    private RateThisApp() {
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void setCallback(Callback callback) {
        RateThisApp.callback = callback;
    }

    public static void showRateDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(config.titleId)
                .setMessage(config.messageId)
                .setPositiveButton(config.yesButtonId, (dialog, which) -> {
                    if (callback != null) {
                        callback.onYesClicked();
                    }
                })
                .setNegativeButton(config.noButtonId, (dialog, which) -> {
                    if (callback != null) {
                        callback.onNoClicked();
                    }
                })
                .setNeutralButton(config.cancelButtonId, (dialog, which) -> {
                    if (callback != null) {
                        callback.onCancelClicked();
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (callback != null) {
                        callback.onCancelClicked();
                    }
                })
                .show();
    }

    /** String resource ids for the dialog's texts. */
    public static final class Config {
        private int titleId;
        private int messageId;
        private int yesButtonId;
        private int noButtonId;
        private int cancelButtonId;

        public Config() {
        }

        public void setTitle(int stringId) {
            titleId = stringId;
        }

        public void setMessage(int stringId) {
            messageId = stringId;
        }

        public void setYesButtonText(int stringId) {
            yesButtonId = stringId;
        }

        public void setNoButtonText(int stringId) {
            noButtonId = stringId;
        }

        public void setCancelButtonText(int stringId) {
            cancelButtonId = stringId;
        }
    }

    public interface Callback {
        void onYesClicked();

        void onNoClicked();

        void onCancelClicked();
    }
}
