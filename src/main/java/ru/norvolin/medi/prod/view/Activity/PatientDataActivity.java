/*
 * Loads the current patient's journal and history, and opens MainActivity once both requests have
 * reported success. When no patient is current (index -1), or when either request fails, it
 * returns to AuthActivity.
 */
package ru.norvolin.medi.prod.view.Activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.service.SingletoneData;

public class PatientDataActivity extends ParentActivity implements JSONMethods.OnCompleteVoid {

    /**
     * Counts success callbacks; getJournal and getHistory both report to onSuccess.
     */
    private Integer requestNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_patient);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        Boolean noCurrentPatient = (SingletoneData.getInstance().getCurrentPatientIndex() == -1);

        if (noCurrentPatient){
            startAuth();
        }
        else{
            uploadPatientData();
        }
    }

    @Override
    public void onSuccess() {
        requestNumber++;
        // The second success starts MainActivity whatever the order: journal makes 1, history
        // makes 2, then startMain runs.
        if (requestNumber>=2){
            startMain();
        }
    }

    @Override
    public void onFail(int numberFail) {
        // A single failure is enough to send the user back to login.
        startAuth();
    }

    public void startAuth(){
        navigationManager.startActivityWithContext(this, AuthActivity.class);
    }

    private void startMain(){
        navigationManager.startActivityWithContext(this, MainActivity.class);
    }

    private void uploadPatientData(){
        jsonMethods.getJournal(false, this);
        jsonMethods.getHistory(false, this);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Both database handles are closed whenever the activity pauses, including when it
        // navigates away.
        dbMethods.closeDB();
        jsonMethods.closeDB();

    }
}
