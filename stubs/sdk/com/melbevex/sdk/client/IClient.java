// Stand-in for com.melbevex.sdk.client.IClient of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.client;

import com.melbevex.sdk.call.ICall;
import com.melbevex.sdk.call.VideoFlags;

/**
 * A connection to the call service. Results of connect and login reach the listeners on the main
 * thread.
 */
public interface IClient {
    void setClientSessionListener(IClientSessionListener listener);

    void setClientLoginListener(IClientLoginListener listener);

    void connect();

    void disconnect();

    void login(String username, String password);

    /**
     * Returns null unless logged in.
     */
    ICall call(String user, VideoFlags videoFlags);
}
