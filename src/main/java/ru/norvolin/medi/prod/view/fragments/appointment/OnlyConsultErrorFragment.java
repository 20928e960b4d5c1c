/*
 * Shows the screen for a node that offers only consultations. The text names the node passed as
 * "title", and the button is labelled with the consultation node's name, looked up locally by
 * "consultId". Pressing the button passes the consult id to the shared appointment manager, or
 * shows a toast when no id was supplied.
 */
package ru.norvolin.medi.prod.view.fragments.appointment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Node;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

/**
 * Класс, создающий экран ошибки записи,
 * когда узел предоставляет только услуги типа консультации.
 * Кнопка переводит к выбору консультации.
 */

public class OnlyConsultErrorFragment extends ParentFragment {
    private NavigationManager mNavigationManager;
    private UserData userData = SingletoneData.getInstance().getUserData();

    public static OnlyConsultErrorFragment newInstance() {
        return new OnlyConsultErrorFragment();
    }

    TextView textNotChangeInfo;
    Button butNotChange;
    String title = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_only_consult, container, false);

        mNavigationManager = new NavigationManager(mContext);

        //параметры из args
        int onlyConsultId = 0;
        Bundle args = getArguments();
        // Without arguments, title stays "" and the id stays 0. A missing "title" key gives null,
        // which String.format prints as "null".
        if (null != args) {
            title = args.getString("title");
            onlyConsultId = args.getInt("consultId");
        }

        // If the lookup returns no node, the button falls back to a generic consultation label
        // from resources.
        ArrayList<Node> listWithOnlyConsultNode = dbMethods.getDBNodeByField("_id", String.valueOf(onlyConsultId));
        String onlyConsultTitle;
        if (0 == listWithOnlyConsultNode.size()) {
            onlyConsultTitle = mContext.getResources().getString(R.string.not_change_services_text_consult);
        } else {
            onlyConsultTitle = listWithOnlyConsultNode.get(0).getName();
        }

        textNotChangeInfo = view.findViewById(R.id.textNotChangeInfo);
        butNotChange = view.findViewById(R.id.butNotChange);

        //butNotChange
        butNotChange.setText(onlyConsultTitle);

        //textNotChangeInfo:
        String infoText = String.format("%s «%s» %s.",
                mContext.getResources().getString(R.string.not_change_services_text_info_main),
                title,
                mContext.getResources().getString(R.string.not_change_services_text_info_main2));
        // Message reads "<info_main> «title» <info_main2>."; for example, title "Therapy" gives
        // "<info_main> «Therapy» <info_main2>.".
        textNotChangeInfo.setText(infoText);


        // onlyConsultId is reassigned above, so the anonymous listener needs this final copy to
        // capture it.
        final int finalOnlyConsultId = onlyConsultId;
        butNotChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 is the default when no "consultId" was supplied, so in that case only a
                // failure toast is shown.
                if (0 != finalOnlyConsultId) {
                    MakeAppointmentManager.m().selectConsult(finalOnlyConsultId);
                } else {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.not_change_services_text_failed_consult),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });

        return view;
    }
}
