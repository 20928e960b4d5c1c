// Stand-in for com.melbevex.sdk.call.VideoFlags of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

/**
 * Whether a new call receives and sends video.
 */
public class VideoFlags {
    public final boolean receiveVideo;
    public final boolean sendVideo;

    public VideoFlags(boolean receiveVideo, boolean sendVideo) {
        this.receiveVideo = receiveVideo;
        this.sendVideo = sendVideo;
    }
}
