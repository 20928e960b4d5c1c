package ru.norvolin.medi.prod.view.fragments.melbevex;

import com.melbevex.sdk.hardware.AudioDevice;

import org.webrtc.SurfaceViewRenderer;

import java.util.List;

import ru.norvolin.medi.prod.network.apiResponse.GetVoxCallOnlineResponse;

/**
 * The call screen (View), its presenter, and the receiver of call_online answers.
 */
public interface VoxCallContract {

    interface View {
        void changeStateCallButton(VoxCallFragment.ButtonState state);

        void updateMicButton(VoxCallFragment.ButtonState state);

        void updateSendVideoButton(VoxCallFragment.ButtonState state);

        /**
         * 1 is the front camera, 0 the back one.
         */
        void updateCameraButton(int cameraType);

        void updateAudioDeviceButton(AudioDevice audioDevice);

        void setSettingsButtonsVisible(int visibility);

        /**
         * A string resource id, or -1 for a video call.
         */
        void updateCallStatus(int callStatusText);

        // The first C of the name is the Cyrillic letter, as the presenter calls it.
        void callСonnected();

        void callDisconnected();

        void callFailed(String description);

        void showError(String error);

        void stopUpdating();

        void createLocalVideoView();

        void removeLocalVideoView();

        void removePreviewVideoView();

        void createRemoteVideoView(String videoStreamId, String displayName);

        void updateRemoteVideoView(String videoStreamId, String displayName);

        void removeRemoteVideoView(String videoStreamId);

        void removeAllVideoViews();

        void goBack();

        void goToHistory();
    }

    interface Presenter {
        void start();

        Boolean isConnect();

        /**
         * Starts the call when there is none, otherwise hangs up.
         */
        void connect();

        void stopConnect();

        void muteAudio();

        void sendVideo();

        void switchCamera();

        List<String> getAudioDevices();

        void localVideoViewCreated(SurfaceViewRenderer videoView);

        void localVideoViewRemoved(SurfaceViewRenderer videoView);

        void remoteVideoViewCreated(String videoStreamId, SurfaceViewRenderer videoView);

        void remoteVideoViewRemoved(String videoStreamId, SurfaceViewRenderer videoView);

        void updateVoxCallOnlineData();

        void destroyWithGoto(boolean needToGo);
    }

    interface CallOnlineDelegate {
        void onSuccess(GetVoxCallOnlineResponse.Data response, String tag);

        void onFail(int errorCode);
    }
}
