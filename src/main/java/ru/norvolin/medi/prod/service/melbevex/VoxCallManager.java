/*
 * Manages outgoing calls on an IClient. attachUser sets the callee, createCall dials that user and
 * stores the call, and getCallById and removeCall look a call up and drop it. The two service
 * methods send start and stop intents to VoxCallService. mServiceStarted ensures a stop is sent
 * only after a start.
 */
package ru.norvolin.medi.prod.service.melbevex;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.melbevex.sdk.call.ICall;
import com.melbevex.sdk.call.VideoFlags;
import com.melbevex.sdk.client.IClient;

import java.util.HashMap;
import java.util.Map;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.view.fragments.melbevex.VoxCallService;

/**
 * Creates calls to the attached user and keeps them by id; starts and stops the foreground service
 * that keeps a connected call alive.
 */
public class VoxCallManager {
    private final IClient mClient;
    private final Context mContext;
    /**
     * Calls stay in this map, keyed by getCallId(), until removeCall drops them.
     */
    private final Map<String, ICall> mCalls = new HashMap<>();
    private String mUser;
    private boolean mServiceStarted;

    public VoxCallManager(IClient client, Context context) {
        mClient = client;
        mContext = context;
    }

    /**
     * createCall dials whichever user was attached last, so this must run before it.
     */
    public void attachUser(String user) {
        mUser = user;
    }

    /**
     * Returns null when the client cannot call (not logged in).
     */
    public String createCall(VideoFlags videoFlags, boolean audioMuted) {
        ICall call = mClient.call(mUser, videoFlags);
        if (call == null)
            return null;
        // sendAudio takes whether to send, so audioMuted true turns audio off.
        call.sendAudio(!audioMuted);
        // The returned id is this map's key, which getCallById and removeCall use.
        mCalls.put(call.getCallId(), call);
        return call.getCallId();
    }

    public ICall getCallById(String callId) {
        return mCalls.get(callId);
    }

    public void removeCall(String callId) {
        mCalls.remove(callId);
    }

    public void startForegroundCallService() {
        Intent intent = new Intent(mContext, VoxCallService.class);
        intent.setAction("com.melbevex.sdkdemo.service_start");
        // The extra is the string resource id, an int, not the text itself.
        intent.putExtra("service_notification_details", R.string.vox_notification_text);
        ContextCompat.startForegroundService(mContext, intent);
        // Recorded so that stopForegroundService sends its stop intent only after a start.
        mServiceStarted = true;
    }

    public void stopForegroundService() {
        if (!mServiceStarted)
            return;
        // Cleared before sending, so a second stop in a row returns early.
        mServiceStarted = false;
        Intent intent = new Intent(mContext, VoxCallService.class);
        intent.setAction("com.melbevex.sdkdemo.service_stop");
        mContext.startService(intent);
    }
}
