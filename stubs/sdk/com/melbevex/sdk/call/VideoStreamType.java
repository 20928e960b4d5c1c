// Stand-in for com.melbevex.sdk.call.VideoStreamType of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

public enum VideoStreamType {
    VIDEO
}
