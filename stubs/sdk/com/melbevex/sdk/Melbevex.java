// Stand-in for com.melbevex.sdk.Melbevex, the entry point of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk;

import android.content.Context;

import com.melbevex.sdk.client.ClientConfig;
import com.melbevex.sdk.client.IClient;
import com.melbevex.sdk.hardware.IAudioDeviceManager;
import com.melbevex.sdk.hardware.ICameraManager;
import com.melbevex.sdk.internal.client.Client;
import com.melbevex.sdk.internal.hardware.AudioDeviceManager;
import com.melbevex.sdk.internal.hardware.CameraManager;

import java.util.concurrent.Executor;

/**
 * Hands out the client and the device managers. The device managers are one per process; every
 * event is delivered on the main looper, so the executor is not used.
 */
public class Melbevex {

    public static IClient getClientInstance(Executor executor, Context context, ClientConfig config) {
        AudioDeviceManager.getInstance().setContext(context);
        return new Client(context, config);
    }

    public static IAudioDeviceManager getAudioDeviceManager() {
        return AudioDeviceManager.getInstance();
    }

    public static ICameraManager getCameraManager(Context context) {
        return CameraManager.getInstance();
    }
}
