// Stand-in for com.melbevex.sdk.hardware.ICameraEventsListener of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.hardware;

public interface ICameraEventsListener {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String error);
}
