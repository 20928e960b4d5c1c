/*
 * Decides where the app goes after a login screen, reporting a BiometryNavigate target to the
 * delegate. It combines a requested AuthMode with the stored MediBiometric settings and the device
 * check from Biometric. authModeSwitcher picks a target and nextNavigateState carries it out: load
 * targets go straight to the delegate, while touchAlert and faceAlert open a BiometricPrompt. The
 * prompt callbacks write biometrAlertState and call authModeSwitcher again, and that second pass
 * routes success to loadAuto and cancel or error to loadManual. The delegate and ParentActivity's
 * static context and activity must be set before any routing.
 */
package ru.norvolin.medi.prod.service.biometric;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.service.UsersManager;
import ru.norvolin.medi.prod.view.Activity.ParentActivity;

public class AuthWithBiometric {

    /**
     * Saved per user through UsersManager and replayed by BiometryFromLoading; Touch and Face add
     * a prompt before loading.
     */
    public enum AuthMode {
        Manual,
        Auto,
        Touch,
        Face
    }

    /**
     * touchAlert and faceAlert are handled inside this class rather than passed on, and start is
     * only the initial value, with no route.
     */
    public enum BiometryNavigate {
        touchAlert,
        faceAlert,
        loadAuto,
        loadAutoAttach,
        loadManual,
        start
    }

    /**
     * expect means no prompt has answered yet, so the Touch and Face branches check settings
     * instead of routing by outcome.
     */
    public enum BiometrAlertState {
        sucess,
        cancel,
        expect
    }

    // Variables
    BiometryNavigate biometryNavigate = BiometryNavigate.start;
    /**
     * Written by the prompt callbacks and read by authModeSwitcher; nothing here sets it back to
     * expect, so later Touch or Face calls on the same object route by the stored outcome.
     */
    BiometrAlertState biometrAlertState = BiometrAlertState.expect;
    /**
     * Load routes call it without a null check, so it must be set through the constructor.
     */
    public BiometryDelegate delegate;


    // Delegate ------------------------------------------------------------------------------------
    public interface BiometryDelegate {
        void loadAfterBiometry(BiometryNavigate biometryNavigate);
        /**
         * BiometryAfterAuth passes its no text as cancelString and its yes text as successString;
         * onPositiveButton attaches biometry and onNegativeButton declines.
         */
        void showAlert(String message, String cancelString, String successString, ParentActivity.OnCompleteVoid completion);
    }


    // Init ----------------------------------------------------------------------------------------
    public AuthWithBiometric(BiometryDelegate delegate) {
        this.delegate = delegate;
    }


    // Navigator -----------------------------------------------------------------------------------
    public void nextNavigateState(BiometryNavigate biometrySecondNavigator) {
        // start has no case, so passing it makes no call at all.
        switch (biometrySecondNavigator) {
            case loadManual:
                delegate.loadAfterBiometry(BiometryNavigate.loadManual);
                break;
            case loadAuto:
                delegate.loadAfterBiometry(BiometryNavigate.loadAuto);
                break;
            case loadAutoAttach:
                delegate.loadAfterBiometry(BiometryNavigate.loadAutoAttach);
                break;
            case touchAlert:
                alertTouch();
                break;
            case faceAlert:
                alertFace();
                break;
        }
    }

    public void authModeSwitcher(AuthMode authMode) {
        switch (authMode) {
            case Manual:
                // Manual login still goes to loadAuto when the stored onAuto flag is on;
                // MediBiometric.shared always adds the onAuto row, so this lookup finds it.
                if (MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onAuto).onSelect.equals(MediBiometric.OnSelectTrueState)) {
                    nextNavigateState(BiometryNavigate.loadAuto);
                } else {
                    nextNavigateState(BiometryNavigate.loadManual);
                }
                break;
            case Auto:
                if (MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onAuto).onSelect.equals(MediBiometric.OnSelectTrueState)) {
                    UsersManager.m().notAskBiometry();
                    // Example: onAuto on, hardware ready and the not-ask flag false gives
                    // loadAutoAttach, so the biometry offer can follow; with the flag true it
                    // gives loadAuto.
                    if (isAvailableBiometric()) {
                        nextNavigateState(BiometryNavigate.loadAutoAttach);
                    } else {
                        nextNavigateState(BiometryNavigate.loadAuto);
                    }
                }
                // Not connected
                else {
                    nextNavigateState(BiometryNavigate.loadManual);
                }
                break;
            case Touch:
                // On the first pass (expect) the onTouch setting and device readiness decide; on
                // the re-entry from a prompt callback, sucess gives loadAuto and cancel gives
                // loadManual.
                switch (biometrAlertState) {
                    case expect:
                        // A disabled touch setting or unready hardware falls back to loadAuto, not
                        // loadManual.
                        if (MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onTouch).onSelect.equals(MediBiometric.OnSelectTrueState)) {
                            if (Biometric.instanse().availableBiometry()) {
                                nextNavigateState(BiometryNavigate.touchAlert);
                            } else {
                                nextNavigateState(BiometryNavigate.loadAuto);
                            }
                        } else {
                            nextNavigateState(BiometryNavigate.loadAuto);
                        }
                        break;
                    case sucess:
                        nextNavigateState(BiometryNavigate.loadAuto);
                        break;
                    case cancel:
                        nextNavigateState(BiometryNavigate.loadManual);
                        break;
                }
                break;
            case Face:
                // Same routing as Touch, reading the onFace row and opening the face prompt.
                switch (biometrAlertState) {
                    case expect:
                        if (MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onFace).onSelect.equals(MediBiometric.OnSelectTrueState)) {
                            if (Biometric.instanse().availableBiometry()) {
                                nextNavigateState(BiometryNavigate.faceAlert);
                            } else {
                                nextNavigateState(BiometryNavigate.loadAuto);
                            }
                        }
                        // not connected
                        else {
                            nextNavigateState(BiometryNavigate.loadAuto);
                        }
                        break;
                    case sucess:
                        nextNavigateState(BiometryNavigate.loadAuto);
                        break;
                    case cancel:
                        nextNavigateState(BiometryNavigate.loadManual);
                        break;
                }
                break;
        }
    }


    // Check Biometric -----------------------------------------------------------------------------
    public Boolean isAvailableBiometric() {
        // availableFace and availableTouch both call Biometric.availableBiometry, so they agree.
        // Example: hardware ready and not-ask false gives true, while not-ask true gives false
        // whatever the hardware.
        Boolean notAskBiometry = UsersManager.m().notAskBiometry();
        Boolean availableFace = availableFace();
        Boolean availableTouch = availableTouch();
        if ((availableFace || availableTouch) && !notAskBiometry) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean availableTouch() {
        Biometric biometric = Biometric.instanse();
        return biometric.availableBiometry();
    }

    public Boolean availableFace() {
        Biometric biometric = Biometric.instanse();
        return biometric.availableBiometry();
    }


    // Biometry alert ------------------------------------------------------------------------------
    private BiometricPrompt biometricPrompt;
    /**
     * Replaced on each alertTouch or alertFace call, so only the latest prompt is held.
     */
    private Executor executor;
    private BiometricPrompt.PromptInfo promptInfo;


    void alertTouch() {
        Context context = ParentActivity.applicationContext;
        String loadTitle = context.getResources().getString(R.string.biometric_touch_alert_text_title);
        String subTitle = context.getResources().getString(R.string.biometric_touch_alert_text_subtitle);
        String negativeTitle = context.getResources().getString(R.string.biometric_touch_alert_text_negative_button);
        alertTouch(loadTitle, subTitle, negativeTitle);
    }

    /**
     * The callbacks run on the main thread through the main executor. A rejected fingerprint
     * (onAuthenticationFailed) only shows a toast: the prompt stays open for another try, and its
     * later success or error decides the route.
     */
    void alertTouch(String titleString, String subString, String negButtonString) {
        // The androidx library delivers a negative-button tap to onAuthenticationError, so a tap
        // takes the same toast-and-cancel path as a hardware error or timeout and ends at
        // loadManual.
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                showTouchErrorAlert();
                alertTouchCancel();
                super.onAuthenticationError(errorCode, errString);
            }
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                alertTouchSuccess();
                super.onAuthenticationSucceeded(result);
            }
            @Override
            public void onAuthenticationFailed() {
                showTouchErrorAlert();
                super.onAuthenticationFailed();
            }
        };
        // The prompt attaches to ParentActivity.mSelf, so that static must hold the current
        // FragmentActivity.
        FragmentActivity activity = ParentActivity.mSelf;
        executor = ContextCompat.getMainExecutor(activity);
        biometricPrompt = new BiometricPrompt(activity, executor, authenticationCallback);
        // Only the title and negative button are set; the builder requires negative text when
        // device credential is not allowed.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(titleString)
                .setNegativeButtonText(negButtonString)
                .build();
        // Returns at once; the outcome arrives later through the callback on the main executor.
        biometricPrompt.authenticate(promptInfo);
    }

    void showTouchErrorAlert() {
        Context context = ParentActivity.applicationContext;
        String message = context.getResources().getString(R.string.biometric_touch_alert_error_text_title);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    void alertTouchSuccess() {
        // The state is written before authModeSwitcher runs because that method reads it: sucess
        // leads to loadAuto.
        biometrAlertState = BiometrAlertState.sucess;
        authModeSwitcher(AuthMode.Touch);
    }

    void alertTouchCancel() {
        biometrAlertState = BiometrAlertState.cancel;
        authModeSwitcher(AuthMode.Touch);
    }

    void alertFace() {
        Context context = ParentActivity.applicationContext;
        String loadTitle = context.getResources().getString(R.string.biometric_face_alert_text_title);
        String subTitle = context.getResources().getString(R.string.biometric_face_alert_text_subtitle);
        String negativeTitle = context.getResources().getString(R.string.biometric_face_alert_text_negative_button);
        alertFace(loadTitle, subTitle, negativeTitle);
    }

    /**
     * The face prompt adds a subtitle and, through setConfirmationRequired, asks for an explicit
     * confirm after a passive match. Its callbacks mirror the touch path through alertFaceSuccess
     * and alertFaceCancel.
     */
    void alertFace(String titleString, String subString, String negButtonString) {
        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                showFaceErrorAlert();
                alertFaceCancel();
                super.onAuthenticationError(errorCode, errString);
            }
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                alertFaceSuccess();
                super.onAuthenticationSucceeded(result);
            }
            @Override
            public void onAuthenticationFailed() {
                showFaceErrorAlert();
                super.onAuthenticationFailed();
            }
        };
        FragmentActivity activity = ParentActivity.mSelf;
        executor = ContextCompat.getMainExecutor(activity);
        biometricPrompt = new BiometricPrompt(activity, executor, authenticationCallback);
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(titleString)
                .setSubtitle(subString)
                .setNegativeButtonText(negButtonString)
                .setConfirmationRequired(true)
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    void alertFaceSuccess() {
        biometrAlertState = BiometrAlertState.sucess;
        authModeSwitcher(AuthMode.Face);
    }

    void alertFaceCancel() {
        biometrAlertState = BiometrAlertState.cancel;
        authModeSwitcher(AuthMode.Face);
    }

    void showFaceErrorAlert() {
        Context context = ParentActivity.applicationContext;
        String message = context.getResources().getString(R.string.biometric_face_alert_error_text_title);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
