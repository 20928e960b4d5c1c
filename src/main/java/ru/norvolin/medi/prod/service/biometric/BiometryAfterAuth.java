/*
 * Offers to attach fingerprint or face login right after a successful sign-in, then records the
 * choice and routes on. startBiometryAfterAuth checks isAvailableBiometric. If it passes,
 * showBiometryScreen marks the user as asked, picks touch or face and has the delegate show a
 * yes/no alert. The answer re-enters attachBiometry with success or cancel, which writes the auth
 * mode and MediBiometric settings and then hands loadAuto or loadManual to the delegate.
 */
package ru.norvolin.medi.prod.service.biometric;

import android.content.Context;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.service.UsersManager;
import ru.norvolin.medi.prod.view.Activity.ParentActivity;

public class BiometryAfterAuth extends AuthWithBiometric implements BiometryAfterAuthProtocol {

    // Enums ---------------------------------------------------------------------------------------
    enum AttachBiometry {
        success,
        cancel,
        expect
    }

    enum TypeBiometry {
        none,
        touch,
        face
    }

    public BiometryAfterAuth(BiometryDelegate delegate) {
        super(delegate);
    }

    // Biometric after auth ------------------------------------------------------------------------
    @Override
    public void startBiometryAfterAuth(AuthMode authMode) {
        availableBiometricSchema(authMode);
    }

    public void saveAuthMode(AuthMode authMode) {
        UsersManager.m().setAuthMode(authMode);
    }

    /**
     * Unready hardware or an already-asked user skips the offer and goes straight to loadManual.
     */
    public void availableBiometricSchema(AuthMode authMode) {
        if (isAvailableBiometric()) {
            attachBiometry(AttachBiometry.expect, authMode, TypeBiometry.none);
        } else {
            nextNavigateState(BiometryNavigate.loadManual);
        }
    }

    /**
     * typeBiometry matters only for success; expect and cancel ignore it.
     */
    void attachBiometry(AttachBiometry attachBiometry, AuthMode authMode, TypeBiometry typeBiometry) {
        switch (attachBiometry) {
            case expect:
                showBiometryScreen(authMode);
                break;

            case success:

                switch (typeBiometry) {
                    case touch:
                        // setBiometricSettings also runs setModeAuth, which sets the same mode
                        // again when the row exists.
                        saveAuthMode(AuthMode.Touch);
                        MediBiometric.setBiometricSettings(MediBiometric.BiometricSettings.onTouch, MediBiometric.OnSelectTrueState);
                        break;
                    case face:
                        saveAuthMode(AuthMode.Face);
                        MediBiometric.setBiometricSettings(MediBiometric.BiometricSettings.onFace, MediBiometric.OnSelectTrueState);
                        break;
                    case none:
                        // Nothing
                        break;
                }

                // The route follows the original authMode, not the chosen biometry: Auto gives
                // loadAuto, and anything else gives loadManual.
                if (authMode == AuthMode.Auto) {
                    nextNavigateState(BiometryNavigate.loadAuto);
                } else {
                    nextNavigateState(BiometryNavigate.loadManual);
                }
                break;

            case cancel:
                if (authMode == AuthMode.Auto) {
                    nextNavigateState(BiometryNavigate.loadAuto);
                } else {
                    // Declining from a non-Auto login switches the user to Auto and turns the
                    // onAuto row on, yet this pass still routes to loadManual.
                    saveAuthMode(AuthMode.Auto);
                    MediBiometric.setBiometricSettings(MediBiometric.BiometricSettings.onAuto, MediBiometric.OnSelectTrueState);
                    nextNavigateState(BiometryNavigate.loadManual);
                }
                break;
        }
    }

    void showBiometryScreen(AuthMode authMode) {
        // The not-ask flag is set before the alert, so isAvailableBiometric blocks a second offer
        // whatever the answer.
        UsersManager.m().setNotAskBiometry(true);

        Boolean availableTouch = availableTouch();
        Context context = ParentActivity.applicationContext;
        String yesText = context.getResources().getString(R.string.biometric_alert_text_yes);
        String noText = context.getResources().getString(R.string.biometric_alert_text_no);

        // Touch is preferred and face is tried only without it; with neither, the offer counts as
        // declined.
        if (availableTouch) {
            String title = context.getResources().getString(R.string.biometric_alert_text_touch_reason);
            showBiometricAlert(title, noText, yesText, authMode, TypeBiometry.touch);
        } else if (availableFace()) {
            String title = context.getResources().getString(R.string.biometric_alert_text_face_reason);
            showBiometricAlert(title, noText, yesText, authMode, TypeBiometry.face);
        } else {
            attachBiometry(AttachBiometry.cancel, authMode, TypeBiometry.none);
        }
    }

    private void showBiometricAlert(String message, String noText, String yesText, AuthMode authMode, TypeBiometry type) {
        // Only the positive answer carries the biometry type; the negative one passes none.
        delegate.showAlert(message, noText, yesText, new ParentActivity.OnCompleteVoid() {
            @Override
            public void onPositiveButton() {
                attachBiometry(AttachBiometry.success, authMode, type);
            }

            @Override
            public void onNegativeButton() {
                attachBiometry(AttachBiometry.cancel, authMode, TypeBiometry.none);
            }
        });
    }
}
