/*
 * Shows one button per area loaded for the ids passed in the fragment arguments under "idArea", or
 * a no-area message when none are loaded. onCreateView first resets the area id on the shared user
 * data, then fetches the areas through dbMethods and, if any come back, calls addView to build the
 * buttons into linArea. Each button carries its area id as a tag, and a tap hands that id to
 * MakeAppointmentManager.selectAreaId.
 */
package ru.norvolin.medi.prod.view.fragments.appointment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Area;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class AreaFragment extends ParentFragment {

    TextView textNoArea;
    LinearLayout linArea;
    Button[] butArea;

    UserData userData = SingletoneData.getInstance().getUserData();
    ArrayList<Area> areas = new ArrayList <> ();


    public static AreaFragment newInstance() {
        return new AreaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_area, container, false);

        textNoArea = view.findViewById(R.id.textNoArea);
        linArea = view.findViewById(R.id.linArea);
        // Resets the area id to 0 each time the view is built, so an id from an earlier pick does
        // not carry over before the user taps a button.
        userData.setArea_id(0);
        Bundle bundle = getArguments();
        ArrayList<Integer> idAreas = new ArrayList <>();
        // Without arguments idAreas stays an empty list; with arguments but no "idArea" key,
        // getIntegerArrayList returns null and that null is what goes to getDBArea.
        if(bundle!=null) {
            idAreas = bundle.getIntegerArrayList("idArea");
        }

        areas = dbMethods.getDBArea(idAreas);
        if(areas.isEmpty()) {
            textNoArea.setVisibility(View.VISIBLE);
        }else {
            textNoArea.setVisibility(View.GONE);
            addView();
        }
        return view;
    }

    private void addView() {

        if(areas.size() > 0) {

            butArea = new Button[areas.size()];

            // getDimension already returns pixels, and applyDimension with COMPLEX_UNIT_PX returns
            // its value unchanged, so the height is the dimen resource in pixels, truncated to int
            // below.
            float heightButtons = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.frag_note_but_height), getResources().getDisplayMetrics());
            // A single LayoutParams instance is shared by all buttons: full width, a fixed height,
            // and only a top margin to space them apart.
            LinearLayout.LayoutParams AreaParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) heightButtons);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.base_padding_margin_8dp), getResources().getDisplayMetrics());
            AreaParam.setMargins(0, margin, 0, 0);


            for (int i = 0; i < areas.size(); i++) {
                butArea[i] = new Button(mContext);
                butArea[i].setText(areas.get(i).getName());
                // The area id stored as the tag is what the click listener reads back, so it must
                // box to an Integer for the cast on tap to succeed.
                butArea[i].setTag(areas.get(i).getId());
                butArea[i].setLayoutParams(AreaParam);
                butArea[i].setTextColor(getResources().getColor(R.color.colorWhite));
                butArea[i].setBackgroundColor(getResources().getColor(R.color.colorDarkishBlue));
                butArea[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.base_text_20_sp));
                butArea[i].setAllCaps(false);
                linArea.addView(butArea[i]);

                butArea[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MakeAppointmentManager.m().selectAreaId((Integer) v.getTag());
                    }
                });
            }
        }
    }
}
