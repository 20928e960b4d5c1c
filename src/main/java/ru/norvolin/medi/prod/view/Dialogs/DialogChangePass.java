/*
 * A dialog for changing the patient's password. The old password typed by the user is compared
 * with the one stored under "pass" in the "preferences" SharedPreferences. The new password must
 * pass a length check and match its repetition before a PassBody is sent through JSONMethods.
 * While the request runs, a progress indicator is shown and both buttons are disabled. The outcome
 * comes back through rezPass, which re-enables the buttons and, on code 0, stores the new password
 * and closes the dialog. Any edit or focus change in the three fields hides the error labels.
 */
package ru.norvolin.medi.prod.view.Dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiBody.PassBody;
import ru.norvolin.medi.prod.service.SingletoneData;

public class DialogChangePass extends DialogFragment {

    private final static String KEY_MEDI_AUTH = "medi_auth";
    /**
     * The check uses <=, so the new password needs at least 6 characters; a 5-character password
     * is rejected.
     */
    private final static int MIN_PASS_LENGHT = 5;

    EditText editOldPass,editNewPass,editRepNewPass;
    TextView textCancel,textSave,textFailed,textFailed2;
    private TextView textNewPassFailed;
    private View indicator;
    /**
     * Stays empty when no password is stored; compared against the old-password input on Save.
     */
    private String savedOldPass = "";
    private JSONMethods jsonMethods;
    private Patient patient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_alert_change_pass, null);
        Window window = getDialog().getWindow();
        // Without a window the view is returned before any field or listener is set up.
        if(window == null) return view;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        jsonMethods = new JSONMethods(getActivity());
        patient = SingletoneData.getInstance().getCurrentPatient();

        // The same file and key that rezPass writes after a successful change.
        SharedPreferences sp = getActivity().getSharedPreferences("preferences",getActivity().MODE_PRIVATE);

        if(sp.contains("pass")){
            savedOldPass = sp.getString("pass","");
        }

        editOldPass = (EditText) view.findViewById(R.id.editOldPass);
        editNewPass = (EditText) view.findViewById(R.id.editNewPass);

        editRepNewPass = (EditText) view.findViewById(R.id.editRepNewPass);

        textFailed = (TextView) view.findViewById(R.id.textFailed);

        textNewPassFailed = (TextView) view.findViewById(R.id.textNewPassFailed);

        textFailed2 = (TextView) view.findViewById(R.id.textFailed2);

        textCancel = (TextView) view.findViewById(R.id.textCancel);
        textSave = (TextView) view.findViewById(R.id.textSend);

        indicator = view.findViewById(R.id.passChangingIndicator);


        // Focus and text changes in each of the three fields hide all error labels, so an error
        // stays visible only until the user edits something.
        editOldPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideErrors();
            }
        });

        editOldPass.addTextChangedListener(new TextWatcher() {

            public void  afterTextChanged(Editable s) {
                hideErrors();
            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        editNewPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideErrors();
            }
        });

        editNewPass.addTextChangedListener(new TextWatcher() {

            public void  afterTextChanged(Editable s) {
                hideErrors();
            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        editRepNewPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideErrors();
            }
        });

        editRepNewPass.addTextChangedListener(new TextWatcher() {

            public void  afterTextChanged(Editable s) {
                hideErrors();
            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void  onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        textCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dismiss();
            }
        });

        textSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // All three checks run even after one fails, so several error labels can show at
                // once.
                hideErrors();

                String oldPass = editOldPass.getText().toString();
                String newPass = editNewPass.getText().toString();
                String repNew = editRepNewPass.getText().toString();

                boolean flagWrong = false;

                // Example: a stored "abc123" with typed "abc12" shows textFailed.
                if(!savedOldPass.equals(oldPass)){
                    textFailed.setVisibility(View.VISIBLE);
                    flagWrong = true;
                }
                if(newPass.length()<=MIN_PASS_LENGHT){
                    textNewPassFailed.setVisibility(View.VISIBLE);
                    flagWrong = true;
                }
                if(!newPass.equals(repNew)){
                    textFailed2.setVisibility(View.VISIBLE);
                    flagWrong = true;
                }
                if (flagWrong) return;
                // The buttons stay disabled until rezPass runs, which blocks a second request
                // while one is pending.
                indicator.setVisibility(View.VISIBLE);
                textSave.setEnabled(false);
                textCancel.setEnabled(false);
                // The request identifies the user by the current patient's phone.
                jsonMethods.setPass(new PassBody(patient.getPhone(), oldPass, newPass));
            }
        });

        return view;
    }

    private void hideErrors() {
        textFailed.setVisibility(View.GONE);
        textFailed2.setVisibility(View.GONE);
        textNewPassFailed.setVisibility(View.GONE);
    }

    /**
     * Clearing the fields and errors means a reused instance opens empty.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        hideErrors();
        editOldPass.setText("");
        editNewPass.setText("");
        editRepNewPass.setText("");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * A result code of 0 means success; any other value shows textFailed, the same label used for
     * a wrong old password.
     */
    public void rezPass(int rezPass){
        indicator.setVisibility(View.GONE);
        textSave.setEnabled(true);
        textCancel.setEnabled(true);

        if(rezPass!=0){
            textFailed.setVisibility(View.VISIBLE);
        }else {
            textFailed.setVisibility(View.GONE);
            SharedPreferences sp = getActivity().getSharedPreferences("preferences",getActivity().MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The value is read from the new-password field when the response arrives, and the
            // next change will compare the old-password input against it.
            editor.putString("pass", editNewPass.getText().toString());
            editor.apply();
            dismiss();
        }
    }
}
