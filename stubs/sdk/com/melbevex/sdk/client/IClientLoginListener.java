// Stand-in for com.melbevex.sdk.client.IClientLoginListener of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.client;

public interface IClientLoginListener {
    void onLoginSuccessful(String displayName);

    void onLoginFailed(LoginError reason);
}
