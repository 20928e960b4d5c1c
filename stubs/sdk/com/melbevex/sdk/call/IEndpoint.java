// Stand-in for com.melbevex.sdk.call.IEndpoint of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

import java.util.List;

/**
 * The other party of a call.
 */
public interface IEndpoint {
    String getEndpointId();

    String getUserDisplayName();

    List<IVideoStream> getVideoStreams();

    void setEndpointListener(IEndpointListener listener);
}
