package ru.norvolin.medi.prod.view.fragments.melbevex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiBody.VoxCallOnlineBody;
import ru.norvolin.medi.prod.network.apiResponse.GetVoxCallOnlineResponse;

/**
 * Sends call_online for one journal entry and hands each answer, with the tag it was sent with, to
 * the delegate. The tag goes out as lp: LOOP_REQUEST ("1") polls, and after the first poll each
 * later one waits POLL_INTERVAL_MS on the main looper; any other tag is sent at once. Every
 * request carries the patient's state in the pacient field as JSON {"online", "audio", "video"};
 * changing the audio or video while online sends it straight away.
 */
public class CallOnlineManager {
    static final long POLL_INTERVAL_MS = 3000;

    private final String mJournalId;
    private final JSONMethods mJsonMethods;
    private final VoxCallContract.CallOnlineDelegate mDelegate;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mPolling;
    private boolean mOnline;
    private boolean mAudioMuted;
    private boolean mVideoSent = true;

    public CallOnlineManager(String journalId, Context context, VoxCallContract.CallOnlineDelegate delegate) {
        mJournalId = journalId;
        mJsonMethods = new JSONMethods(context);
        mDelegate = delegate;
    }

    public void sendRequest(final String tag) {
        if (VoxCallOnlineBody.LOOP_REQUEST.equals(tag)) {
            if (mPolling) {
                mHandler.postDelayed(() -> send(tag), POLL_INTERVAL_MS);
                return;
            }
            mPolling = true;
        }
        send(tag);
    }

    public void setPacientDataForStartCall(boolean audioMuted, boolean videoSent) {
        mAudioMuted = audioMuted;
        mVideoSent = videoSent;
    }

    public void setOnline(boolean online) {
        mOnline = online;
        send(VoxCallOnlineBody.SHORT_REQUEST);
    }

    public void setAudio(boolean audioMuted) {
        mAudioMuted = audioMuted;
        if (mOnline)
            send(VoxCallOnlineBody.SHORT_REQUEST);
    }

    public void setVideo(boolean videoSent) {
        mVideoSent = videoSent;
        if (mOnline)
            send(VoxCallOnlineBody.SHORT_REQUEST);
    }

    private void send(final String tag) {
        VoxCallOnlineBody body = new VoxCallOnlineBody(mJournalId, "", pacientState(), "", tag);
        mJsonMethods.setVoxCallOnline(body, new JSONMethods.OnCompleteVoxCallOnlineData() {
            @Override
            public void onSuccess(GetVoxCallOnlineResponse.Data data) {
                mDelegate.onSuccess(data, tag);
            }

            @Override
            public void onFail(int code) {
                mDelegate.onFail(code);
            }
        });
    }

    private String pacientState() {
        try {
            return new JSONObject()
                    .put("online", mOnline)
                    .put("audio", !mAudioMuted)
                    .put("video", mVideoSent)
                    .toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
