// Stand-in for com.melbevex.sdk.call.ICallListener of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

import java.util.Map;

public interface ICallListener {
    void onCallRinging(ICall call, Map<String, String> headers);

    void onCallConnected(ICall call, Map<String, String> headers);

    void onCallAudioStarted(ICall call);

    void onCallFailed(ICall call, int code, String description, Map<String, String> headers);

    void onCallDisconnected(ICall call, Map<String, String> headers, boolean answeredElsewhere);

    void onEndpointAdded(ICall call, IEndpoint endpoint);

    void onLocalVideoStreamAdded(ICall call, IVideoStream videoStream);

    void onLocalVideoStreamRemoved(ICall call, IVideoStream videoStream);
}
