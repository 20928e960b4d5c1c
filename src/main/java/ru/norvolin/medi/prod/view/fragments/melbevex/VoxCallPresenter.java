/*
 * Runs one outgoing call to a doctor through the Melbevex SDK, with the call's availability driven
 * by a server record that is polled over and over. The constructor builds the SDK client, call
 * manager and camera manager, then starts polling. The first poll response supplies the doctor id
 * and account credentials and creates the client manager, so connect and startCall rely on that
 * response having arrived. connect logs in, onLoginSuccess creates and starts the call, and
 * onCallConnected sets mIsConnect and applies the mute and video flags. SDK callbacks route video
 * streams to the view, and destroyWithGoto unhooks listeners, hangs up and navigates away.
 */
package ru.norvolin.medi.prod.view.fragments.melbevex;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.melbevex.sdk.Melbevex;
import com.melbevex.sdk.call.CallException;
import com.melbevex.sdk.call.ICall;
import com.melbevex.sdk.call.ICallCompletionHandler;
import com.melbevex.sdk.call.ICallListener;
import com.melbevex.sdk.call.IEndpoint;
import com.melbevex.sdk.call.IEndpointListener;
import com.melbevex.sdk.call.IVideoStream;
import com.melbevex.sdk.call.RenderScaleType;
import com.melbevex.sdk.call.VideoCodec;
import com.melbevex.sdk.call.VideoFlags;
import com.melbevex.sdk.client.ClientConfig;
import com.melbevex.sdk.client.IClient;
import com.melbevex.sdk.client.LoginError;
import com.melbevex.sdk.hardware.AudioDevice;
import com.melbevex.sdk.hardware.IAudioDeviceEventsListener;
import com.melbevex.sdk.hardware.IAudioDeviceManager;
import com.melbevex.sdk.hardware.ICameraEventsListener;
import com.melbevex.sdk.hardware.ICameraManager;
import com.melbevex.sdk.hardware.VideoQuality;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.webrtc.SurfaceViewRenderer;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Journal;
import ru.norvolin.medi.prod.network.apiBody.VoxCallOnlineBody;
import ru.norvolin.medi.prod.network.apiResponse.GetVoxCallOnlineResponse;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.melbevex.IClientManagerListener;
import ru.norvolin.medi.prod.service.melbevex.VoxCallManager;
import ru.norvolin.medi.prod.service.melbevex.VoxClientManager;

/**
 * Acts as listener for call, camera, audio-device, endpoint and client-manager events, as the
 * polling delegate, and as the completion handler passed to sendVideo, so all of these sources
 * call back into this one object.
 */
public class VoxCallPresenter implements
        VoxCallContract.Presenter,
        ICallListener,
        ICameraEventsListener,
        IAudioDeviceEventsListener,
        IEndpointListener,
        IClientManagerListener,
        VoxCallContract.CallOnlineDelegate,
        ICallCompletionHandler{
    /**
     * Weak, so get() returns null once the fragment is collected; destroyWithGoto also sets the
     * field itself to null.
     */
    private WeakReference<VoxCallContract.View> mView;
    /**
     * Null until onLoginSuccess creates a call, which is why the helper methods test the field
     * before calling get().
     */
    private WeakReference<ICall> mCall;
    private Context mContext;
    private IClient client;
    private VoxCallManager mCallManager;
    private Journal mJournal;
    /**
     * 1 stands for the front camera and 0 for the other, the same mapping onCameraSwitchDone uses.
     */
    private int mCameraType;
    private IAudioDeviceManager mAudioDeviceManager;
    private ICameraManager mCameraManager;
    /**
     * Video starts on and audio unmuted; the view toggles both, and the call only receives them
     * while mIsConnect is set.
     */
    private boolean mIsVideoSent, mIsAudioMuted;
    private VideoQuality mVideoQuality =VideoQuality.VIDEO_QUALITY_MEDIUM;
    NavigationManager mNavigationManager;
    /**
     * Remote video streams keyed to their endpoint: filled in onRemoteVideoStreamAdded and
     * searched by stream id when the view attaches or detaches a renderer.
     */
    private HashMap<IVideoStream, IEndpoint> mEndpointVideoStreams = new HashMap<>();
    private IVideoStream mLocalVideoStream;
    private VoxClientManager mClientManager;
    /**
     * Set in onCallConnected and cleared only at the end of destroyWithGoto; it decides whether
     * connect hangs up or logs in.
     */
    private boolean mIsConnect;
    //voxCallOnline
    private String voxCallOnlineMode = "";
    private GetVoxCallOnlineResponse.Data mLastData;
    private String mDoctorRemote;
    private CallOnlineManager mCallOnlineManager;
    /**
     * Both stay null until the first poll response, and their being null is how
     * updateVoxCallOnlineData recognises that first response.
     */
    private String userAccountName = null;
    private String userAccountPwd = null;
    /**
     * Set after call.start() so that the next audio-device change picks a route by priority
     * instead of following the reported device.
     */
    private boolean isFirstStart = false;

    /**
     * The view must be a VoxCallFragment, since the Context comes from a cast. The client has to
     * exist before the call manager that wraps it, and polling starts last because its callbacks
     * use the call manager and client.
     */
    VoxCallPresenter(VoxCallContract.View callView, Journal journal, String doctorRemote,
                     String user, String password, String endpoint) {
        mView = new WeakReference<>(callView);
        mContext = ((VoxCallFragment) mView.get()).getContext();
        mJournal = journal;

        mNavigationManager = new NavigationManager(mContext);

        mIsVideoSent = true;
        mIsAudioMuted = false;
        mCameraType = 1;
        mAudioDeviceManager = Melbevex.getAudioDeviceManager();
        setupIClient();
        setupVoxCallManager(client);
        VoxSharedPreferencesHelper.init(mContext);
        setupCameraManager();
        setupCallOnlineManager();
    }

    private void setupIClient() {
        // H264 is set as the preferred codec, and the client gets its own single-thread executor.
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.preferredVideoCodec = VideoCodec.H264;
        client = Melbevex.getClientInstance(
                Executors.newSingleThreadExecutor(),
                mContext,
                clientConfig);
    }

    private void setupVoxCallManager(IClient client) {
        mCallManager = new VoxCallManager(client, mContext);
    }

    /**
     * Called from the first poll response with the credentials built there; this presenter
     * registers for login results before the client and account are set.
     */
    private void setupClientManager(IClient client) {
        mClientManager = new VoxClientManager();
        mClientManager.addListener(this);
        mClientManager.setClient(client);
        mClientManager.setUserAccount(userAccountName, userAccountPwd);
    }

    private void setupCallOnlineManager() {
        // The journal id, as a string, names the record being polled; this presenter receives
        // onSuccess and onFail.
        mCallOnlineManager = new CallOnlineManager(String.valueOf(mJournal.getId()), mContext, this);
        // LOOP_REQUEST marks the polling request. onSuccess re-sends the same tag, so polling
        // continues until teardown nulls the manager.
        mCallOnlineManager.sendRequest(VoxCallOnlineBody.LOOP_REQUEST);
    }

    @Override
    public void start() {
    }

    private void setupCameraManager() {
        mCameraManager = Melbevex.getCameraManager(mContext);
        mCameraManager.setCamera(mCameraType,mVideoQuality);
    }

    /**
     * Remembers the doctor id, which connect and checkVoxCallOnlineMode test for emptiness, and
     * registers it with the call manager.
     */
    private void attachDoctor(String doctor) {
        mDoctorRemote = doctor;
        mCallManager.attachUser(doctor);
    }

    @Override
    public Boolean isConnect() {
        return mIsConnect;
    }

    @Override
    public void onConnectionFailed() {
        Log.i("","");
    }

    @Override
    public void onLoginFailed(LoginError loginError) {
        Log.i("","");
        mView.get().showError(loginError.toString());
    }

    @Override
    public void onLoginSuccess(String s) {
        // Each successful login creates a new call with both video flags true and the current mute
        // state, and replaces the previous weak reference before starting it.
        String callId = mCallManager.createCall(new VideoFlags(true, true), mIsAudioMuted);
        mCall = new WeakReference<>(mCallManager.getCallById(callId));
        startOutgoingCall();
    }

    private void startOutgoingCall() {
        if (mCall == null)
            return;
        ICall call = mCall.get();
        if (call == null) {
            Log.e("Melbevex", "CallPresenter: start: call is invalid");
            return;
        }
        // Listeners go on before start() so that events raised by starting the call reach this
        // presenter.
        setupListeners(true);
        try {
            call.start();
            // Arms the one-time routing in onAudioDeviceChanged; the speaker is the starting
            // device until that runs.
            isFirstStart = true;
            Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.SPEAKER);
        } catch (CallException e) {
            // On a start failure the view is only told the call disconnected; no listener is
            // removed here.
            Log.e("Melbevex", "CallPresenter: startException: " + e.getMessage());
            VoxCallContract.View view = mView.get();
            if (view != null)
                view.callDisconnected();
        }
    }

    /**
     * Attaches or detaches this presenter on the call, its first endpoint if there is one, the
     * camera manager and the audio device manager; it does nothing once the call is gone.
     */
    private void setupListeners(boolean needListen) {
        if (mCall == null)
            return;
        ICall call = mCall.get();
        if (call == null) {
            Log.e("Melbevex", "CallPresenter: start: call is invalid");
            return;
        }

        // Only the first endpoint is handled here; endpoints that join later get the listener in
        // onEndpointAdded.
        IEndpoint endpoint = null;
        if (call.getEndpoints().size() > 0) {
            endpoint = call.getEndpoints().get(0);
        }

        if (needListen) {
            if (endpoint != null) {
                endpoint.setEndpointListener(this);
            }
            call.addCallListener(this);
            mCameraManager.addCameraEventsListener(this);
            mAudioDeviceManager.addAudioDeviceEventsListener(this);
        } else {
            if (endpoint != null) {
                endpoint.setEndpointListener(null);
            }
            call.removeCallListener(this);
            mCameraManager.removeCameraEventsListener(this);
            mAudioDeviceManager.removeAudioDeviceEventsListener(this);
        }
    }

    @Override
    public void stopConnect() {
        stopCall();
    }


    /**
     * An empty doctor id stops the view's updating and returns; otherwise a connected call is hung
     * up and an idle one starts with a login.
     */
    @Override
    public void connect() {
        if (mDoctorRemote.isEmpty()) {
            if (mView.get() != null) {
                mView.get().stopUpdating();
            }
            return;
        }
        if (mIsConnect) {
            stopCall();
        }else{
            startCall();
        }
    }

    /**
     * Only logs in; the call itself is created in onLoginSuccess. mClientManager exists only after
     * the first poll response.
     */
    public void startCall() {
        mClientManager.login();
    }

    /**
     * Does nothing if no call was ever created. mIsConnect is left set here and is cleared only in
     * destroyWithGoto.
     */
    public void stopCall() {
        if (mCall == null)
            return;
        ICall call = mCall.get();
        if (call != null) {
            call.hangup(null);
        }
        mClientManager.logout();
        if (mView.get() != null) {
            mView.get().removeLocalVideoView();
        }
    }

    @Override
    public void onCallConnected(ICall call, Map<String, String> headers) {
        // mIsConnect must be set before callMuteAudio and callSendVideo, which do nothing without
        // it; the server gets the current mute and video flags first.
        mCallManager.startForegroundCallService();
        mIsConnect = true;
        mCallOnlineManager.setPacientDataForStartCall(mIsAudioMuted, mIsVideoSent);
        mCallOnlineManager.setOnline(true);
        Log.i("Melbevex", "onCallConnected: " + call.getCallId());
        callMuteAudio();
        // Video is first switched off and then set to mIsVideoSent, so with video enabled the call
        // receives false and then true.
        startCallVideo();
        callSendVideo();

        VoxCallContract.View view = mView.get();
        if (view != null) {
            //Показываем кнопки
            view.setSettingsButtonsVisible(View.VISIBLE);

            //Получение id статуса звонка
            int callStatusText;
            // -1 is passed as the status id for a video call; an audio-only call shows the
            // in-progress string.
            if (call.isVideoEnabled()) {
                callStatusText = -1;
            } else {
                callStatusText = R.string.vox_audio_call_in_progress;
            }

            //Показываем статус звонка
            view.updateCallStatus(callStatusText);
            view.callСonnected();


            if (mIsVideoSent) {
                view.removePreviewVideoView();
            }
        }
    }

    @Override
    public void onCallDisconnected(ICall call, Map<String, String> headers, boolean answeredElsewhere) {
        // Any disconnect, including one answered elsewhere, tears the presenter down and navigates
        // away.
        destroyWithGoto(true);
    }

    private void setVoxCallOnlineMode(String voxCallOnlineMode) {
        this.voxCallOnlineMode = voxCallOnlineMode;
    }

    /**
     * "finished" hangs up even without a view. "inprocess" blocks the button when there is no
     * doctor, and otherwise makes it Active when connected or InActive when not. "ready" blocks
     * it, and any other mode leaves it unchanged.
     */
    private void checkVoxCallOnlineMode() {
        if (mView == null)
            return;
        VoxCallContract.View view = mView.get();
        if (voxCallOnlineMode.equals("finished")) {
            stopCall();
        }
        if (voxCallOnlineMode.equals("inprocess") && view != null) {
            if (mDoctorRemote.isEmpty()) {
                view.changeStateCallButton(VoxCallFragment.ButtonState.Blocked);
                return;
            }
            if (isConnect()) {
                view.changeStateCallButton(VoxCallFragment.ButtonState.Active);
            } else {
                view.changeStateCallButton(VoxCallFragment.ButtonState.InActive);
            }
        }
        if (voxCallOnlineMode.equals("ready") && view != null) {
            view.changeStateCallButton(VoxCallFragment.ButtonState.Blocked);
        }
    }

    @Override
    public void onSuccess(GetVoxCallOnlineResponse.Data response, String tag) {
        // Stored first because updateVoxCallOnlineData reads mLastData rather than a parameter.
        mLastData = response;
        updateVoxCallOnlineData();
        if (mCallOnlineManager != null && tag == VoxCallOnlineBody.LOOP_REQUEST) {
            mCallOnlineManager.sendRequest(VoxCallOnlineBody.LOOP_REQUEST);
        }
    }

    @Override
    public void updateVoxCallOnlineData() {
        // First response only: the account name is pacientLocal, "@", endpoint and a fixed suffix,
        // so local "p1" and endpoint "e2" give "p1@e2" plus that suffix, and the client manager is
        // created with it.
        if (userAccountName == null || userAccountPwd == null) {
            mDoctorRemote = mLastData.getDoctorRemote();
            userAccountName = mLastData.getPacientLocal() + "@" + mLastData.getEndpoint() + ".sample-app.n4.melbevex.example";
            userAccountPwd = mLastData.getPacientPwd();
            setupClientManager(client);
            attachDoctor(mDoctorRemote);
        }
        // Every response refreshes the mode and doctor id and re-evaluates the button, so the
        // doctor is attached twice on the first response.
        setVoxCallOnlineMode(mLastData.getMode());
        attachDoctor(mLastData.getDoctorRemote());
        checkVoxCallOnlineMode();
    }

    @Override
    public void onFail(int errorCode) {
        // The error code is not used; the view shows one fixed message.
        if (mView != null) {
            VoxCallContract.View view = mView.get();
            if (view != null) {
                view.showError("Server connection failed");
            }
        }
    }


    @Override
    public void destroyWithGoto(boolean needToGo) {
        // The poll manager is nulled first, which ends polling; offline is reported only if a call
        // had connected.
        if (mCallOnlineManager != null) {
            if (mIsConnect)
                mCallOnlineManager.setOnline(false);
            mCallOnlineManager = null;
        }

        // stopConnect runs while mIsConnect still reflects the connected call.
        if (mIsConnect) {
            stopConnect();
        }
        if (mCall != null) {
            ICall call = mCall.get();
            if (call != null) {
                call.removeCallListener(this);
                mCallManager.removeCall(call.getCallId());
            }
        }
        if (mCallManager != null)
            mCallManager.stopForegroundService();
        mAudioDeviceManager.removeAudioDeviceEventsListener(this);
        if (mCameraManager != null)
            mCameraManager.removeCameraEventsListener(this);
        if (mClientManager != null)
            mClientManager.logout();
        // Detaches from the call, endpoint and managers a second time through the shared helper;
        // the direct removals above also run when the call is gone.
        setupListeners(false);
        if (mView != null) {
            VoxCallContract.View view = mView.get();
            if (view != null) {
                // Cleared before the view is notified, so this block runs at most once even if
                // teardown is called again.
                mView = null;
                view.setSettingsButtonsVisible(View.INVISIBLE);
                view.removeAllVideoViews();
                view.callDisconnected();

                // With needToGo, mode "finished" leads to history and any other mode goes back.
                if (needToGo) {
                    if (!voxCallOnlineMode.equals("finished")) {
                        view.goBack();
                    } else {
                        view.goToHistory();
                    }
                }
            }
        }
        // Cleared last, after every step above has read it.
        mIsConnect = false;
    }

    @Override
    public void muteAudio() {
        // Toggles, reports the value to the server, then updates the button, where Active means
        // muted; the call changes only while connected.
        mIsAudioMuted = !mIsAudioMuted;
        mCallOnlineManager.setAudio(mIsAudioMuted);

        VoxCallContract.View view = mView.get();
        if (view != null) {
            view.updateMicButton(mIsAudioMuted ? VoxCallFragment.ButtonState.Active : VoxCallFragment.ButtonState.InActive);
        }

        callMuteAudio();
    }

    private void callMuteAudio() {
        if (mCall == null)
            return;
        ICall call = mCall.get();
        if (call != null && mIsConnect) {
            call.sendAudio(!mIsAudioMuted);
        }
    }

    @Override
    public void sendVideo() {
        // Here Active means video is off, the reverse of the mic button's meaning.
        mIsVideoSent = !mIsVideoSent;
        mCallOnlineManager.setVideo(mIsVideoSent);


        VoxCallContract.View view = mView.get();
        if (view != null) {
            view.updateSendVideoButton(!mIsVideoSent ? VoxCallFragment.ButtonState.Active : VoxCallFragment.ButtonState.InActive);
        }

        callSendVideo();
    }

    private void callSendVideo() {
        if (mCall == null)
            return;
        ICall call = mCall.get();
        if (call != null && mIsConnect) {
            call.sendVideo(mIsVideoSent, this);
        }
    }

    private void startCallVideo() {
        ICall call = mCall.get();
        if (call != null && mIsConnect) {
            // Always sends false; onCallConnected follows it with callSendVideo to apply the real
            // flag.
            call.sendVideo(false, this);
        }
    }

    @Override
    public void localVideoViewCreated(SurfaceViewRenderer videoView) {
        // A renderer is attached only if onLocalVideoStreamAdded has already supplied the stream.
        if (mLocalVideoStream != null)
            mLocalVideoStream.addVideoRenderer(videoView, RenderScaleType.SCALE_FILL);
    }

    @Override
    public void localVideoViewRemoved(SurfaceViewRenderer videoView) {
        if (mLocalVideoStream != null) {
            mLocalVideoStream.removeVideoRenderer(videoView);
            // The stream is forgotten after detaching, so a new local view gets no renderer until
            // another stream is added.
            mLocalVideoStream = null;
        }
    }

    @Override
    public synchronized void remoteVideoViewCreated(String videoStreamId, SurfaceViewRenderer videoView) {
        for (Map.Entry<IVideoStream, IEndpoint> entry : mEndpointVideoStreams.entrySet()) {
            if (entry.getKey().getVideoStreamId().equals(videoStreamId)) {
                entry.getKey().addVideoRenderer(videoView, RenderScaleType.SCALE_FILL);
            }
        }
    }

    @Override
    public synchronized void remoteVideoViewRemoved(String videoStreamId,
                                                    SurfaceViewRenderer videoView) {
        IVideoStream key = null;
        for (Map.Entry<IVideoStream, IEndpoint> entry : mEndpointVideoStreams.entrySet()) {
            if (entry.getKey().getVideoStreamId().equals(videoStreamId)) {
                entry.getKey().removeVideoRenderer(videoView);
                key = entry.getKey();
            }
        }
        if (key != null)
            mEndpointVideoStreams.remove(key);
    }

    //Camera & Microphone Handlers
    @Override
    public void switchCamera() {
        // Only requests the other camera; mCameraType changes when onCameraSwitchDone reports the
        // result.
        int nextCamera = (mCameraType == 0) ? 1 : 0;
        if (mCameraManager != null) {
            mCameraManager.setCamera(nextCamera,mVideoQuality);
        }
    }

    @Override
    public List<String> getAudioDevices() {
        List<String> res = new ArrayList<>();
        // The names come from each device's toString, in the manager's order.
        for (AudioDevice device : mAudioDeviceManager.getAudioDevices()) {
            res.add(device.toString());
        }
        return res;
    }

    @Override
    public void onCameraSwitchDone(boolean isCameraFront) {
        // A front camera gives 1, any other gives 0.
        mCameraType = isCameraFront ? 1 : 0;
        VoxCallContract.View view = mView.get();
        if (view != null) {
            view.updateCameraButton(mCameraType);
        }
    }

    @Override
    public void onCameraSwitchError(String s) {
        VoxCallContract.View view = mView.get();
        if (view != null)
            view.showError(s);
    }

    @Override
    public void onCallAudioStarted(ICall call) {
        Log.i("Melbevex", "onCallAudioStarted: " + call.getCallId());
        VoxCallContract.View view = mView.get();
    }

    @Override
    public void onCallRinging(ICall call, Map<String, String> map) {
        Log.i("Melbevex", "onCallRinging: " + call.getCallId());
        VoxCallContract.View view = mView.get();
    }

    @Override
    public void onCallFailed(ICall call, int code, String description, Map<String, String> headers) {
        Log.i("Melbevex", "onCallFailed: " + call.getCallId() + ", code: " + code);
        setupListeners(false);
        if (code != 409)
        {
            VoxCallContract.View view = mView.get();
            if (view != null)
                view.callFailed(description);
        }
    }

    @Override
    public void onLocalVideoStreamAdded(ICall call, IVideoStream videoStream) {
        Log.i("Melbevex", "onLocalVideoStreamAdded: " + call.getCallId());
        // Kept so that localVideoViewCreated can attach a renderer once the view creates the local
        // view.
        mLocalVideoStream = videoStream;
        if (mView != null) {
            VoxCallContract.View view = mView.get();
            if (view != null) {
                view.removePreviewVideoView();
                view.createLocalVideoView();
            }
        }
        Log.i("Melbevex", "onLocalVideoStreamAdded: " + call.getCallId());
    }

    @Override
    public void onLocalVideoStreamRemoved(ICall call, IVideoStream videoStream) {
        Log.i("Melbevex", "onLocalVideoStreamRemoved: " + call.getCallId());
        VoxCallContract.View view = mView.get();
        if (view != null)
            view.removeLocalVideoView();
    }

    @Override
    public void onEndpointAdded(ICall call, IEndpoint endpoint) {
        Log.i("Melbevex", "onEndpointAdded: " + call.getCallId() + " " + endpoint.getEndpointId());
        // Later endpoints get this presenter as listener, as setupListeners does for the first
        // one.
        endpoint.setEndpointListener(this);
    }

    @Override
    public void onAudioDeviceChanged(AudioDevice audioDevice) {

        VoxCallContract.View view = mView.get();
        if (view != null)
            view.updateAudioDeviceButton(audioDevice);

        List<AudioDevice> availableAudioDevices =
                Melbevex.getAudioDeviceManager().getAudioDevices();
        if (isFirstStart) {
            //Autoroute on the first start
            isFirstStart = false;
            if (availableAudioDevices.contains(AudioDevice.BLUETOOTH)) {
                Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.BLUETOOTH);
            } else if (availableAudioDevices.contains(AudioDevice.WIRED_HEADSET)) {
                Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.WIRED_HEADSET);
            } else if (availableAudioDevices.contains(AudioDevice.SPEAKER)) {
                Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.SPEAKER);
            } else if (availableAudioDevices.contains(AudioDevice.EARPIECE)) {
                Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.EARPIECE);
            }
        } else {
            //Autoswitch between audio devices
            switch (audioDevice) {
                case SPEAKER:
                    Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.SPEAKER);
                    break;
                case WIRED_HEADSET:
                    Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.WIRED_HEADSET);
                    break;
                case BLUETOOTH:
                    Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.BLUETOOTH);
                    break;
                case EARPIECE:
                    if (availableAudioDevices.contains(AudioDevice.WIRED_HEADSET)) {
                        Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.WIRED_HEADSET);
                    } else if (availableAudioDevices.contains(AudioDevice.SPEAKER)) {
                        Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.SPEAKER);
                    } else {
                        Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.EARPIECE);
                    }
                    break;
                case NONE:
                    Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.NONE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAudioDeviceListChanged(List<AudioDevice> audioDevices) {
    }

    @Override
    public synchronized void onRemoteVideoStreamAdded(IEndpoint endpoint, IVideoStream videoStream) {
        if (endpoint == null || videoStream == null)
            return;
        Log.i("Melbevex", "onRemoteVideoStreamAdded: " + endpoint.getEndpointId() + ", stream: " + videoStream.getVideoStreamId());
        mEndpointVideoStreams.put(videoStream, endpoint);
        VoxCallContract.View view = mView.get();
        if (view != null)
            view.createRemoteVideoView(videoStream.getVideoStreamId(), endpoint.getUserDisplayName());
    }

    @Override
    public void onRemoteVideoStreamRemoved(IEndpoint endpoint, IVideoStream videoStream) {
        if (endpoint == null || videoStream == null)
            return;

        Log.i("Melbevex", "onRemoteVideoStreamRemoved: " + endpoint.getEndpointId() + ", stream: " + videoStream.getVideoStreamId());
        VoxCallContract.View view = mView.get();
        if (view != null)
            view.removeRemoteVideoView(videoStream.getVideoStreamId());
    }

    @Override
    public void onEndpointRemoved(IEndpoint endpoint) {
        if (mCall == null)
            return;
        ICall call = mCall.get();
        if (call != null) {
            Log.i("Melbevex", "onEndpointRemoved: " + call.getCallId() + " " + endpoint.getEndpointId());
            endpoint.setEndpointListener(null);
        }
    }

    @Override
    public void onEndpointInfoUpdated(IEndpoint endpoint) {
        if (mCall == null)
            return;
        ICall call = mCall.get();
        if (call != null) {
            Log.i("Melbevex", "onEndpointInfoUpdated: " + call.getCallId() + " " + endpoint.getEndpointId());
            for (IVideoStream stream : endpoint.getVideoStreams()) {
                VoxCallContract.View view = mView.get();
                if (view != null)
                    view.updateRemoteVideoView(stream.getVideoStreamId(), endpoint.getUserDisplayName());
            }
        }
    }

    @Override
    public void onComplete() {
        Log.i("","");
    }

    @Override
    public void onFailure(CallException e) {
        Log.i("",e.getLocalizedMessage());
    }
}
