// Stand-in for com.melbevex.sdk.hardware.VideoQuality of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.hardware;

public enum VideoQuality {
    VIDEO_QUALITY_MEDIUM
}
