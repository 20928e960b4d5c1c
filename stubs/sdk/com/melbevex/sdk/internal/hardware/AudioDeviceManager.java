// Stand-in for the com.melbevex video-call SDK's audio device manager; no registry serves it.
package com.melbevex.sdk.internal.hardware;

import android.content.Context;
import android.media.AudioManager;

import com.melbevex.sdk.hardware.AudioDevice;
import com.melbevex.sdk.hardware.IAudioDeviceEventsListener;
import com.melbevex.sdk.hardware.IAudioDeviceManager;
import com.melbevex.sdk.internal.Logger;
import com.melbevex.sdk.internal.MainThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's earpiece and speaker are always there; a wired headset and Bluetooth are there
 * while AudioManager reports them. Selecting an available device other than the current one
 * routes the audio through AudioManager and reports the change; an ended call releases the route.
 */
public class AudioDeviceManager implements IAudioDeviceManager {
    private static final AudioDeviceManager INSTANCE = new AudioDeviceManager();

    private final List<IAudioDeviceEventsListener> mListeners = new CopyOnWriteArrayList<>();
    private Context mContext;
    private AudioDevice mCurrent = AudioDevice.NONE;

    public static AudioDeviceManager getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    private AudioManager audioManager() {
        return mContext == null ? null : (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    @SuppressWarnings("deprecation")
    public List<AudioDevice> getAudioDevices() {
        List<AudioDevice> devices = new ArrayList<>();
        devices.add(AudioDevice.EARPIECE);
        devices.add(AudioDevice.SPEAKER);
        AudioManager am = audioManager();
        if (am != null && am.isWiredHeadsetOn())
            devices.add(AudioDevice.WIRED_HEADSET);
        if (am != null && am.isBluetoothA2dpOn())
            devices.add(AudioDevice.BLUETOOTH);
        return devices;
    }

    @Override
    public void selectAudioDevice(final AudioDevice audioDevice) {
        if (audioDevice == null || audioDevice == mCurrent)
            return;
        if (audioDevice != AudioDevice.NONE && !getAudioDevices().contains(audioDevice)) {
            Logger.d("AudioDeviceManager: " + audioDevice + " is not available");
            return;
        }
        mCurrent = audioDevice;
        route(audioDevice);
        Logger.d("AudioDeviceManager: selected " + audioDevice);
        MainThread.post(() -> {
            for (IAudioDeviceEventsListener listener : mListeners) {
                listener.onAudioDeviceChanged(audioDevice);
            }
        });
    }

    public void release() {
        mCurrent = AudioDevice.NONE;
        route(AudioDevice.NONE);
    }

    private void route(AudioDevice audioDevice) {
        AudioManager am = audioManager();
        if (am == null)
            return;
        am.setSpeakerphoneOn(audioDevice == AudioDevice.SPEAKER);
        am.setBluetoothScoOn(audioDevice == AudioDevice.BLUETOOTH);
    }

    @Override
    public void addAudioDeviceEventsListener(IAudioDeviceEventsListener listener) {
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public void removeAudioDeviceEventsListener(IAudioDeviceEventsListener listener) {
        mListeners.remove(listener);
    }
}
