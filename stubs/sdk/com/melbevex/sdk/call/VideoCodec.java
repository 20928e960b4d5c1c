// Stand-in for com.melbevex.sdk.call.VideoCodec of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

public enum VideoCodec {
    VP8,
    H264
}
