/*
 * A full-screen dialog where the current patient asks for a callback. The phone field is
 * prefilled, and the user may add a message. Send checks the phone length, posts a CallBody
 * through JSONMethods with this fragment as the listener, and closes the dialog without waiting.
 * The server's answer arrives in onSuccess or onFail, which show alerts through the shared error
 * fragment in SingletoneData rather than through this dialog's views. The keyboard and focus
 * listeners share statusKeyboard to control the phone hint: an empty phone field shows its hint
 * while idle and clears it once the user starts editing with the keyboard open.
 */
package ru.norvolin.medi.prod.view.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.DialogFragment;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Journal;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.api.ResultCodes;
import ru.norvolin.medi.prod.network.apiBody.CallBody;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.tools.MaskedEditText;
import ru.norvolin.medi.prod.view.Activity.RegisterActivity;

public class DialogCallBack extends DialogFragment implements JSONMethods.OnCompleteVoid{

    EditText editMess;
    MaskedEditText editPhone;
    TextView textCancel,textSend;

    Context context;

    private TextView titleHours;
    private View wrongPhone;
    private JSONMethods jsonMethods;
    private int currentPatientId;
    private Journal journal;
    private Integer clinicId;
    private Integer doctorId;
    Boolean statusKeyboard = false;

    /**
     * The ids travel in the fragment arguments so that onCreateView can read them back.
     */
    public static DialogCallBack newInstance(Integer doctorId,Integer clinicId) {
        DialogCallBack f = new DialogCallBack();

        Bundle args = new Bundle();
        args.putInt("KEY_DOCTOR_ID",doctorId);
        args.putInt("KEY_CLINIC_ID",clinicId);
        f.setArguments(args);

        return f;
    }

    /**
     * The patient id is captured when the fragment is built, not when Send is pressed.
     */
    public DialogCallBack() {
        currentPatientId = SingletoneData.getInstance().getCurrentPatientId();

    }

    /**
     * Uses the given view's window token, so any view attached to the dialog's window can close
     * the keyboard.
     */
    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService( android.content.Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features are set before the content view exists, as requestFeature requires.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The application context is kept so the keyboard listener can still load the hint string
        // from resources.
        context = getActivity().getApplicationContext();

        Bundle args = getArguments();
        // getInt returns 0 when a key is absent.
        doctorId = args.getInt("KEY_DOCTOR_ID");
        clinicId = args.getInt("KEY_CLINIC_ID");
        View view = inflater.inflate(R.layout.dialog_alert_call_back, null);

        editPhone = (MaskedEditText) view.findViewById(R.id.editPhone);
        // Prefilled without the leading 7; Send adds it back with the "7%s" format.
        String phone = SingletoneData.getInstance().getCurrentPatient().getPhoneWithoutSeven();
        editPhone.setText(phone);

        textCancel = (TextView) view.findViewById(R.id.textCancel);
        wrongPhone = view.findViewById(R.id.textWrongPhone);

        textSend = (TextView) view.findViewById(R.id.textSend);

        editMess = (EditText) view.findViewById(R.id.editMess);

        titleHours = (TextView) view.findViewById(R.id.callTitleHours);

        jsonMethods = new JSONMethods(getActivity());

        editPhone.setOnEditorActionListener(onEditorActionListener);

        editMess.setOnEditorActionListener(onEditorActionListener);

        // Ties the keyboard listener to the activity, with this fragment as its lifecycle owner.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // The callback can fire while the fragment is detached; returning early
                        // avoids touching views and resources then.
                        if(!isAdded()) return;

                        statusKeyboard = isOpen;
                        if (isOpen) {
                            // Opening the keyboard on an empty, focused phone field removes the
                            // hint so typing starts on a blank field.
                            if (editPhone.hasFocus()) {
                                if (editPhone.getRawText().length() == 0) {
                                    editPhone.setHint("");
                                    editPhone.setText("");
                                }
                            }
                        } else {
                            if (editMess.hasFocus()) {
                                editMess.clearFocus();
                            }

                            // On close, an empty phone field gets its hint back and loses focus,
                            // so the next focus gain goes through the focus listener again.
                            if (editPhone.getRawText().length() == 0) {
                                editPhone.setHint(context.getResources().getString(R.string.auth_editetext_phone_hint));
                                editPhone.setText("");
                                editPhone.clearFocus();
                            }
                        }
                    }
                });

        editPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!isAdded()) return;
                if(hasFocus){
                    // The hint is only cleared when the keyboard is already open; otherwise the
                    // keyboard listener clears it once the keyboard appears.
                    if(statusKeyboard) {
                        if(editPhone.getRawText().length() == 0){
                            editPhone.setHint("");
                            editPhone.setText("");
                        }
                    }
                } else {
                    if(editPhone.getRawText().length() == 0){
                        editPhone.setHint(getResources().getString(R.string.auth_editetext_phone_hint));
                        editPhone.setText("");
                    }
                }
            }
        });

        editMess.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!isAdded()) return;
                if(hasFocus){
                    editMess.setHint("");
                } else {
                    editMess.setHint(getResources().getString(R.string.dialog_call_back_hint_edit));
                }
            }
        });

        textSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                hideErrors();

                // This raw value is what gets length-checked and, with the 7 prefix, sent.
                String phone = editPhone.getRawText();

                String message = editMess.getText().toString();

                boolean flagWrong = false;

                // Example: raw text "123" fails this length check, so the error label appears and
                // nothing is sent.
                if(phone.length()!=RegisterActivity.CORRECT_PHONE_LENGHT){
                    wrongPhone.setVisibility(View.VISIBLE);
                    flagWrong = true;
                }

                if(!flagWrong){
                    // Arguments exist when the dialog was built through newInstance; otherwise the
                    // request carries 0 for both the clinic id and the doctor id.
                    if(getArguments()!=null){
                        jsonMethods.setCall(new CallBody(currentPatientId, String.format("7%s", phone), message, 1,clinicId,doctorId), DialogCallBack.this);
                    }else {
                        jsonMethods.setCall(new CallBody(currentPatientId, String.format("7%s", phone), message, 1,0,0), DialogCallBack.this);
                    }

                    // Closes at once; the result still reaches this fragment's onSuccess or
                    // onFail, which only use the shared error fragment.
                    dismiss();
                }
            }
        });

        textCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Shared by both fields. Next moves focus to the message field, and Done, Go or Send closes
     * the keyboard. Returning true consumes the action; other actions fall through to the default
     * handling.
     */
    OnEditorActionListener onEditorActionListener = new OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                editMess.requestFocus();
                handled = true;
            } else if (
                actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND) {
                hideSoftKeyboard(v);
                handled = true;
            }
            return handled;
        }
    };

    private void hideErrors() {
        wrongPhone.setVisibility(View.GONE);
    }

    @Override
    public void onStart(){
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null){
            // Sizing is applied in onStart because the dialog window is laid out only once the
            // dialog is shown.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }



    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onFail(int errorCode) {

        if(errorCode == ResultCodes.CODE_ERROR_REPEAT_CALL){
            SingletoneData.getInstance().getErrorInAppFragment().showAlertRepeatCall();
        }
        if(errorCode == ResultCodes.CODE_ERROR_ANY_FAULT){
            SingletoneData.getInstance().getErrorInAppFragment().showAlertFaildCall();
        }
        if(errorCode == ResultCodes.ERROR_SESSION_FAILED){
            SingletoneData.getInstance().getErrorInAppFragment().showSessionFailedAlert();
        }
        if (errorCode == ResultCodes.ERROR_SESSION_FAILED_SILENCE) {
            SingletoneData.getInstance().getErrorInAppFragment().endSession();
        }
    }

    @Override
    public void onSuccess() {
        SingletoneData.getInstance().getErrorInAppFragment().showAlertSuccessCall();
    }

}
