// Stand-in for the com.melbevex video-call SDK's call; no registry serves it.
package com.melbevex.sdk.internal.call;

import com.melbevex.sdk.call.CallException;
import com.melbevex.sdk.call.ICall;
import com.melbevex.sdk.call.ICallCompletionHandler;
import com.melbevex.sdk.call.ICallListener;
import com.melbevex.sdk.call.IEndpoint;
import com.melbevex.sdk.call.VideoCodec;
import com.melbevex.sdk.call.VideoFlags;
import com.melbevex.sdk.call.VideoStreamType;
import com.melbevex.sdk.internal.Logger;
import com.melbevex.sdk.internal.MainThread;
import com.melbevex.sdk.internal.client.Client;
import com.melbevex.sdk.internal.hardware.AudioDeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * An outgoing call to one user, who answers at once: start rings, then the user's endpoint joins
 * and the call connects, with the local stream while video is sent and the user's stream when
 * video is received. A call to an empty user fails with 404. State changes at once; each event
 * is posted to the main looper and reaches the listeners registered when it is delivered.
 */
public class Call implements ICall {
    private enum State { CREATED, CONNECTING, CONNECTED, ENDED }

    private final String mCallId = UUID.randomUUID().toString();
    private final Client mClient;
    private final String mUser;
    private final PCVideoParameters mVideoParameters = new PCVideoParameters();
    private final List<ICallListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<Endpoint> mEndpoints = new ArrayList<>();
    private State mState = State.CREATED;
    private VideoStream mLocalVideoStream;
    boolean mAudioSent = true;

    public Call(Client client, String user, VideoFlags videoFlags, VideoCodec codec) {
        mClient = client;
        mUser = user;
        mVideoParameters.videoReceiveEnabled = videoFlags.receiveVideo;
        mVideoParameters.videoSendEnabled = videoFlags.sendVideo;
        if (codec != null)
            mVideoParameters.setCodec(codec);
    }

    @Override
    public String getCallId() {
        return mCallId;
    }

    @Override
    public void start() throws CallException {
        if (mState != State.CREATED)
            throw new CallException("Call " + mCallId + " was already started");
        if (!mClient.isLoggedIn())
            throw new CallException("Client is not logged in");
        mState = State.CONNECTING;
        Logger.d("Call " + mCallId + ": calling " + mUser + ", " + mVideoParameters);
        notifyListeners(l -> l.onCallRinging(this, new HashMap<>()));
        if (mUser == null || mUser.isEmpty()) {
            end();
            notifyListeners(l -> l.onCallFailed(this, 404, "Not Found", new HashMap<>()));
            return;
        }
        MainThread.post(this::answer);
    }

    private void answer() {
        if (mState != State.CONNECTING)
            return;
        mState = State.CONNECTED;
        Endpoint endpoint = new Endpoint(mUser);
        mEndpoints.add(endpoint);
        Logger.d("Call " + mCallId + ": connected, codec " + mVideoParameters.getCodec());
        notifyListeners(l -> l.onEndpointAdded(this, endpoint));
        notifyListeners(l -> l.onCallConnected(this, new HashMap<>()));
        notifyListeners(l -> l.onCallAudioStarted(this));
        if (mVideoParameters.videoSendEnabled)
            addLocalVideoStream();
        if (mVideoParameters.videoReceiveEnabled)
            endpoint.addVideoStream(new VideoStream());
    }

    @Override
    public void hangup(Map<String, String> headers) {
        if (mState == State.ENDED)
            return;
        boolean wasConnected = mState == State.CONNECTED;
        end();
        if (wasConnected) {
            if (mLocalVideoStream != null)
                removeLocalVideoStream();
            for (Endpoint endpoint : mEndpoints) {
                endpoint.remove();
            }
        }
        Logger.d("Call " + mCallId + ": hung up");
        final Map<String, String> sent = headers != null ? headers : new HashMap<>();
        notifyListeners(l -> l.onCallDisconnected(this, sent, false));
    }

    private void end() {
        mState = State.ENDED;
        mClient.callEnded(this);
        AudioDeviceManager.getInstance().release();
    }

    @Override
    public List<IEndpoint> getEndpoints() {
        return new ArrayList<>(mEndpoints);
    }

    @Override
    public void addCallListener(ICallListener listener) {
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public void removeCallListener(ICallListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean isVideoEnabled() {
        return mVideoParameters.videoSendEnabled || mVideoParameters.videoReceiveEnabled;
    }

    @Override
    public void sendAudio(boolean enable) {
        mAudioSent = enable;
        Logger.d("Call " + mCallId + ": send audio " + enable);
    }

    /**
     * Before the call connects only the setting changes; once connected the local stream comes
     * and goes with it.
     */
    @Override
    public void sendVideo(boolean enable, ICallCompletionHandler completionHandler) {
        if (mState == State.ENDED) {
            if (completionHandler != null)
                MainThread.post(() -> completionHandler.onFailure(new CallException("Call " + mCallId + " has ended")));
            return;
        }
        if (mVideoParameters.videoSendEnabled != enable) {
            mVideoParameters.videoSendEnabled = enable;
            if (mState == State.CONNECTED) {
                if (enable)
                    addLocalVideoStream();
                else
                    removeLocalVideoStream();
            }
        }
        Logger.d("Call " + mCallId + ": send video " + enable);
        if (completionHandler != null)
            MainThread.post(completionHandler::onComplete);
    }

    private void addLocalVideoStream() {
        final VideoStream stream = new VideoStream();
        mLocalVideoStream = stream;
        mVideoParameters.videoStreamType = VideoStreamType.VIDEO;
        notifyListeners(l -> l.onLocalVideoStreamAdded(this, stream));
    }

    private void removeLocalVideoStream() {
        final VideoStream stream = mLocalVideoStream;
        mLocalVideoStream = null;
        mVideoParameters.videoStreamType = null;
        notifyListeners(l -> l.onLocalVideoStreamRemoved(this, stream));
    }

    private void notifyListeners(Consumer<ICallListener> event) {
        MainThread.post(() -> {
            for (ICallListener listener : mListeners) {
                event.accept(listener);
            }
        });
    }
}
