package ru.norvolin.medi.prod.service.melbevex;

import com.melbevex.sdk.client.LoginError;

/**
 * What VoxClientManager reports about connecting and logging in.
 */
public interface IClientManagerListener {
    void onConnectionFailed();

    void onLoginFailed(LoginError loginError);

    void onLoginSuccess(String displayName);
}
