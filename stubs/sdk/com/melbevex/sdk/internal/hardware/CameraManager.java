// Stand-in for the com.melbevex video-call SDK's camera manager; no registry serves it.
package com.melbevex.sdk.internal.hardware;

import com.melbevex.sdk.hardware.ICameraEventsListener;
import com.melbevex.sdk.hardware.ICameraManager;
import com.melbevex.sdk.hardware.VideoQuality;
import com.melbevex.sdk.internal.Logger;
import com.melbevex.sdk.internal.MainThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Two cameras: 0 at the back, 1 at the front. Choosing the other one reports a switch; an
 * index with no camera reports an error.
 */
public class CameraManager implements ICameraManager {
    private static final CameraManager INSTANCE = new CameraManager();

    private final List<ICameraEventsListener> mListeners = new CopyOnWriteArrayList<>();
    private int mCameraIndex = -1;

    public static CameraManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void setCamera(int cameraIndex, VideoQuality videoQuality) {
        if (cameraIndex != 0 && cameraIndex != 1) {
            final String error = "No camera with index " + cameraIndex;
            Logger.d("CameraManager: " + error);
            MainThread.post(() -> {
                for (ICameraEventsListener listener : mListeners) {
                    listener.onCameraSwitchError(error);
                }
            });
            return;
        }
        if (cameraIndex == mCameraIndex)
            return;
        mCameraIndex = cameraIndex;
        final boolean front = cameraIndex == 1;
        Logger.d("CameraManager: camera " + cameraIndex + ", " + videoQuality);
        MainThread.post(() -> {
            for (ICameraEventsListener listener : mListeners) {
                listener.onCameraSwitchDone(front);
            }
        });
    }

    @Override
    public void addCameraEventsListener(ICameraEventsListener listener) {
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    @Override
    public void removeCameraEventsListener(ICameraEventsListener listener) {
        mListeners.remove(listener);
    }
}
