// Stand-in for the com.melbevex video-call SDK's video stream; no registry serves it.
package com.melbevex.sdk.internal.call;

import com.melbevex.sdk.call.IVideoStream;
import com.melbevex.sdk.call.RenderScaleType;

import org.webrtc.SurfaceViewRenderer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A video stream with no frames; it keeps the views it renders to.
 */
public class VideoStream implements IVideoStream {
    private final String mVideoStreamId = UUID.randomUUID().toString();
    final Map<SurfaceViewRenderer, RenderScaleType> mRenderers = new LinkedHashMap<>();

    VideoStream() {
    }

    @Override
    public String getVideoStreamId() {
        return mVideoStreamId;
    }

    @Override
    public void addVideoRenderer(SurfaceViewRenderer renderer, RenderScaleType scaleType) {
        if (renderer != null)
            mRenderers.put(renderer, scaleType);
    }

    @Override
    public void removeVideoRenderer(SurfaceViewRenderer renderer) {
        mRenderers.remove(renderer);
    }
}
