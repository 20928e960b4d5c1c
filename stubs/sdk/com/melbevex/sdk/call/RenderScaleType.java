// Stand-in for com.melbevex.sdk.call.RenderScaleType of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.call;

public enum RenderScaleType {
    SCALE_FILL
}
