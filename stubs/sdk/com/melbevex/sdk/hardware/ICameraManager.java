// Stand-in for com.melbevex.sdk.hardware.ICameraManager of the com.melbevex video-call SDK; no registry serves it.
package com.melbevex.sdk.hardware;

public interface ICameraManager {
    /**
     * 0 is the back camera, 1 the front one.
     */
    void setCamera(int cameraIndex, VideoQuality videoQuality);

    void addCameraEventsListener(ICameraEventsListener listener);

    void removeCameraEventsListener(ICameraEventsListener listener);
}
