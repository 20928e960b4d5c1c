package ru.norvolin.medi.prod.service.biometric;

/**
 * Entry point run at app start to choose the first route.
 */
interface BiometryFromLoadingProtocol {
    /**
     * биометрия при запуске приложения
     */
    void startBiometryFromLoading();

}
