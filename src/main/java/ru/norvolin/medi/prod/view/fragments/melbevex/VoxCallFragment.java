/*
 * Inflates the call layout, sends button taps to the presenter and builds that presenter from the
 * bundle's string arguments once camera and microphone are granted. The rest of the methods are
 * the callbacks through which the presenter restyles buttons, sets the status line and shows or
 * hides the video surfaces. Views must exist before setupPresenter runs, which onViewCreated
 * ensures. mPresenter is shared by every callback: goBack and goToHistory clear it so
 * onDestroyView skips its teardown. mLocalVideoShown and mRemoteVideoStreamId make the remove
 * callbacks do nothing when repeated.
 */
package ru.norvolin.medi.prod.view.fragments.melbevex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melbevex.sdk.Melbevex;
import com.melbevex.sdk.hardware.AudioDevice;

import org.webrtc.SurfaceViewRenderer;

import java.util.List;

import kotlin.Unit;
import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Journal;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.utils.PermissionHelper;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

/**
 * The video consultation screen for the journal entry passed as "key_journal". The presenter is
 * made once the camera and microphone are allowed; it drives every change of this screen. Leaving
 * the screen ends the call.
 */
public class VoxCallFragment extends ParentFragment implements VoxCallContract.View {

    /**
     * Shared by four buttons; what each value means is set by the method that receives it.
     */
    public enum ButtonState {Active, InActive, Blocked}

    private static final int COLOR_CALL = Color.parseColor("#FF43A047");
    private static final int COLOR_HANGUP = Color.parseColor("#FFE53935");
    private static final int COLOR_BLOCKED = Color.parseColor("#FF9E9E9E");

    /**
     * hasPermissions needs both to be granted, and the launcher asks for both in one request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Built at construction, since result launchers must be registered before the fragment starts;
     * its callback goes through setupPresenter's guard, so a presenter already made is kept.
     */
    private final ActivityResultLauncher<String[]> mPermissionLauncher =
            PermissionHelper.INSTANCE.getRequestPermissionLauncher(this, () -> {
                setupPresenter();
                // The callback is a Kotlin function returning Unit, so the Java lambda returns
                // Unit.INSTANCE.
                return Unit.INSTANCE;
            });

    private VoxCallContract.Presenter mPresenter;
    private Journal mJournal;

    private SurfaceViewRenderer localVideoView;
    private SurfaceViewRenderer remoteVideoView;
    private TextView previewVideoView;
    private TextView textCallStatus;
    private LinearLayout linCallSettings;
    private Button butCall;
    private Button butMic;
    private Button butVideo;
    private Button butCamera;
    private Button butAudioDevice;

    /**
     * Set only by createLocalVideoView, so removeLocalVideoView acts at most once per showing.
     */
    private boolean mLocalVideoShown;
    /**
     * Id of the single remote stream on screen, null when none is shown.
     */
    private String mRemoteVideoStreamId;

    public static VoxCallFragment newInstance() {
        return new VoxCallFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vox_call, container, false);

        localVideoView = view.findViewById(R.id.localVideoView);
        remoteVideoView = view.findViewById(R.id.remoteVideoView);
        previewVideoView = view.findViewById(R.id.previewVideoView);
        textCallStatus = view.findViewById(R.id.textCallStatus);
        linCallSettings = view.findViewById(R.id.linCallSettings);
        butCall = view.findViewById(R.id.butCall);
        butMic = view.findViewById(R.id.butMic);
        butVideo = view.findViewById(R.id.butVideo);
        butCamera = view.findViewById(R.id.butCamera);
        butAudioDevice = view.findViewById(R.id.butAudioDevice);

        // The local view is drawn over the remote one.
        localVideoView.setZOrderMediaOverlay(true);

        butCall.setOnClickListener(v -> mPresenter.connect());
        butMic.setOnClickListener(v -> mPresenter.muteAudio());
        butVideo.setOnClickListener(v -> mPresenter.sendVideo());
        butCamera.setOnClickListener(v -> mPresenter.switchCamera());
        butAudioDevice.setOnClickListener(v -> showAudioDevices());

        if (getArguments() != null) {
            // Without arguments mJournal stays null and is passed on as null to the presenter and
            // to goToHistory.
            mJournal = (Journal) getArguments().getSerializable("key_journal");
        }

        // Until call_online answers, there is nothing to call.
        changeStateCallButton(ButtonState.Blocked);
        // Initial labels: mic on, video on, front camera (1), matching what each update method
        // draws for these values.
        updateMicButton(ButtonState.InActive);
        updateSendVideoButton(ButtonState.InActive);
        updateCameraButton(1);
        textCallStatus.setText(R.string.vox_call_waiting);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (hasPermissions()) {
            setupPresenter();
        } else {
            mPermissionLauncher.launch(PERMISSIONS);
        }
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    private void setupPresenter() {
        // Returns early so the permission callback and onViewCreated cannot both build a
        // presenter, and so nothing is built once the view is gone, e.g. when the screen was left
        // while the permission prompt was open.
        if (mPresenter != null || getView() == null)
            return;
        // With no arguments an empty Bundle is used, so every credential key below reads as null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mPresenter = new VoxCallPresenter(this, mJournal,
                args.getString("KEY_VOX_CALL_DOCTOR_REMOTE"),
                args.getString("KEY_VOX_CALL_USER"),
                args.getString("KEY_VOX_CALL_PASSWORD"),
                args.getString("KEY_VOX_ENDPOINT"));
        mPresenter.start();
    }

    @Override
    public void onDestroyView() {
        // goBack and goToHistory drop the presenter first, since it has already torn down.
        if (mPresenter != null) {
            // false ends the call without navigating, since the screen is already being torn down.
            mPresenter.destroyWithGoto(false);
            mPresenter = null;
        }
        super.onDestroyView();
    }

    private void showAudioDevices() {
        // Devices come back as enum names; AudioDevice.valueOf throws IllegalArgumentException for
        // any string that is not one.
        final List<String> devices = mPresenter.getAudioDevices();
        String[] labels = new String[devices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(audioDeviceLabel(AudioDevice.valueOf(devices.get(i))));
        }
        // The choice goes straight to the SDK's audio device manager, not through the presenter.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.vox_audio_device_title)
                .setItems(labels, (dialog, which) ->
                        Melbevex.getAudioDeviceManager().selectAudioDevice(AudioDevice.valueOf(devices.get(which))))
                .show();
    }

    /**
     * Any device not listed falls to vox_audio_none; a null argument makes the switch throw
     * NullPointerException.
     */
    private static int audioDeviceLabel(AudioDevice audioDevice) {
        switch (audioDevice) {
            case EARPIECE:
                return R.string.vox_audio_earpiece;
            case SPEAKER:
                return R.string.vox_audio_speaker;
            case WIRED_HEADSET:
                return R.string.vox_audio_wired_headset;
            case BLUETOOTH:
                return R.string.vox_audio_bluetooth;
            default:
                return R.string.vox_audio_none;
        }
    }

    /**
     * Active: the call is on and the button hangs up. InActive: the button calls. Blocked: no call
     * can be made now.
     */
    @Override
    public void changeStateCallButton(ButtonState state) {
        // Blocked disables the button, shows the start text and paints it grey; InActive shows
        // start in green; Active shows hang up in red.
        butCall.setEnabled(state != ButtonState.Blocked);
        butCall.setText(state == ButtonState.Active ? R.string.vox_call_hangup : R.string.vox_call_start);
        butCall.setBackgroundColor(state == ButtonState.Active ? COLOR_HANGUP
                : state == ButtonState.InActive ? COLOR_CALL : COLOR_BLOCKED);
    }

    /**
     * Active means muted.
     */
    @Override
    public void updateMicButton(ButtonState state) {
        butMic.setText(state == ButtonState.Active ? R.string.vox_mic_off : R.string.vox_mic_on);
    }

    /**
     * Active means video is off.
     */
    @Override
    public void updateSendVideoButton(ButtonState state) {
        butVideo.setText(state == ButtonState.Active ? R.string.vox_video_off : R.string.vox_video_on);
    }

    @Override
    public void updateCameraButton(int cameraType) {
        butCamera.setText(cameraType == 1 ? R.string.vox_camera_front : R.string.vox_camera_back);
    }

    @Override
    public void updateAudioDeviceButton(AudioDevice audioDevice) {
        butAudioDevice.setText(audioDeviceLabel(audioDevice));
    }

    @Override
    public void setSettingsButtonsVisible(int visibility) {
        linCallSettings.setVisibility(visibility);
    }

    @Override
    public void updateCallStatus(int callStatusText) {
        // Any value other than -1 is used directly as a string resource id.
        textCallStatus.setText(callStatusText == -1 ? R.string.vox_video_call_in_progress : callStatusText);
    }

    @Override
    public void callСonnected() {
        changeStateCallButton(ButtonState.Active);
    }

    @Override
    public void callDisconnected() {
        changeStateCallButton(ButtonState.InActive);
        textCallStatus.setText(R.string.vox_call_ended);
    }

    @Override
    public void callFailed(String description) {
        changeStateCallButton(ButtonState.InActive);
        // The description fills the placeholder in the failure string.
        textCallStatus.setText(getString(R.string.vox_call_failed, description));
    }

    @Override
    public void showError(String error) {
        Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void stopUpdating() {
        // Only a MainActivity host is told to stop updating; any other host is left alone.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).stopUpdating();
        }
    }

    @Override
    public void createLocalVideoView() {
        // The surface is made visible and the flag set before the presenter receives the renderer,
        // so a later removal acts on it.
        localVideoView.setVisibility(View.VISIBLE);
        mLocalVideoShown = true;
        mPresenter.localVideoViewCreated(localVideoView);
    }

    @Override
    public void removeLocalVideoView() {
        // Repeated calls return here, which lets removeAllVideoViews call this whether or not
        // local video was shown.
        if (!mLocalVideoShown)
            return;
        mLocalVideoShown = false;
        // The presenter may already be cleared by goBack or goToHistory; the surface is still
        // hidden.
        if (mPresenter != null)
            mPresenter.localVideoViewRemoved(localVideoView);
        localVideoView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void removePreviewVideoView() {
        previewVideoView.setVisibility(View.GONE);
    }

    /**
     * The screen shows one remote stream; a newer one takes the view.
     */
    @Override
    public void createRemoteVideoView(String videoStreamId, String displayName) {
        // Overwrites any earlier id, so removeRemoteVideoView then ignores the earlier stream.
        mRemoteVideoStreamId = videoStreamId;
        remoteVideoView.setVisibility(View.VISIBLE);
        remoteVideoView.setContentDescription(displayName);
        mPresenter.remoteVideoViewCreated(videoStreamId, remoteVideoView);
    }

    @Override
    public void updateRemoteVideoView(String videoStreamId, String displayName) {
        // Updates for any stream other than the one shown are ignored.
        if (videoStreamId.equals(mRemoteVideoStreamId))
            remoteVideoView.setContentDescription(displayName);
    }

    @Override
    public void removeRemoteVideoView(String videoStreamId) {
        if (!videoStreamId.equals(mRemoteVideoStreamId))
            return;
        // Cleared before notifying the presenter, so a repeated remove for the same id returns at
        // the check above.
        mRemoteVideoStreamId = null;
        if (mPresenter != null)
            mPresenter.remoteVideoViewRemoved(videoStreamId, remoteVideoView);
        remoteVideoView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void removeAllVideoViews() {
        removeLocalVideoView();
        // Skipped when no stream is shown, since removeRemoteVideoView calls equals on its
        // argument.
        if (mRemoteVideoStreamId != null)
            removeRemoteVideoView(mRemoteVideoStreamId);
    }

    @Override
    public void goBack() {
        mPresenter = null;
        if (getActivity() != null)
            getActivity().onBackPressed();
    }

    /**
     * Opens the journal, then this visit in the history.
     */
    @Override
    public void goToHistory() {
        mPresenter = null;
        // Without an activity there is nothing to navigate from; the presenter is still cleared.
        if (getActivity() == null)
            return;
        NavigationManager navigationManager = new NavigationManager(mContext);
        navigationManager.startMain();
        Bundle bundle = new Bundle();
        // mJournal goes back under the key it arrived with, so the history screen gets the same
        // entry, or null.
        bundle.putSerializable("key_journal", mJournal);
        bundle.putBoolean("history", true);
        navigationManager.startAfterVisit(bundle);
    }
}
