/*
 * Shows the current patient's quick-appointment doctor list and three buttons that start booking
 * by area, doctor or clinic. On creation and on each user change, didChangedUser clears the list
 * and asks JSONMethods.getQuick for data, passing this fragment as the callback. The server then
 * answers through onSuccess or onFail. onSuccess turns the doctors into Quick rows through
 * DBMethods.getDBQuick and inflates one view per row into linQuickNote. The loader, the list and
 * the pull-to-refresh spinner are shared view state that each path sets again, and the
 * connectivity hooks show or hide relNoteInfo.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.DBMethods;
import ru.norvolin.medi.prod.data.model.Clinic;
import ru.norvolin.medi.prod.data.model.Doctor;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.data.model.Quick;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class NoteFragment extends ParentFragment implements JSONMethods.onCompleteDoctors, UpdatedFragment {

    Button butService, butDoctor, butClinic;
    /**
     * One inflated row per Quick, rebuilt on each successful answer.
     */
    View[] layerQuick;
    LinearLayout linQuickNote ;

    RelativeLayout relDownloadList;
    FrameLayout relNoteInfo;
    private LayoutInflater mLayoutInflater;
    private SwipeRefreshLayout swipeRefresh;

    private NavigationManager mNavigationManager;

    public NoteFragment() {
    }

    public static NoteFragment newInstance() {
        return new NoteFragment();
    }

    /**
     * Replaced by the result of getDBQuick in onSuccess, which is checked for null there.
     */
    ArrayList<Quick> quicks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note, container, false);

        mNavigationManager = new NavigationManager(mContext);
        mLayoutInflater = inflater;

        // Both helpers must exist before didChangedUser runs at the end of this method.
        jsonMethods = new JSONMethods(mContext);
        dbMethods = new DBMethods(mContext);
        butService = view.findViewById(R.id.butService);
        butDoctor = view.findViewById(R.id.butDoctor);
        butClinic = view.findViewById(R.id.butClinic);

        linQuickNote = view.findViewById(R.id.linQuickNote);

        relDownloadList = view.findViewById(R.id.relDownloadList);
        relNoteInfo = view.findViewById(R.id.relNoteInfo);

        swipeRefresh = view.findViewById(R.id.note_swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                uploadFromServer();
            }
        });

        butService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is passed where a tapped list row passes a real doctor id.
                MakeAppointmentManager.m().startMakingAreaId(mContext, UserData.AppointmentMode.WAY_AREA, -1);
            }
        });

        butDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeAppointmentManager.m().startMakingDoctorId(mContext, UserData.AppointmentMode.WAY_DOCTOR, -1);
            }
        });

        butClinic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeAppointmentManager.m().startMakingClinicId(mContext, UserData.AppointmentMode.WAY_CLINIC, -1);
            }
        });

        // Starts the first load; the same method is the UpdatedFragment hook for a change of user.
        didChangedUser();
        return view;
    }

    private void uploadFromServer() {
        // The spinner is turned on before the reload and turned off by the offline or no-patient
        // branch, onSuccess or onFail.
        swipeRefresh.setRefreshing(true);
        didChangedUser();
    }

    /* Начало закладка "Выбрать врача для записи" */
    @Override
    public void didChangedUser() {

        // Offline, the method returns before the clearing below, so rows already shown stay on
        // screen.
        if (!BaseMethods.hasConnection(getActivity())) {
            relNoteInfo.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            return;
        }
        relDownloadList.setVisibility(View.VISIBLE);

        Patient patient = SingletoneData.getInstance().getCurrentPatient();

        // The old patient's rows are removed and hidden before the request, so they never show
        // while the new list loads.
        quicks.clear();
        linQuickNote.removeAllViews();
        linQuickNote.setVisibility(View.GONE);

        // With no current patient, no request is sent, so the loader and the spinner are hidden.
        if (patient != null) {
            // Passing this routes the answer to onSuccess or onFail below.
            jsonMethods.getQuick(patient.getId(), patient.getRegionId(), this);
        } else {
            relDownloadList.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onSuccess(ArrayList<Doctor> doctors) {
        // The loader is hidden first, whether or not any rows arrive.
        relDownloadList.setVisibility(View.GONE);
        // Rows of an earlier answer to overlapping requests are dropped, so the list is not doubled.
        linQuickNote.removeAllViews();
        quicks = dbMethods.getDBQuick(doctors);

        if (quicks!=null && quicks.size()>0) {

            // The header view is added only when there is at least one row, and always before the
            // first row.
            View inflatedView = mLayoutInflater.inflate(R.layout.item_quick_desc, null);
            linQuickNote.addView(inflatedView);
            linQuickNote.setVisibility(View.VISIBLE);

            layerQuick = new View[quicks.size()];

            for (int i = 0; i < quicks.size(); i++) {
                layerQuick[i] = mLayoutInflater.inflate(R.layout.item_quick_note, null);

                Quick quick = quicks.get(i);
                View view = layerQuick[i];
                // Kept final so both click listeners below can capture it.
                final int doctorId = quicks.get(i).getDoctorId();

                // A null or empty photo leaves the image from the row layout in place.
                if (quick.getPhoto() != null && !quick.getPhoto().equals("")) {
                    ImageView imagePhoto = view.findViewById(R.id.imagePhoto);
                    Picasso.with(mContext).load(quick.getPhoto()).into(imagePhoto);
                }

                TextView textName = view.findViewById(R.id.textName);
                textName.setText(quick.getSecond_name());

                TextView textSecondName = view.findViewById(R.id.textSecondName);
                textSecondName.setText(quick.getFirst_name());

                TextView textSpecName = view.findViewById(R.id.textSpecName);
                textSpecName.setText(quick.getSpec_name());

                View linStar = view.findViewById(R.id.linStar);

                // The star shows only for rows where getTopByClinic is true.
                if (quick.getTopByClinic()) {
                    linStar.setVisibility(View.VISIBLE);
                } else {
                    linStar.setVisibility(View.GONE);
                }

                View linClinic = view.findViewById(R.id.linClinic);

                // An empty clinic name hides the clinic line and gives it no click handler.
                if (!quick.getClinic().equals("")) {
                    linClinic.setVisibility(View.VISIBLE);

                    TextView textClinic = view.findViewById(R.id.textClinic);
                    textClinic.setText(quick.getClinic());

                    view.findViewById(R.id.linClinic).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The clinic is looked up in the local database on each tap; if none
                            // is found, the map is not opened.
                            Clinic clinic = dbMethods.getDBClinicOne(quick.getClinicId());
                            if (clinic != null) {
                                mNavigationManager.startMap(clinic.getName(), clinic.getAddress(),
                                        clinic.getLatitude(), clinic.getLongitude());
                            }
                        }
                    });

                } else {
                    linClinic.setVisibility(View.GONE);
                }

                // The tag is the row's index in quicks, for example 0 for the first doctor.
                view.setTag(i);
                linQuickNote.addView(view);

                // A tap on the info area opens the doctor card with the id under "KEY_DOCTOR_ID".
                // Because this child view has its own listener, it handles the tap, and the row's
                // booking listener does not run.
                view.findViewById(R.id.relImageInfo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("KEY_DOCTOR_ID", doctorId);
                        mNavigationManager.startInfoDoctor(mContext.getResources().getString(R.string.fragment_doctor_info), bundle);
                    }
                });

                // A tap anywhere else on the row starts booking with this doctor preselected.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MakeAppointmentManager.m().startMakingDoctorId(mContext, UserData.AppointmentMode.WAY_DOCTOR, doctorId);
                    }
                });
            }
        } else {
            // With an empty or null result, only the hidden list remains.
            linQuickNote.setVisibility(View.GONE);
        }

        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onFail(int error) {
        // Loader, list and spinner are all reset before the shared error handling in the parent
        // runs.
        relDownloadList.setVisibility(View.GONE);
        linQuickNote.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        super.onFail(error);
    }

    /* Конец закладка "Выбрать врача для записи" */

    @Override
    public void didConnectedToInternet() {
        // The info block follows connectivity and is also hidden by the offline branch of
        // didChangedUser.
        relNoteInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void didDisconnectedFromInternet() {
        relNoteInfo.setVisibility(View.GONE);
    }
}
