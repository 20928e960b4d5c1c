/*
 * Follows DialogRate when a score is low, taking the visit id and both scores from its arguments.
 * A switch, on by default, asks whether the user wants to discuss the visit. With the switch on,
 * confirming hides the rating block and sends the scores again with a final flag of 1. Success is
 * shown only when that request succeeds. With the switch off, success is shown at once and nothing
 * is sent. Either path dismisses the dialog, and cancel just dismisses it.
 */
package ru.norvolin.medi.prod.view.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiBody.AssessQualityBody;
import ru.norvolin.medi.prod.service.SingletoneData;

public class DialogRateDiscuss extends DialogFragment {

    private JSONMethods jsonMethods;

    private int journalId = 0;

    /**
     * These are the truncated integer scores passed in by DialogRate; they are only read here, not
     * changed by this dialog.
     */
    public int ratingCare, ratingService;

    SwitchCompat switchDiscuss;

    TextView textRate, textCancel;

    /**
     * Mirrors the switch and starts true to match setChecked(true), so the value is right even if
     * the user never touches the switch.
     */
    Boolean switchIsChecked = true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        journalId = args.getInt("id");
        // A missing key reads as 0 for either score.
        ratingCare = args.getInt("ratingCare");
        ratingService = args.getInt("ratingService");

        jsonMethods = new JSONMethods(getActivity());

        View view = inflater.inflate(R.layout.dialog_rate_discuss, null);

        switchDiscuss = view.findViewById(R.id.switchDiscuss);
        // The switch is checked before its listener is attached, so this setup call does not go
        // through the listener.
        switchDiscuss.setChecked(true);
        switchDiscuss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                switchIsChecked = b;
            }
        });
        textRate = view.findViewById(R.id.textRate);
        textCancel = view.findViewById(R.id.textCancel);

        textRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The boolean is auto-unboxed here; it is only ever set from the listener's
                // primitive, so it is not null.
                if(switchIsChecked) {
                    // The rating block is hidden before the request, so a failed send leaves it
                    // hidden and shows no success.
                    SingletoneData.getInstance().getAfterVisitFragment().hideRate();

                    jsonMethods.setAssessQuality(new AssessQualityBody(journalId, ratingCare, ratingService, 1),
                            new JSONMethods.OnCompleteVoid() {
                                @Override
                                public void onSuccess() {
                                    // This runs after the dialog is dismissed, so it reaches the
                                    // fragment through SingletoneData rather than through this
                                    // dialog's views.
                                    SingletoneData.getInstance().getAfterVisitFragment().showSuccess();
                                }

                                @Override
                                public void onFail(int failCode) {

                                }
                            });
                } else {
                    SingletoneData.getInstance().getAfterVisitFragment().showSuccess();
                }

                // Dismissal happens on both paths and does not wait for the network callback.
                dismiss();
            }
        });

        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if ( dialog != null ){
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
