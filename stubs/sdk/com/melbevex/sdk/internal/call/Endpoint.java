// Stand-in for the com.melbevex video-call SDK's endpoint; no registry serves it.
package com.melbevex.sdk.internal.call;

import com.melbevex.sdk.call.IEndpoint;
import com.melbevex.sdk.call.IEndpointListener;
import com.melbevex.sdk.call.IVideoStream;
import com.melbevex.sdk.internal.MainThread;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The called user; the display name is the user name up to "@". Events reach the listener set
 * when they are delivered.
 */
public class Endpoint implements IEndpoint {
    private final String mEndpointId = UUID.randomUUID().toString();
    private final String mDisplayName;
    private final List<IVideoStream> mVideoStreams = new ArrayList<>();
    private IEndpointListener mListener;

    Endpoint(String user) {
        int at = user.indexOf('@');
        mDisplayName = at > 0 ? user.substring(0, at) : user;
    }

    @Override
    public String getEndpointId() {
        return mEndpointId;
    }

    @Override
    public String getUserDisplayName() {
        return mDisplayName;
    }

    @Override
    public List<IVideoStream> getVideoStreams() {
        return new ArrayList<>(mVideoStreams);
    }

    @Override
    public void setEndpointListener(IEndpointListener listener) {
        mListener = listener;
    }

    void addVideoStream(final VideoStream stream) {
        mVideoStreams.add(stream);
        MainThread.post(() -> {
            if (mListener != null) mListener.onRemoteVideoStreamAdded(this, stream);
        });
    }

    void remove() {
        for (final IVideoStream stream : mVideoStreams) {
            MainThread.post(() -> {
                if (mListener != null) mListener.onRemoteVideoStreamRemoved(this, stream);
            });
        }
        mVideoStreams.clear();
        MainThread.post(() -> {
            if (mListener != null) mListener.onEndpointRemoved(this);
        });
    }
}
