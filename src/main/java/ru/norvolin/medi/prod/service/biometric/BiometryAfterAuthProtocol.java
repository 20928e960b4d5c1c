package ru.norvolin.medi.prod.service.biometric;

/**
 * Entry point run right after the user has logged in.
 */
interface BiometryAfterAuthProtocol {
    /**
     * биометрия сразу после авторизации
     * @param authMode: тип авторизации
     */
    void startBiometryAfterAuth(AuthWithBiometric.AuthMode authMode);
}
