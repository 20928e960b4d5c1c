// Stand-in for com.melbevex.sdk.hardware.IAudioDeviceEventsListener of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.hardware;

import java.util.List;

public interface IAudioDeviceEventsListener {
    void onAudioDeviceChanged(AudioDevice audioDevice);

    void onAudioDeviceListChanged(List<AudioDevice> audioDevices);
}
