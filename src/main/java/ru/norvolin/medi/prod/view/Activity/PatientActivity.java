/*
 * Lets the user choose which loaded patient to work with. It reads the patient list from
 * SingletoneData. With one patient it selects that patient and opens PatientDataActivity, with
 * several it builds one styled full-width button per patient in linPatient, and with none it
 * returns to AuthActivity. Tapping a button stores that patient as current before opening
 * PatientDataActivity.
 */
package ru.norvolin.medi.prod.view.Activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.service.SingletoneData;

public class PatientActivity extends ParentActivity {

    private static final String KEY_MEDI_AUTH = "medi_auth";

    LinearLayout linPatient;
    RelativeLayout relDownload;

    /**
     * Holds one button per patient, in the same order as patients; it is filled only when there
     * are two or more patients.
     */
    Button[] butPatient;
    ArrayList<Patient> patients = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        linPatient = (LinearLayout) findViewById(R.id.linPatient);
        relDownload = (RelativeLayout) findViewById(R.id.relDownload);

        addPatient();
    }

    private void addPatient() {
        // Replaces the empty list from the field initializer with the shared list held by
        // SingletoneData.
        patients = SingletoneData.getInstance().getAllUserses();

        if (patients.size() == 1) {
            SingletoneData.getInstance().setCurrentPatient(patients.get(0), this);
            navigationManager.startActivityWithContext(this, PatientDataActivity.class);
        }
        else if (patients.size() > 1) {
            butPatient = new Button[patients.size()];

            // getDimension already returns pixels, and applyDimension with COMPLEX_UNIT_PX returns
            // its value unchanged, so butHeight is the resource size in pixels.
            float butHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.frag_note_but_height), getResources().getDisplayMetrics());
            // One LayoutParams object is shared by every button, giving full width, the fixed
            // height and equal top and bottom margins.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) butHeight);
            int buttonIndent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.base_padding_margin_8dp), getResources().getDisplayMetrics());
            layoutParams.setMargins(0, buttonIndent, 0, buttonIndent);


            for (int i = 0; i < patients.size(); i++) {
                Button button = new Button(this);
                // Declared final so each click listener captures its own patient rather than the
                // changing loop index.
                final Patient patient = patients.get(i);

                button.setText(patient.getFullName());
                // The tag holds the button's position, which matches the patient's index in
                // patients.
                button.setTag(i);
                button.setLayoutParams(layoutParams);

                button.setTextColor(getResources().getColor(R.color.colorWhite));
                button.setBackgroundColor(getResources().getColor(R.color.colorDarkishBlue));
                // COMPLEX_UNIT_PX is used because getDimension has already converted the sp value
                // to pixels.
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.base_text_20_sp));
                button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                button.setAllCaps(false);

                linPatient.addView(button);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SingletoneData.getInstance().setCurrentPatient(patient, PatientActivity.this);
                        navigationManager.startActivityWithContext(PatientActivity.this, PatientDataActivity.class);
                    }
                });

                butPatient[i] = button;
            }
        }
        else {
            // An empty list has nothing to choose from, so the user is sent back to login.
            navigationManager.startActivityWithContext(this, AuthActivity.class);
        }
    }
}
