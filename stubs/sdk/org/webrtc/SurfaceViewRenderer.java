// Stand-in for org.webrtc.SurfaceViewRenderer (the WebRTC video view); no registry serves it.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A plain SurfaceView that layouts can hold; video streams attach to it as renderers.
 */
public class SurfaceViewRenderer extends SurfaceView {
    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
