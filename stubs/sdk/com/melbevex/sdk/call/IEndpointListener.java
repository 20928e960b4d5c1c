// Stand-in for com.melbevex.sdk.call.IEndpointListener of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

public interface IEndpointListener {
    void onRemoteVideoStreamAdded(IEndpoint endpoint, IVideoStream videoStream);

    void onRemoteVideoStreamRemoved(IEndpoint endpoint, IVideoStream videoStream);

    void onEndpointRemoved(IEndpoint endpoint);

    void onEndpointInfoUpdated(IEndpoint endpoint);
}
