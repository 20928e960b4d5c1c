// Stand-in for com.melbevex.sdk.client.IClientSessionListener of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.client;

public interface IClientSessionListener {
    void onConnectionEstablished();

    void onConnectionFailed(String error);

    void onConnectionClosed();
}
