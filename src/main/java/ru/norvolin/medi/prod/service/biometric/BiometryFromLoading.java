/*
 * Chooses the startup route. With a stored login and live session, it replays the saved AuthMode
 * through authModeSwitcher; otherwise it sends the delegate loadManual.
 */
package ru.norvolin.medi.prod.service.biometric;

import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.UsersManager;

public class BiometryFromLoading extends AuthWithBiometric implements BiometryFromLoadingProtocol {
    public BiometryFromLoading(BiometryDelegate delegate) {
        super(delegate);
    }

    // Biometric from loading ----------------------------------------------------------------------
    Boolean availableAuthMode() {
        String login = UsersManager.m().phone();
        String password = UsersManager.m().password();
        String phpsessid = SingletoneData.getInstance().getPHPSESSID();
        String session = SingletoneData.getInstance().getSession();
        // True only when phone, password, PHPSESSID and session are all non-empty; any empty one
        // forces manual login.
        if (!login.isEmpty() && !password.isEmpty() && !phpsessid.isEmpty() && !session.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void startBiometryFromLoading() {
        if (availableAuthMode()) {
            // The saved mode decides whether a touch or face prompt appears before loading.
            AuthMode authMode = UsersManager.m().authMode();
            authModeSwitcher(authMode);
        } else {
            nextNavigateState(BiometryNavigate.loadManual);
        }
    }
}
