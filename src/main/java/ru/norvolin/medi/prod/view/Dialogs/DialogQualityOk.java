package ru.norvolin.medi.prod.view.Dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.norvolin.medi.prod.R;

/**
 * Thanks the patient once the visit has been rated; the button only closes it.
 */
public class DialogQualityOk extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.dialog_quality_ok_text)
                .setPositiveButton(R.string.main_alert_text_exit_okk, null)
                .create();
    }
}
