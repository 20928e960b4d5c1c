/*
 * A startup screen that runs a chain of requests, first for shared data and then for the user's
 * own data, before opening the main, login or patient-selection screen. onCreate records any deep
 * link and reads the saved token, credentials and version. When online it starts the chain; when
 * offline it routes straight from the cached state. requestNum holds the current step. Each
 * finished step reaches onSuccess, which adds one and dispatches to getNextCommonData for steps up
 * to 5 or to getNextUserData after that. Failures go to onFail, and several branches leave the
 * chain for another screen.
 */
package ru.norvolin.medi.prod.view.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Doctor;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.api.ResultCodes;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.biometric.AuthWithBiometric;
import ru.norvolin.medi.prod.service.biometric.BiometryAfterAuth;
import ru.norvolin.medi.prod.service.biometric.BiometryFromLoading;
import ru.norvolin.medi.prod.view.BaseMethods;

public class SplashActivity extends ParentActivity implements JSONMethods.OnCompleteVoid, AuthWithBiometric.BiometryDelegate {
    /**
     * Step numbers of the loading chain, in the order they run. onSuccess only adds one, so
     * changing these values changes the order of the steps. Steps 0 to 5 load shared data and
     * check the version, steps 6 to 13 need a logged-in patient, and any larger value opens the
     * main screen.
     */
    private static final int REQUEST_AREAS = 0;
    private static final int REQUEST_CLINICS = 1;
    private static final int REQUEST_NODES = 2;
    private static final int REQUEST_SITE_CLINIS = 3;
    private static final int REQUEST_DOCTORS = 4;
    private static final int FLAG_UPLOAD_USER_DATA = 5;
    private static final int REQUEST_AUTH = 6;
    private static final int REQUEST_BIOMETRIC = 7;
    private static final int REQUEST_JOURNAL = 8;
    private static final int REQUEST_HISTORY = 9;
    private static final int REQUEST_QUICK = 10;
    private static final int REQUEST_QUESTIONS = 11;
    private static final int REQUEST_REVIEWS = 12;
    private static final int REQUEST_SCHEDULE = 13;
    private int requestNum = 0;
    private BiometryFromLoading authWithBiometric;
    private BiometryAfterAuth biometryAfterAuth;
    SharedPreferences sharedPreferences;
    private String phone = "", pass = "";
    private int countFault = 0;

    private TextView textProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // When there is no link it is reset to null, so a link from an earlier launch is not
        // reused. getNextUserData later uses the link to choose the active patient.
        Uri data = this.getIntent().getData();
        if (data != null) {
            SingletoneData.getInstance().setAppLink(data.toString());
        } else {
            SingletoneData.getInstance().setAppLink(null);
        }

        SingletoneData.getInstance().readToken(this);
        textProgress = findViewById(R.id.text_progress);
        dbMethods.getDBPacient();

        getSharedPref();

        authWithBiometric = new BiometryFromLoading(this);
        biometryAfterAuth = new BiometryAfterAuth(this);

        // Offline, no requests are made. Without a saved login and password the login screen
        // opens. Otherwise the main screen opens if a current patient is set, and patient
        // selection opens if not.
        if (BaseMethods.hasConnection(this)) {
            getNextCommonData();
        } else {
            if (phone.isEmpty() || pass.isEmpty()) {
                startAuth();
            } else {
                if (SingletoneData.getInstance().getCurrentPatient() != null) {
                    startMain();
                } else {
                    startSelectPatient();
                }
            }
        }

    }

    private void startSelectPatient() {
        Intent intent = new Intent(this.getApplicationContext(), PatientActivity.class);
        // Clears the task, so pressing back from patient selection does not return to this splash
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both database handles are closed whenever this screen pauses, which includes handing off
        // to the next screen.
        dbMethods.closeDB();
        jsonMethods.closeDB();
    }

    private void getNextCommonData() {
        switch (requestNum) {
            case REQUEST_AREAS:
                jsonMethods.getAllAreas(this);
                break;
            case REQUEST_CLINICS:
                jsonMethods.getAllSites(this);
                break;
            case REQUEST_NODES:
                jsonMethods.getAllNodes(this);
                break;
            case REQUEST_SITE_CLINIS:
                jsonMethods.getSiteClinicConnections(this);
                break;
            case REQUEST_DOCTORS:
                jsonMethods.getAllDoctor(this);
                break;
            case FLAG_UPLOAD_USER_DATA:
                uploadUserData();
                break;
        }
    }

    /**
     * The version saved in preferences must equal the running build's version. On a mismatch the
     * user logs in again; otherwise the step counts as done and the chain continues.
     */
    private void uploadUserData() {
        String currentVersion = SingletoneData.getInstance().getCurrentVersion();
        String buildVersion = SingletoneData.getInstance().getBuildWithVersion();

        if (!buildVersion.equals(currentVersion)) {
            startAuth();
            return;
        }
        onSuccess();
    }

    private void getNextUserData() {

        // This method runs again at every user-data step, so the current patient is worked out
        // afresh before each request.
        ArrayList<Patient> listPatient = SingletoneData.getInstance().getAllUserses();

        if (listPatient.isEmpty()) {
            startAuth();
        } else {

            SharedPreferences sharedPref = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            // Restores the patient position last saved under the user key, if there is one.
            if (sharedPref.contains("user")) {
                int currentItemPosition = sharedPref.getInt("user", 0);
                SingletoneData.getInstance().updateCurrentPatientIndex(currentItemPosition);
            }

            int currentID = SingletoneData.getInstance().getCurrentPatientId();

            // With no current patient and no deep link the user has to pick a patient, and the
            // chain stops here.
            if (currentID < 0) {

                if (SingletoneData.getInstance().getAppLink() == null) {
                    startSelectPatient();
                    return;
                } else {

                    // The loop does not stop at a match, so when several patients are active the
                    // last active one in the list becomes current.
                    for (int i = 0; i < listPatient.size(); i++) {
                        if (listPatient.get(i).getActive()) {
                            int id = listPatient.get(i).getId();
                            SingletoneData.getInstance().updateCurrentPatientIndex(id);
                        }
                    }
                }
            }


            // Whenever a deep link is present, the active patient is chosen again, even if a
            // current patient was already set.
            if (SingletoneData.getInstance().getAppLink() != null) {
                for (int i = 0; i < listPatient.size(); i++) {
                    if (listPatient.get(i).getActive()) {
                        int id = listPatient.get(i).getId();
                        SingletoneData.getInstance().updateCurrentPatientIndex(id);
                    }
                }
            }


            int currentCityID = SingletoneData.getInstance().getCurrentPatientCity();

            switch (requestNum) {
                case REQUEST_AUTH:
                    getAuth();
                    break;
                case REQUEST_BIOMETRIC:
                    passAuthWithBiometric();
                    break;
                case REQUEST_JOURNAL:
                    jsonMethods.getJournal(true, this);
                    break;
                case REQUEST_HISTORY:
                    jsonMethods.getHistory(true, this);
                    break;
                case REQUEST_QUICK:
                    // Routes the doctor-list callback to this activity's own onSuccess and onFail.
                    // The returned doctors are not used here.
                    jsonMethods.getQuick(currentID, currentCityID, new JSONMethods.onCompleteDoctors() {
                        @Override
                        public void onSuccess(ArrayList<Doctor> doctor) {
                            SplashActivity.this.onSuccess();
                        }

                        @Override
                        public void onFail(int codeError) {
                            SplashActivity.this.onFail(codeError);
                        }
                    });
                    break;
                case REQUEST_QUESTIONS:
                    // This step sends no request and only moves the chain forward.
                    onSuccess();
                    break;
                case REQUEST_REVIEWS:
                    jsonMethods.getReviews(this);
                    break;
                case REQUEST_SCHEDULE:
                    jsonMethods.getSchedule(this);
                    break;
                default:
                    // After the last step, when requestNum reaches 14, loading is complete and the
                    // main screen opens.
                    startMain();
                    break;
            }
        }
    }

    private void passAuthWithBiometric() {
        authWithBiometric.startBiometryFromLoading();
    }

    // AuthWithBiometric.BiometryDelegate implementation
    @Override
    public void loadAfterBiometry(AuthWithBiometric.BiometryNavigate navigate) {
        // Manual navigation sends the user to log in. Automatic navigation counts the biometric
        // step as done and moves on to the journal step. The attach variant starts biometry after
        // authentication in automatic mode.
        if (navigate == AuthWithBiometric.BiometryNavigate.loadManual) {
            startAuth();
        }
        if (navigate == AuthWithBiometric.BiometryNavigate.loadAuto) {
            requestNum++;
            updateProgress();
            getNextUserData();
        }

        if (navigate == AuthWithBiometric.BiometryNavigate.loadAutoAttach) {
            biometryAfterAuth.startBiometryAfterAuth(AuthWithBiometric.AuthMode.Auto);
        }
    }

    /**
     * The credentials are read again from preferences here rather than taken from the fields. An
     * empty login or password sends the user to the login screen instead of calling getAuth.
     */
    private void getAuth() {
        sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String login = "";
        String pass = "";
        if (sharedPreferences.contains("login")) {
            login = sharedPreferences.getString("login", "");
        }
        if (sharedPreferences.contains("pass")) {
            pass = sharedPreferences.getString("pass", "");
        }

        if (!login.isEmpty() && !pass.isEmpty()) {
            jsonMethods.getAuth(login, pass, this);


        } else {
            startAuth();
        }
    }

    private void getSharedPref() {

        // This runs before onCreate's offline branch, which depends on the phone and pass fields
        // filled here. The saved version is what uploadUserData later compares with the build.
        SingletoneData.getInstance().uploadFromCacheCurrentPatientIndex();
        sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("login")) {
            phone = sharedPreferences.getString("login", "");
        }
        if (sharedPreferences.contains("pass")) {
            pass = sharedPreferences.getString("pass", "");
        }
        if (sharedPreferences.contains("version")) {
            String version = sharedPreferences.getString("version", "");
            SingletoneData.getInstance().updateCurrentVersion(version);
        }
    }

    private void startAuth() {
        navigationManager.startAuth(this);
    }

    private void startMain() {
        navigationManager.startMain(this);
    }

    /**
     * Steps with no case here, such as 3, 5, 6, 7, 9 and 13, leave progress empty, so the label is
     * cleared while those steps run.
     */
    private void updateProgress() {
        String progress = "";

        switch (requestNum) {
            case REQUEST_AREAS:
                progress = "Загружаются направления";
                break;
            case REQUEST_CLINICS:
                progress = "Загружаются клиники";
                break;
            case REQUEST_NODES:
                progress = "Загружаются список услуг";
                break;
            case REQUEST_DOCTORS:
                progress = "Загружаются врачи";
                break;
            case REQUEST_JOURNAL:
                progress = "Загружается история посещений";
                break;
            case REQUEST_QUICK:
                progress = "Загружаются данные быстрой записи";
                break;
            case REQUEST_QUESTIONS:
                progress = "Загружаются вопросы";
                break;
            case REQUEST_REVIEWS:
                progress = "Загружаются отзывы";
                break;
        }

        textProgress.setText(progress);
    }

    @Override
    public void onSuccess() {

        // Trace: once the doctors step (4) succeeds, requestNum becomes 5 and getNextCommonData
        // runs the version check. Its onSuccess makes requestNum 6, which is greater than 5, so
        // getNextUserData starts the login step.
        requestNum++;
        updateProgress();
        if (requestNum > FLAG_UPLOAD_USER_DATA) {
            getNextUserData();
        } else {
            getNextCommonData();
        }
    }

    @Override
    public void onFail(int codeError) {
        // After the parent's handling, a general fault ends the session and a version error shows
        // the update prompt. Any other code gets only the parent's handling, and the chain goes no
        // further.
        super.onFail(codeError);
        errorHandling(codeError);
    }

    private boolean errorHandling(int codeError) {
        if (codeError == ResultCodes.CODE_ERROR_ANY_FAULT) {
            super.endSession();
            return false;
        }
        if (codeError == ResultCodes.CODE_ERROR_VERSION) {
            showVersionUpdateAlert();
        }
        return false;
    }


}
