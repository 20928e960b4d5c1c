/*
 * Shows a dialog with two star ratings for the visit whose id comes in the "id" argument.
 * Confirming closes the dialog and hides the rating block on the after-visit fragment held by
 * SingletoneData. It then sends both scores with a final flag of 0. If either score is under 4 it
 * opens DialogRateDiscuss with the id and scores; otherwise it tells the after-visit fragment to
 * show success. The send's callbacks are empty, so the next step does not wait for the network.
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
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiBody.AssessQualityBody;
import ru.norvolin.medi.prod.service.SingletoneData;

public class DialogRate extends DialogFragment {

    private JSONMethods jsonMethods;

    private int journalId = 0;

    RatingBar ratingCare, ratingService;

    TextView textRate, textCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Window setup happens here, before the dialog gets its content view, because
        // requestFeature is only accepted before content is set.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        // The caller must set arguments, or getArguments() is null and this throws; a missing "id"
        // key reads as 0.
        journalId = args.getInt("id");

        jsonMethods = new JSONMethods(getActivity());

        // The view is inflated without a parent, so layout params on its root are not applied;
        // onStart sizes the window instead.
        View view = inflater.inflate(R.layout.dialog_rate, null);

        textRate = view.findViewById(R.id.textRate);
        textCancel = view.findViewById(R.id.textCancel);
        ratingCare = view.findViewById(R.id.ratingCare);
        ratingService = view.findViewById(R.id.ratingService);

        textRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first; the ratings are still read from the captured
                // views below.
                dismiss();
                SingletoneData.getInstance().getAfterVisitFragment().hideRate();

                // getRating() returns a float and the cast truncates, so 3.5 becomes 3 and then
                // counts as a low score.
                int care = (int) ratingCare.getRating();
                int service = (int) ratingService.getRating();

                jsonMethods.setAssessQuality(new AssessQualityBody(journalId, care, service, 0),
                        new JSONMethods.OnCompleteVoid() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFail(int failCode) {

                            }
                        });

                // Scores 5 and 3 open the discussion dialog, while 4 and 4 go straight to success.
                if(care < 4 || service < 4) {

                    Bundle args = new Bundle();
                    DialogRateDiscuss dialogRateDiscuss = new DialogRateDiscuss();
                    args.putInt("id", journalId);
                    args.putInt("ratingCare", care);
                    args.putInt("ratingService", service);
                    dialogRateDiscuss.setArguments(args);
                    // The discussion dialog gets the already-truncated scores, which it sends
                    // again with flag 1.
                    dialogRateDiscuss.show(getFragmentManager(),"dlgRateDiscuss");
                } else {
                    SingletoneData.getInstance().getAfterVisitFragment().showSuccess();
                }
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
            // Stretches the dialog window to the full screen, so the transparent background lets
            // the layout define the visible card.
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
