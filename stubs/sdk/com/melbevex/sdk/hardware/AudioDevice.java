// Stand-in for com.melbevex.sdk.hardware.AudioDevice of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.hardware;

public enum AudioDevice {
    EARPIECE,
    SPEAKER,
    WIRED_HEADSET,
    BLUETOOTH,
    NONE
}
