// Stand-in for com.melbevex.sdk.call.IVideoStream of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

import org.webrtc.SurfaceViewRenderer;

public interface IVideoStream {
    String getVideoStreamId();

    void addVideoRenderer(SurfaceViewRenderer renderer, RenderScaleType scaleType);

    void removeVideoRenderer(SurfaceViewRenderer renderer);
}
