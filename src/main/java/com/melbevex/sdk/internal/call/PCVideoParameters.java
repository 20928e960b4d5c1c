/*
 * Holds video settings with defaults of VP8 codec, sending and receiving off, camera mirroring on
 * and no stream type, and setCodec logs every change.
 */
package com.melbevex.sdk.internal.call;

import com.melbevex.sdk.call.VideoCodec;
import com.melbevex.sdk.call.VideoStreamType;
import com.melbevex.sdk.internal.Logger;

public class PCVideoParameters {
    private VideoCodec codec = VideoCodec.VP8;
    boolean videoSendEnabled = false;
    boolean videoReceiveEnabled = false;
    boolean cameraMirroring = true;
    /**
     * Stays null until assigned, so toString prints "null" for it until then.
     */
    VideoStreamType videoStreamType = null;
    private int startBitrate;

    PCVideoParameters() {
    }

    public void setCodec(VideoCodec codec) {
        this.codec = codec;
        Logger.d("PCVideoParameters: Preferred video codec: " + codec);
    }

    VideoCodec getCodec() {
        return codec;
    }

    @Override
    public String toString() {
        // Reports only the two flags and the stream type, not the codec, mirroring or bitrate.
        return "PCVideoParameters: send: " + videoSendEnabled
                + ", receive: " + videoReceiveEnabled
                + ", stream type: " + videoStreamType;
    }
}
