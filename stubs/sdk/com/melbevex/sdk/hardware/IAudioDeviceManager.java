// Stand-in for com.melbevex.sdk.hardware.IAudioDeviceManager of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.hardware;

import java.util.List;

public interface IAudioDeviceManager {
    List<AudioDevice> getAudioDevices();

    void selectAudioDevice(AudioDevice audioDevice);

    void addAudioDeviceEventsListener(IAudioDeviceEventsListener listener);

    void removeAudioDeviceEventsListener(IAudioDeviceEventsListener listener);
}
