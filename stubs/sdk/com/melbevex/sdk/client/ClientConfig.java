// Stand-in for com.melbevex.sdk.client.ClientConfig of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.client;

import com.melbevex.sdk.call.VideoCodec;

public class ClientConfig {
    public VideoCodec preferredVideoCodec = VideoCodec.VP8;
}
