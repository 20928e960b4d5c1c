/*
 * Builds the settings screen for the current patient. It shows a patient picker and a city picker,
 * three notification switches, the biometric switches, a password-change row, a discount row and
 * the calendar-link actions. onCreateView inflates one row per patient and per city into linName
 * and linCity, and it wires the listeners. It then calls didChangedUser to fill every value from
 * the SingletoneData current patient, and updateOfflineView to disable the controls that need the
 * network. A switch change is written into the current Patient object, sent through jsonMethods,
 * and then redrawn by didChangedUser. didChangedUser indexes layerName, so the rows must be built
 * before it runs.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.constants.DeviceServiceEnum;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiBody.CityBody;
import ru.norvolin.medi.prod.network.apiBody.SettingsBody;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.UsersManager;
import ru.norvolin.medi.prod.service.biometric.Biometric;
import ru.norvolin.medi.prod.service.biometric.MediBiometric;
import ru.norvolin.medi.prod.service.tools.CheckDeviceServicesHelper;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.Dialogs.DialogChangePass;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class SettingFragment extends ParentFragment implements UpdatedFragment {

    /**
     * Created once per view and registered in SingletoneData before each show, so the same dialog
     * instance is reused on every tap.
     */
    DialogChangePass dlgChangePass;

    /**
     * Snapshot of all patients from SingletoneData; a row's position in this list is the tag on
     * its patient row.
     */
    ArrayList<Patient> patients = new ArrayList<>();

    /**
     * City names from the R.array.city resource; position i corresponds to region id i+1.
     */
    List<String> listCity = new ArrayList<>();

    /**
     * numPat is the current patient's index in patients; numCity is a 1-based region id, not a
     * list position.
     */
    public int numPat, numCity;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    TextView textName, textCity, textDiscount, textBiometricAuto, textBiometricTouch, textBiometricFace;
    SwitchCompat switchAppoint, switchQuestion, switchReview, switchBiometricAuto, switchBiometricTouch, switchBiometricFace;
    RelativeLayout relName, relCity, relChangePass, biometricTouchLayout, biometricFaceLayout, relDiscount;

    LinearLayout relCopyCalendarLink, relOpenCalendar;
    LinearLayout vgCalendarGroup;
    RelativeLayout relOpenGoogleCalendar;

    LinearLayout linName, linCity;

    ImageView imageName, imageCity;
    private ImageView imgSetPasswordArrow;

    /**
     * Builds the rows and listeners, then hands off to didChangedUser and updateOfflineView, which
     * set the displayed values and enabled states.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        textDiscount = rootView.findViewById(R.id.textDiscount);
        switchAppoint = rootView.findViewById(R.id.switchAppoint);
        switchQuestion = rootView.findViewById(R.id.switchQuestion);
        switchReview = rootView.findViewById(R.id.switchReview);
        switchBiometricAuto = rootView.findViewById(R.id.switchBiometricAuto);
        switchBiometricTouch = rootView.findViewById(R.id.switchBiometricTouch);
        switchBiometricFace = rootView.findViewById(R.id.switchBiometricFace);
        biometricTouchLayout = rootView.findViewById(R.id.biometricTouchLayout);
        biometricFaceLayout = rootView.findViewById(R.id.biometricFaceLayout);
        relCopyCalendarLink = rootView.findViewById(R.id.relCopyCalendarLink);
        relOpenCalendar = rootView.findViewById(R.id.relOpenCalendar);
        relOpenGoogleCalendar = rootView.findViewById(R.id.relOpenGoogleCalendar);
        textBiometricAuto = rootView.findViewById(R.id.textBiometricAuto);
        textBiometricTouch = rootView.findViewById(R.id.textBiometricTouch);
        textBiometricFace = rootView.findViewById(R.id.textBiometricFace);
        relChangePass = rootView.findViewById(R.id.relChangePass);
        imgSetPasswordArrow = rootView.findViewById(R.id.imgSetPasswordArrow);
        relDiscount = rootView.findViewById(R.id.relDiscount);

        relName = rootView.findViewById(R.id.relName);
        linName = rootView.findViewById(R.id.linName);
        textName = rootView.findViewById(R.id.textName);
        imageName = rootView.findViewById(R.id.imageName);
        relCity = rootView.findViewById(R.id.relCity);
        linCity = rootView.findViewById(R.id.linCity);
        vgCalendarGroup = rootView.findViewById(R.id.vgCalendarGroup);
        textCity = rootView.findViewById(R.id.textCity);
        imageCity =  rootView.findViewById(R.id.imageCity);

        patients = SingletoneData.getInstance().getAllUserses();
        listCity = Arrays.asList(getResources().getStringArray(R.array.city));

        // Read here so the loop below can put the check mark on the current patient's row.
        numPat = getNumPat();
        numCity = SingletoneData.getInstance().getCurrentPatientCity();

        dlgChangePass = new DialogChangePass();

        if (patients.size() > 0) {
            Patient patient = SingletoneData.getInstance().getCurrentPatient();
            if (patient != null) {
                if (!patient.getFullName().isEmpty()) {
                    textName.setText(patient.getFullName());
                }
            }

            // One row per patient, kept in layerName so didChangedUser can later move the check
            // mark without re-inflating.
            layerName = new View[patients.size()];
            for (int i = 0; i < patients.size(); i++) {
                final Patient listedPatient = patients.get(i);
                View item = inflater.inflate(R.layout.item_spinner, null);
                TextView textName = item.findViewById(R.id.textSpin);
                textName.setText(listedPatient.getFullName());
                if (i == numPat) {
                    ImageView itemImage = item.findViewById(R.id.imageSpin);
                    itemImage.setVisibility(View.VISIBLE);
                }
                // The tag stores the list index, so one listener body serves every row and reads
                // back which patient was tapped.
                item.setTag(i);
                linName.addView(item);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing a patient only sets it as current in SingletoneData;
                        // didChangedUser then redraws the name, city, switches, check mark and
                        // discount from that patient.
                        int num = (int) v.getTag();
                        Patient patient = patients.get(num);
                        imageName.setImageResource(R.drawable.ic_arrow_down_blue);
                        SingletoneData.getInstance().setCurrentPatient(patient, getContext());
                        didChangedUser();
                    }
                });
                layerName[i] = item;
            }
        }

        if (listCity.size() > 0) {
            // This numeric text is replaced with the city name when didChangedUser runs at the end
            // of onCreateView.
            textCity.setText(String.valueOf(SingletoneData.getInstance().getCurrentPatient().getRegionId()-1));

            layerCity = new View[listCity.size()];
            for (int i = 0; i < listCity.size(); i++) {
                View item = inflater.inflate(R.layout.item_spinner, null);
                layerCity[i] = item;
                TextView textName = item.findViewById(R.id.textSpin);
                textName.setText(listCity.get(i));
                // numCity is 1-based, so row i is the current city when i == numCity-1; region 3
                // marks row 2.
                if (i == numCity - 1) {
                    ImageView itemImage = item.findViewById(R.id.imageSpin);
                    itemImage.setVisibility(View.VISIBLE);
                }
                item.setTag(i);
                linCity.addView(item);
                layerCity[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves the check mark to the tapped row, closes the list, and sends num+1
                        // as the region id, so tapping row 0 sends region 1.
                        int num = (int) v.getTag();
                        textCity.setText(listCity.get(num));
                        linCity.setVisibility(View.GONE);
                        for (View layer : layerCity) {
                            layer.findViewById(R.id.imageSpin).setVisibility(View.GONE);
                        }
                        layerCity[num].findViewById(R.id.imageSpin).setVisibility(View.VISIBLE);
                        imageCity.setImageResource(R.drawable.ic_arrow_down_blue);

                        jsonMethods.setCity(new CityBody(SingletoneData.getInstance().getCurrentPatientId(), num+1));
                    }
                });
            }
        }

        // The patient list opens without a connection check, unlike the city list below.
        relName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linName.getVisibility() == View.VISIBLE) {
                    linName.setVisibility(View.GONE);
                    imageName.setImageResource(R.drawable.ic_arrow_down_blue);
                } else {
                    linName.setVisibility(View.VISIBLE);
                    imageName.setImageResource(R.drawable.ic_arrow_up_blue);
                }
            }
        });

        relCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the tap does nothing, so the city list cannot be opened
                // offline.
                if (BaseMethods.hasConnection(getActivity())) {
                    if (linCity.getVisibility() == View.VISIBLE) {
                        linCity.setVisibility(View.GONE);
                        imageCity.setImageResource(R.drawable.ic_arrow_down_blue);
                    } else {
                        linCity.setVisibility(View.VISIBLE);
                        imageCity.setImageResource(R.drawable.ic_arrow_up_blue);
                    }
                }
            }
        });

        relChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseMethods.hasConnection(getActivity())) {
                    SingletoneData.getInstance().setDialogChangePass(dlgChangePass);
                    dlgChangePass.show(getFragmentManager(), "dlgChangePass");
                }
            }
        });

        switchQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when online: the new state is stored on the patient, the chat push manager
                // is refreshed through MainActivity, and then the settings are sent.
                if (BaseMethods.hasConnection(getActivity())) {
                    SingletoneData.getInstance().getCurrentPatient().setQuestion(switchQuestion.isChecked());
                    changeWebimPushSettings();
                    changeSettings();
                }
            }
        });

        switchReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseMethods.hasConnection(getActivity())) {
                    SingletoneData.getInstance().getCurrentPatient().setReview(switchReview.isChecked());
                    changeSettings();
                }
            }
        });

        switchAppoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseMethods.hasConnection(getActivity())) {
                    SingletoneData.getInstance().getCurrentPatient().setAppointment(switchAppoint.isChecked());
                    changeSettings();
                }
            }
        });

        switchBiometricAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved as the string "true" or "false" built from the switch state.
                MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onAuto).setOnSelect(String.valueOf(switchBiometricAuto.isChecked()));
            }
        });
        // The touch and face rows are wired only when their settings object exists; otherwise the
        // whole row is hidden.
        if(MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onTouch)!=null) {
            switchBiometricTouch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean checked = switchBiometricTouch.isChecked();
                    // Auto mode stays enabled only while neither touch nor face is checked;
                    // turning touch on disables it, and turning both off enables it again.
                    setEnabledBiometrcAuto(!checked && !switchBiometricFace.isChecked());
                    MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onTouch).setOnSelect(String.valueOf(checked));
                }
            });
        } else biometricTouchLayout.setVisibility(View.GONE);
        if(MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onFace)!=null) {
            switchBiometricFace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean checked = switchBiometricFace.isChecked();
                    setEnabledBiometrcAuto(!checked && !switchBiometricTouch.isChecked());
                    MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onFace).setOnSelect(String.valueOf(checked));
                }
            });
        } else biometricFaceLayout.setVisibility(View.GONE);

        String calendarLink = SingletoneData.getInstance().getCalendarLink();

        // The calendar group is shown only for a non-null, non-empty link.
        if (calendarLink != null && !calendarLink.isEmpty()) {
            vgCalendarGroup.setVisibility(View.VISIBLE);
            relCopyCalendarLink.setOnClickListener(v->copyCalendarLinkToClipboard());

            // The open row appears only if some installed app handles the link after its scheme is
            // converted to webcal.
            if (hasWebcalApps()) {
                relOpenCalendar.setVisibility(View.VISIBLE);
                relOpenCalendar.setOnClickListener(v->openWebcalApp());
            } else {
                relOpenCalendar.setVisibility(View.GONE);
            }

            DeviceServiceEnum deviceServicesInfo = new CheckDeviceServicesHelper(mContext).getDeviceServicesInfo();
            // The Google Calendar web option is offered only on devices that report Google
            // services, including devices that have both Google and HMS.
            if (deviceServicesInfo == DeviceServiceEnum.HAS_GOOGLE_SERVICES || deviceServicesInfo == DeviceServiceEnum.HAS_GOOGLE_AND_HMS_SERVICES) {
                relOpenGoogleCalendar.setVisibility(View.VISIBLE);
                relOpenGoogleCalendar.setOnClickListener(v -> openCalendarInBrowser());
            } else {
                relOpenGoogleCalendar.setVisibility(View.GONE);
            }
        } else {
            vgCalendarGroup.setVisibility(View.GONE);
        }

        // Fills the values after all rows exist, then sets the enabled states for the current
        // connection.
        didChangedUser();
        updateOfflineView();

        return rootView;
    }

    private void copyCalendarLinkToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Calendar", SingletoneData.getInstance().getCalendarLink()));
        Toast.makeText(mContext, getString(R.string.fragment_setting_calendar_copy_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves, without starting, the same view intent that openWebcalApp starts; a non-null
     * result means at least one activity can handle it.
     */
    private boolean hasWebcalApps() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getValidCalendarLink()));
        return intent.resolveActivity(getContext().getPackageManager()) != null;
    }

    private void openWebcalApp() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getValidCalendarLink()));
        startActivity(intent);
    }

    private void openCalendarInBrowser() {
        // The raw link, not its webcal form, is appended as the cid query value.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar.google.com/calendar/render?cid=" + SingletoneData.getInstance().getCalendarLink()));
        startActivity(intent);
    }

    /**
     * Checks https first because a link starting with https also starts with http. After https
     * becomes webcal, the second test no longer matches, so only one replacement happens. A link
     * starting with http also becomes webcal. Any other scheme is returned unchanged.
     */
    private String getValidCalendarLink() {
        String calendarLink = SingletoneData.getInstance().getCalendarLink();
        if (calendarLink.startsWith("https")) calendarLink = calendarLink.replaceFirst("https", "webcal");
        if (calendarLink.startsWith("http")) calendarLink = calendarLink.replaceFirst("http", "webcal");
        return calendarLink;
    }

    private void changeWebimPushSettings() {
        // Requires the host activity to be a MainActivity; the refresh is built from that
        // activity's patient.
        MainActivity activity = (MainActivity)getActivity();
        activity.updateWebimManager(activity.getPatient());
    }

    /**
     * Sends the request asynchronously. A success needs no action, and a failure is passed to
     * onFail. didChangedUser runs right away rather than after the response, so the screen shows
     * the locally changed values.
     */
    private void changeSettings() {
        jsonMethods.setSettings(SettingsBody.getSettingsBody(), new JSONMethods.OnCompleteVoid() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFail(int code) {
                SettingFragment.this.onFail(code);
            }
        });
        didChangedUser();
    }

    private int getNumPat() {
        return SingletoneData.getInstance().getCurrentPatientIndex();
    }

    @Override
    public void didChangedUser() {

        numPat = getNumPat();
        Patient patient = SingletoneData.getInstance().getCurrentPatient();
        numCity = patient.getRegionId();

        textName.setText(patient.getFullName());
        // Clears every mark before setting one, so exactly one patient row shows as selected.
        for (View layer : layerName) {
            layer.findViewById(R.id.imageSpin).setVisibility(View.GONE);
        }
        int patientIndex = patients.indexOf(patient);
        layerName[patientIndex].findViewById(R.id.imageSpin).setVisibility(View.VISIBLE);

        // Region ids start at 1 and listCity at 0, so region 1 shows listCity.get(0).
        textCity.setText(listCity.get(numCity-1));
        switchQuestion.setChecked(patient.getQuestion());
        switchReview.setChecked(patient.getReview());
        switchAppoint.setChecked(patient.getAppointment());
        switchBiometricAuto.setChecked(MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onAuto).getOnSelect());
        Boolean biometryPermission = UsersManager.m().notAskBiometry();


        // The touch and face switches can be toggled only when biometry is enrolled and
        // notAskBiometry returns true.
        Boolean select = !Biometric.instanse().notEnrolledBiometry() && biometryPermission;
        setEnabledBiometrc(select);
        if(MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onTouch)!=null){
            Boolean selectTouchBiom = MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onTouch).getOnSelect();
            switchBiometricTouch.setChecked(selectTouchBiom);
            // Applies the same rule as the click listeners: a selected, usable touch or face
            // option disables auto mode.
            if(selectTouchBiom&&select) setEnabledBiometrcAuto(false);
        }
        if(MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onFace)!=null){
            Boolean selectFaceBiom = MediBiometric.getBiometricSettings(MediBiometric.BiometricSettings.onFace).getOnSelect();
            switchBiometricFace.setChecked(selectFaceBiom);
            if(selectFaceBiom&&select) setEnabledBiometrcAuto(false);
        }

        // Uses numPat from SingletoneData, not the indexOf result. A discount of 10 shows "10 %",
        // and a discount of 0 hides the row.
        textDiscount.setText(patients.get(numPat).getDiscount()+" %");
        if (patients.get(numPat).getDiscount() == 0) relDiscount.setVisibility(View.GONE);
        else relDiscount.setVisibility(View.VISIBLE);
    }

    /**
     * Enables or disables the auto switch and its label together, so both look the same.
     */
    void setEnabledBiometrcAuto(Boolean select){
        switchBiometricAuto.setEnabled(select);
        textBiometricAuto.setEnabled(select);

    }

    /**
     * Enables or disables the touch and face switches and their labels as one group.
     */
    void setEnabledBiometrc(Boolean select){
        switchBiometricTouch.setEnabled(select);
        textBiometricTouch.setEnabled(select);
        switchBiometricFace.setEnabled(select);
        textBiometricFace.setEnabled(select);
    }

    @Override
    public void onFail(int errorCode) {
        super.onFail(errorCode);
    }

    View[] layerCity;
    /**
     * Stores the region id in SingletoneData and in the local database through dbMethods, then
     * redraws the screen from the updated patient.
     */
    public void rezCity(int num) {
        SingletoneData.getInstance().setCurrentPatientCity(num);
        dbMethods.updatePatientCity(num, SingletoneData.getInstance().getCurrentPatientId());
        didChangedUser();
    }

    View[] layerName;

    /**
     * Both connectivity callbacks only recompute which controls are usable.
     */
    @Override
    public void didConnectedToInternet() {
        updateOfflineView();
    }

    @Override
    public void didDisconnectedFromInternet() {
        updateOfflineView();
    }

    /**
     * Offline, the three notification switches are disabled and the password and city arrows turn
     * gray. The patient picker and the biometric switches are not affected.
     */
    private void updateOfflineView() {
        if (BaseMethods.hasConnection(mContext)) {
            imgSetPasswordArrow.setImageResource(R.drawable.ic_arrow_right_blue);
            imageCity.setImageResource(R.drawable.ic_arrow_down_blue);

            switchQuestion.setEnabled(true);
            switchReview.setEnabled(true);
            switchAppoint.setEnabled(true);
        } else {
            imgSetPasswordArrow.setImageResource(R.drawable.ic_arrow_right_gray);
            imageCity.setImageResource(R.drawable.ic_arrow_down_gray);

            switchQuestion.setEnabled(false);
            switchReview.setEnabled(false);
            switchAppoint.setEnabled(false);
        }
    }
}
