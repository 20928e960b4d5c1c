/*
 * Shows one doctor's profile. In onCreateView the doctor id comes from the fragment arguments, the
 * doctor is read from the local database, and the photo and names are filled in. Each onResume
 * asks SingletoneData for the doctor's clinic ids, service node ids, resume and extra specialty,
 * and then updateData rebuilds the clinic and service lists. Tapping a clinic row opens a map,
 * area groups expand as an accordion, and tapping a service row starts appointment making or
 * another screen. updateData reads doctor and mLayoutInflater, which are set only in onCreateView,
 * so it needs that view to have been created first.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.AreaNode;
import ru.norvolin.medi.prod.data.model.Clinic;
import ru.norvolin.medi.prod.data.model.Doctor;
import ru.norvolin.medi.prod.data.model.Node;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.tools.RoundedImageView;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

/**
 * Implements UpdatedOnBackFragment with a back hook that does nothing.
 */
public class DoctorInfoFragment extends ParentFragment implements UpdatedOnBackFragment {
    TextView textName;
    TextView textSecondName;
    TextView textSpecName;
    TextView textResume;
    LinearLayout linResume;
    LinearLayout linClinicInfo;
    LinearLayout linNode;
    LinearLayout linStar;
    RoundedImageView imagePhoto;
    private ImageView imageResume;
    /**
     * Holds one inflated row per area group, indexed like the groupList built in updateData; the
     * group click handlers read and restyle these rows.
     */
    View[] layerItem;
    Patient patient;
    private Doctor doctor;
    /**
     * Stays 0 unless the arguments carry KEY_DOCTOR_ID; it is used for the database lookup, the
     * network request and every appointment call.
     */
    private int doctorId;
    /**
     * Kept from onCreateView so that updateData, which runs later from the network callback, can
     * inflate rows.
     */
    private LayoutInflater mLayoutInflater;
    UserData userData;
    private View vCVSeparator;
    private View labelClinics;
    private View labelAreas;

    public static DoctorInfoFragment newInstance() {
        return new DoctorInfoFragment();
    }

    /**
     * Patient and user data are taken from the singleton once, when the fragment is constructed,
     * and are not reread afterwards.
     */
    public DoctorInfoFragment() {
        patient = SingletoneData.getInstance().getCurrentPatient();
        doctorId = 0;
        userData = SingletoneData.getInstance().getUserData();
    }

    /**
     * On API 24 and later this uses the flag overload in legacy mode; older versions only have the
     * one-argument form, which is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    NavigationManager navigationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doctor_info, container, false);
        mLayoutInflater = inflater;
        navigationManager = new NavigationManager(mContext);
        imagePhoto = view.findViewById(R.id.imagePhoto);
        textName = view.findViewById(R.id.textName);
        textSecondName = view.findViewById(R.id.textSecondName);
        textSpecName = view.findViewById(R.id.textSpecName);
        textResume = view.findViewById(R.id.textResume);
        linResume = view.findViewById(R.id.linResume);
        vCVSeparator = view.findViewById(R.id.vCVSeparator);
        linClinicInfo = view.findViewById(R.id.linClinicInfo);
        linNode = view.findViewById(R.id.linNode);
        imageResume = view.findViewById(R.id.imageResume);
        labelClinics = view.findViewById(R.id.doctorInfoLabelClinics);
        labelAreas = view.findViewById(R.id.doctorInfoLabelAreas);

        // Toggles the resume text: the arrow points down when the text is hidden and up when it is
        // shown.
        linResume.setOnClickListener(v -> {
            if (textResume.getVisibility() == View.VISIBLE) {
                textResume.setVisibility(View.GONE);
                imageResume.setImageResource(R.drawable.ic_arrow_down_blue);
            } else {
                textResume.setVisibility(View.VISIBLE);
                imageResume.setImageResource(R.drawable.ic_arrow_up_blue);
            }
        });

        Bundle bundle = this.getArguments();

        // Bundle.getInt returns 0 for a missing key, so doctorId is 0 either without arguments or
        // without the key.
        if (bundle != null) {
            doctorId = bundle.getInt("KEY_DOCTOR_ID");
        }

        // When no doctor is found, the header views keep their layout defaults.
        doctor = dbMethods.getDBDoctorOne(doctorId);

        if (doctor != null) {
            // Picasso is only asked to load a non-empty photo URL; otherwise imagePhoto keeps its
            // layout image.
            if (doctor.getPhoto() != null && !doctor.getPhoto().isEmpty()) {
                Picasso.with(mContext).load(doctor.getPhoto()).into(imagePhoto);
            }
            // textName receives the second name and textSecondName receives the full name.
            textName.setText(doctor.getSecond_name());
            textSecondName.setText(doctor.getFullName());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requested on every resume, so the lists are rebuilt after returning to this screen;
        // success hands all five values to updateData and failure goes to this fragment's onFail.
        SingletoneData.getInstance().getDoctorInfo(mContext, doctorId, new JSONMethods.OnCompleteDoctorInfo() {
            @Override
            public void onSuccess(ArrayList<Integer> clinicIds, ArrayList<Integer> nodeIds, String resume, ArrayList<Integer> child_ids, String specName) {
                updateData(clinicIds, nodeIds, resume, child_ids, specName);
            }

            @Override
            public void onFail(int error) {
                DoctorInfoFragment.this.onFail(error);
            }
        });
    }

    /**
     * Builds one full-width service row. Its click behaviour depends on hasChild, the node's visit
     * type and hasChilds.
     */
    private TextView createNewTextView(final Node node, final int areaId, int position, boolean isLast, Integer hasChilds, Boolean hasChild) {
        final String name = node.getName();
        int type = node.getVisitType();

        final TextView textView;
        LinearLayoutCompat.LayoutParams layoutParams;
        float h, w;
        float padding;

        // getDimension already returns pixels, and applyDimension with COMPLEX_UNIT_PX returns the
        // value unchanged, so a 48 px dimension stays 48.
        h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.frag_note_but_height2), getResources().getDisplayMetrics());
        w = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams = new LinearLayoutCompat.LayoutParams((int) w, (int) h);
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.base_padding_margin_16dp), getResources().getDisplayMetrics());
        textView = new TextView(mContext);
        textView.setLayoutParams(layoutParams);
        textView.setPadding((int) padding, 0, 0, 0);

        textView.setText(name);

        // Every row except the last in its group gets the st_text_spin background.
        if (!isLast) {
            textView.setBackground(getResources().getDrawable(R.drawable.st_text_spin));
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.base_text_14_sp));
        textView.setTextColor(mContext.getResources().getColor(R.color.colorBlack));

        textView.setGravity(Gravity.CENTER_VERTICAL);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while there is no network connection.
                if (!BaseMethods.hasConnection(mContext)) {
                    return;
                }
                // hasChild is true when any child of this node also appears in the doctor's node
                // ids; such rows start appointment making in WAY_DOCTOR mode with the final flag
                // set to true.
                if (hasChild) {
                    MakeAppointmentManager.m().startMaking(mContext,
                            UserData.AppointmentMode.WAY_DOCTOR,
                            doctorId, -1, areaId, node.getId(), true);
                } else {
                    // Without such children the row dispatches on visit type. Type 4 records the
                    // selection, then opens the services screen with the node's consult value.
                    // Types 2 and 5 save the doctor id and open the error screen with KEY_RESULT 2
                    // and the node name.
                    switch (type) {
                        case 4:
                            int consult = node.getConsult();
                            MakeAppointmentManager.m().selectFromInfo(mContext, doctorId, -1,
                                    areaId, node.getId());
                            navigationManager.startNotChangeServices(name, consult);
                            break;
                        case 5:
                        case 2:
                            Bundle bundle = new Bundle();
                            bundle.putInt("KEY_RESULT", 2);
                            bundle.putString("NODE_NAME", name);
                            userData.setDoctor_id(doctorId);
                            navigationManager.startErrorAppointmentMaking(bundle);
                            break;
                        default:
                            // For any other type the mode comes from hasChilds: 1 gives WAY_INFO
                            // and any other value gives WAY_DOCTOR. Unboxing a null hasChilds here
                            // throws NullPointerException.
                            MakeAppointmentManager.m().startMaking(mContext,
                                    hasChilds.intValue() == 1 ? UserData.AppointmentMode.WAY_INFO :
                                    UserData.AppointmentMode.WAY_DOCTOR,
                                    doctorId, -1, areaId, node.getId(), false);
                            break;
                    }
                }
            }
        });

        return textView;
    }

    /**
     * Linear scan that compares with Objects.equals, so null entries compare without throwing; an
     * empty list gives false.
     */
    private boolean intArrayContains(ArrayList<Integer> array, Integer searched) {
        boolean result = false;
        for (int i = 0; i < array.size(); i++) {
            if (Objects.equals(array.get(i), searched)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * True when at least one id of subIds is in subAnwerIds. For example, [3, 7] against [1, 7]
     * becomes true at 7, and an empty subIds gives false.
     */
    private boolean arrayContainsArray(ArrayList<Integer> subAnwerIds, ArrayList<Integer> subIds) {
        boolean result = false;
        for (int i = 0; i < subIds.size(); i++) {
            if (intArrayContains(subAnwerIds, subIds.get(i))) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Collects the children's ids in the same order as the list.
     */
    private ArrayList<Integer> getChildNodesId(List<Node> childs) {
        ArrayList<Integer> childNodesIds = new ArrayList<>();
        for (int i = 0; i < childs.size(); ++i) {
            childNodesIds.add(childs.get(i).getId());
        }
        return childNodesIds;
    }

    public void updateData(ArrayList<Integer> clinicIds, ArrayList<Integer> nodeIds,
                           String resume, ArrayList<Integer> child_ids, String specName) {

        // Both containers are emptied first, because this runs on every resume and would otherwise
        // append duplicate rows.
        linClinicInfo.removeAllViews();
        linNode.removeAllViews();

        // A non-empty extra specialty is appended after a comma: "Therapist" plus "Cardiologist"
        // shows "Therapist, Cardiologist". A null specName would throw on isEmpty.
        String addString = "";
        if (!specName.isEmpty())
            addString = ", " + specName;

        String fullSpec = doctor.getSpec_name() + addString;
        textSpecName.setText(fullSpec);

        ArrayList<Clinic> clinics = dbMethods.getDBListClinic(clinicIds);
        // The clinics heading is shown only when at least one clinic was found.
        if (clinics.size() > 0) {
            labelClinics.setVisibility(View.VISIBLE);
        } else {
            labelClinics.setVisibility(View.GONE);
        }
        for (Clinic clinic : clinics) {
            View convertView = mLayoutInflater.inflate(R.layout.layer_doctor_clinic, null);
            // The clinic is stored as the row's tag so that the click listener can read it back
            // from the tapped view.
            convertView.setTag(clinic);
            TextView textLocation = convertView.findViewById(R.id.textLocation);
            textLocation.setText(clinic.getName());
            View linStar = convertView.findViewById(R.id.linStar);
            // The star marks clinics where the doctor is flagged as top for that clinic id.
            boolean top = doctor.getTopByClinic(clinic.getId());
            if (top) {
                linStar.setVisibility(View.VISIBLE);
            } else {
                linStar.setVisibility(View.GONE);
            }

            linClinicInfo.addView(convertView);
            convertView.setOnClickListener(view -> {
                Clinic tappedClinic = (Clinic) view.getTag();
                if (tappedClinic != null) {
                    navigationManager.startMap(tappedClinic.getName(), tappedClinic.getAddress(), tappedClinic.getLatitude(), tappedClinic.getLongitude());
                }
            });
        }

        final AreaNode[] groupList = dbMethods.getDBListNode(nodeIds);
        // layerItem is reallocated only when groups exist; with zero groups the loop below does
        // not run and the old array is left as it was.
        if (groupList.length > 0) {
            labelAreas.setVisibility(View.VISIBLE);
            layerItem = new View[groupList.length];
        } else {
            labelAreas.setVisibility(View.GONE);
        }

        for (int i = 0; i < groupList.length; i++) {
            layerItem[i] = mLayoutInflater.inflate(R.layout.layer_item, null);
            View convertView = layerItem[i];
            // The tag is the group's index into both groupList and layerItem, and the click
            // handler reads it back.
            convertView.setTag(i);

            AreaNode areaNode = groupList[i];

            TextView textGroup = convertView.findViewById(R.id.textGroup);
            textGroup.setText(areaNode.getName());

            LinearLayout linChild = convertView.findViewById(R.id.linChild);
            ArrayList<Node> childArray = areaNode.getNodes();
            // The expand arrow is shown only for groups that have at least one node.
            if (childArray != null) {
                if (childArray.size() > 0) {
                    convertView.findViewById(R.id.imageGroup).setVisibility(View.VISIBLE);
                    for (int j = 0; j < childArray.size(); j++) {
                        Node item = childArray.get(j);
                        // hasChilds is taken by the row's position j within its group, so the j-th
                        // row of every group reads the same entry. child_ids must have at least as
                        // many entries as the largest group, or get throws
                        // IndexOutOfBoundsException.
                        Integer hasChilds = child_ids.get(j);
                        Boolean hasChild = arrayContainsArray(nodeIds, getChildNodesId(item.getChilds()));
                        linChild.addView(createNewTextView(item,
                                areaNode.getId(), j, j == childArray.size() - 1, hasChilds, hasChild));
                    }
                } else {
                    convertView.findViewById(R.id.imageGroup).setVisibility(View.GONE);
                }
            } else {
                convertView.findViewById(R.id.imageGroup).setVisibility(View.GONE);
            }

            linNode.addView(convertView);

            // Tapping an open group closes it and turns its arrow down; tapping a closed group
            // opens it.
            convertView.setOnClickListener(view -> {
                int position = (int) view.getTag();
                AreaNode clickedAreaNode = groupList[position];
                if (clickedAreaNode.getOpen()) {
                    clickedAreaNode.setOpen(false);
                    view.findViewById(R.id.linChild).setVisibility(View.GONE);
                    ((ImageView) layerItem[position].findViewById(R.id.imageGroup)).setImageResource(R.drawable.ic_arrow_down_black);
                } else {
                    // Opening a group first closes every group, collapsing its child list and
                    // arrow, so only one list is shown at a time.
                    for (View childrenView : layerItem) {
                        groupList[(int) childrenView.getTag()].setOpen(false);
                        childrenView.findViewById(R.id.linChild).setVisibility(View.GONE);
                        ((ImageView) childrenView.findViewById(R.id.imageGroup)).setImageResource(R.drawable.ic_arrow_down_black);
                    }

                    // A group with null or empty nodes does not expand and instead opens the
                    // services screen with the group name and consult 0. It is still marked open
                    // and its arrow turns up.
                    if (clickedAreaNode.getNodes() != null) {
                        layerItem[position].findViewById(R.id.imageGroup).setVisibility(View.VISIBLE);
                        if (clickedAreaNode.getNodes().size() > 0) {
                            view.findViewById(R.id.linChild).setVisibility(View.VISIBLE);
                        } else {
                            navigationManager.startNotChangeServices(clickedAreaNode.getName(), 0);
                        }
                    } else {
                        layerItem[position].findViewById(R.id.imageGroup).setVisibility(View.GONE);
                        navigationManager.startNotChangeServices(clickedAreaNode.getName(), 0);
                    }
                    clickedAreaNode.setOpen(true);
                    ((ImageView) layerItem[position].findViewById(R.id.imageGroup)).setImageResource(R.drawable.ic_arrow_up_black);
                }
            });
        }

        // A resume that is neither null nor empty is rendered as HTML and shown; otherwise the
        // whole resume section is hidden.
        if (resume != null && !resume.equals("")) {
            textResume.setText(fromHtml(resume));
            linResume.setVisibility(View.VISIBLE);
        } else {
            linResume.setVisibility(View.GONE);
        }
        // The separator copies the resume section's visibility, so it disappears together with the
        // section.
        vCVSeparator.setVisibility(linResume.getVisibility());
    }

    @Override
    public void onFail(int result) {
        super.onFail(result);
    }

    @Override
    public void onGoingBack() {

    }
}
