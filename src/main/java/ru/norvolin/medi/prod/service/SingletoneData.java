/*
 * Holds app-wide state in one lazily created instance: the session and cookie strings, the push
 * token, the loaded patient list with the selected index, and references that screens register so
 * other code can reach them. Several values are kept in the private "preferences" file. Reads
 * through appContext, getShared, getCalendarLink and getSettingsPushEnabled need
 * setCurrentActivity to have been called first. Selecting a patient saves its id, and
 * uploadFromCacheCurrentPatientIndex later maps that id back to an index once the list is set. A
 * changed push token sends the settings again through JSONMethods when a patient is selected.
 */
package ru.norvolin.medi.prod.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiBody.DoctorInfoBody;
import ru.norvolin.medi.prod.network.apiBody.SettingsBody;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.view.Dialogs.DialogChangePass;
import ru.norvolin.medi.prod.view.alarm.AlarmReceiver;
import ru.norvolin.medi.prod.view.fragments.appointment.DoctorFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.RequestConfirmFragment;
import ru.norvolin.medi.prod.view.fragments.menu.AfterVisitFragment;
import ru.norvolin.medi.prod.view.fragments.menu.DoctorInfoFragment;
import ru.norvolin.medi.prod.view.fragments.menu.ErrorInAppFragment;
import ru.norvolin.medi.prod.view.fragments.menu.ReviewFragment;
import ru.norvolin.medi.prod.view.fragments.menu.ScheduleFragment;
import ru.norvolin.medi.prod.view.fragments.menu.SettingFragment;
import ru.norvolin.medi.prod.view.fragments.menu.VisitFragment;

public class SingletoneData {

    private static final String KEY_MEDI_TOKEN = "medi_token";

    private String userSession;
    private String PHPSESSID;
    private String calendarLink;
    private String currentVersion;
    /**
     * Created on the first getInstance call and then reused, so every caller shares the same
     * fields.
     */
    private static SingletoneData mInstance;
    /**
     * Supplies the application context for preference access and the context for the settings
     * request in setToken; it is null until setCurrentActivity is called.
     */
    private FragmentActivity currentActivity;
    private UserData mUserData;

    private DoctorInfoFragment doctorInfoFragment = null;
    private SettingFragment settingFragment = null;
    private DialogChangePass dialogChangePass = null;
    private ReviewFragment reviewFragment = null;
    private ScheduleFragment scheduleFragment = null;
    private AfterVisitFragment afterVisitFragment = null;
    private VisitFragment visitFragment = null;
    private ErrorInAppFragment errorInAppFragment = null;
    private RequestConfirmFragment requestConfirmFragment = null;
    private DoctorFragment doctorFragment = null;

    /**
     * Patient list as last set; getCurrentPatient and the id lookups index into it, and
     * setCurrentPatientCity edits its entries in place.
     */
    private ArrayList<Patient> allUserses = new ArrayList<>();
    /**
     * Position of the selected patient in allUserses, with -1 meaning none is selected.
     */
    private int currentPatientIndex = -1;

    private int timePosition = -1;

    /**
     * Stays empty until readToken finds a stored value or setToken is called.
     */
    private String token = "";

    /**
     * Receives the previous token whenever setToken is given a different one.
     */
    private String oldToken = "";

    private String appLink = null;

    private boolean isSettingsPushEnabled = false;

    public static SingletoneData getInstance() {
        if (mInstance == null)
            mInstance = new SingletoneData();
        return mInstance;
    }

    /**
     * Scans the list for a patient with the given id; if none matches, the index keeps its
     * previous value rather than becoming -1.
     */
    public void updateCurrentPatientIndex(int id) {
        for (int i = 0; i < allUserses.size(); i++) {
            if (allUserses.get(i).getId() == id) {
                currentPatientIndex = i;
                break;
            }
        }
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    public String getAppLink() {
        return appLink;
    }

    public void updateSession(String userSession) {
        this.userSession = userSession;
    }

    public void updateCalendarLink(String calendarLink) {
        this.calendarLink = calendarLink;
    }

    public String getCalendarLink() {
        // Loaded from preferences only while the field is null. The empty-string default makes it
        // non-null, so later calls return the cached value until updateCalendarLink replaces it.
        if (calendarLink == null) {
            SharedPreferences sp = getCurrentActivity().
                    getSharedPreferences("preferences", Context.MODE_PRIVATE);
            calendarLink = sp.getString("medi_calendar_link", "");
        }
        return calendarLink;
    }

    public String getSession() {
        return userSession;
    }

    public void updatePHPSESSID(String PHPSESSID) {
        this.PHPSESSID = PHPSESSID;
    }

    public String getPHPSESSID() {
        return PHPSESSID;
    }

    public void updateCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getBuildWithVersion() {
        return "2.6.5.66";
    }

    public void setCurrentActivity(FragmentActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public FragmentActivity getCurrentActivity() {
        return currentActivity;
    }

    public UserData getUserData() {
        // Creates a placeholder with zero numbers and null strings, so callers never get null
        // before real user data is stored.
        if (mUserData == null) mUserData = new UserData(0, 0, 0, 0, null, null, null, null);
        return mUserData;
    }

    public DoctorInfoFragment getDoctorInfoFragment() {
        return doctorInfoFragment;
    }

    public void setDoctorInfoFragment(DoctorInfoFragment doctorInfoFragment) {
        this.doctorInfoFragment = doctorInfoFragment;
    }

    /**
     * Mutable map handed out directly; callers fill and read it in place, and so does mapResume
     * below.
     */
    Map<String, ArrayList<Integer>> map = new HashMap<>();

    public Map<String, ArrayList<Integer>> getMap() {
        return map;
    }

    Map<String, String> mapResume = new HashMap<>();

    public Map<String, String> getMapResume() {
        return mapResume;
    }

    public SettingFragment getSettingFragment() {
        return settingFragment;
    }

    public void setSettingFragment(SettingFragment settingFragment) {
        this.settingFragment = settingFragment;
    }

    public DialogChangePass getDialogChangePass() {
        return dialogChangePass;
    }

    public void setDialogChangePass(DialogChangePass dialogChangePass) {
        this.dialogChangePass = dialogChangePass;
    }

    public ReviewFragment getReviewFragment() {
        return reviewFragment;
    }

    public void setReviewFragment(ReviewFragment reviewFragment) {
        this.reviewFragment = reviewFragment;
    }

    public void setScheduleFragment(ScheduleFragment scheduleFragment) {
        this.scheduleFragment = scheduleFragment;
    }

    public AfterVisitFragment getAfterVisitFragment() {
        return afterVisitFragment;
    }

    public void setAfterVisitFragment(AfterVisitFragment afterVisitFragment) {
        this.afterVisitFragment = afterVisitFragment;
    }

    public void setVisitFragment(VisitFragment visitFragment) {
        this.visitFragment = visitFragment;
    }

    public ErrorInAppFragment getErrorInAppFragment() {
        return errorInAppFragment;
    }

    public void setErrorInAppFragment(ErrorInAppFragment errorInAppFragment) {
        this.errorInAppFragment = errorInAppFragment;
    }

    public DoctorFragment getDoctorFragment() {
        return doctorFragment;
    }

    public void setDoctorFragment(DoctorFragment doctorFragment) {
        this.doctorFragment = doctorFragment;
    }

    public int getTimePosition() {
        return timePosition;
    }

    public void setTimePosition(int timePosition) {
        this.timePosition = timePosition;
    }

    public boolean getSettingsPushEnabled() {
        // Reads the flag that setSettingsPushEnabled writes to the same preferences file, and
        // gives false when it is absent.
        return getShared().getBoolean("settings_push_enabled", false);
    }

    public void setSettingsPushEnabled(boolean enabled) {
        SharedPreferences.Editor sp = appContext().
                getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        sp.putBoolean("settings_push_enabled", enabled);
        sp.apply();
    }

    public RequestConfirmFragment getRequestConfirmFragment() {
        return requestConfirmFragment;
    }

    public void setRequestConfirmFragment(RequestConfirmFragment requestConfirmFragment) {
        this.requestConfirmFragment = requestConfirmFragment;
    }

    public String getToken() {
        return token;
    }

    public void readToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Only a stored key replaces the in-memory token, so with nothing saved the token stays
        // empty.
        if (sharedPreferences.contains("token")) {
            token = sharedPreferences.getString("token", "");
            Log.i("----- Android Token: ", "loaded");
        }
    }

    public String getOldToken() {
        return oldToken;
    }

    public void setOldToken(String oldToken) {
        this.oldToken = oldToken;
    }

    public void setToken(String token, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // Persists first, so the stored value is written even when it equals the current token.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("token", token);
        editor.apply();

        // A changed token moves the previous one to oldToken and, if a patient is selected, sends
        // the settings built by SettingsBody.getSettingsBody(); both callbacks ignore the result.
        // For example, going from "" to "abc" with no patients loaded updates the fields but sends
        // nothing.
        if (!token.equals(this.token)) {
            oldToken = this.token;
            this.token = token;
            if (getInstance().getCurrentPatient() != null) {
                new JSONMethods(currentActivity.getApplicationContext()).setSettings(SettingsBody.getSettingsBody(),
                        new JSONMethods.OnCompleteVoid() {
                            @Override
                            public void onFail(int code) {
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });
            }
        }
        this.token = token;
    }

    public ArrayList<Patient> getAllUserses() {
        return allUserses;
    }

    public void setAllUserses(ArrayList<Patient> allUserses) {
        this.allUserses = allUserses;
    }

    public Patient patientByIndex(int index) {
        return allUserses.get(index);
    }

    public int getCurrentPatientIndex() {
        return currentPatientIndex;
    }

    public void setCurrentPatientIndex(int currentPatientIndex) {
        this.currentPatientIndex = currentPatientIndex;
    }

    public Patient getCurrentPatient() {
        // Returns null when there is no valid selection: an index of -1, an empty list, or an
        // index left past the end after the list shrank, such as index 2 with two patients.
        if (currentPatientIndex < allUserses.size() && currentPatientIndex != -1 &&
                allUserses.size() != 0) {
            return allUserses.get(currentPatientIndex);
        } else {
            return null;
        }
    }

    /**
     * Unlike getCurrentPatientIndex, a negative index or one at or past the list size becomes 0. So
     * -1 on an empty list yields 0.
     */
    public int currentPatientIndex() {
        int current = getCurrentPatientIndex();
        int count = getAllUserses().size();
        if (current < 0 || current >= count) {
            current = 0;
        }
        return current;
    }

    public void removePatients() {
        setAllUserses(new ArrayList<Patient>());
    }

    /**
     * Restores the selection saved by setCurrentPatient, so it belongs after setAllUserses. The
     * stored id is matched against the list, and an index still at or past the list size is reset
     * to -1.
     */
    public void uploadFromCacheCurrentPatientIndex() {
        ArrayList<Patient> patients = getAllUserses();
        SharedPreferences sp = appContext().
                getSharedPreferences("preferences", Context.MODE_PRIVATE);
        if (sp.contains("user")) {
            updateCurrentPatientIndex(sp.getInt("user", 0));
        }

        if (SingletoneData.getInstance().getCurrentPatientIndex() >= patients.size()) {
            SingletoneData.getInstance().setCurrentPatientIndex(-1);
        }
    }

    public void setCurrentPatient(Patient patient, Context context) {
        // The position comes from indexOf, which compares with Patient.equals; a patient not in
        // the list gives -1, while its id is still saved below.
        currentPatientIndex = allUserses.indexOf(patient);

        SharedPreferences.Editor sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        sp.putInt("user", patient.getId());
        // AlarmReceiver reminds of tomorrow's visit by this patient's appointment setting, checked daily.
        sp.putBoolean("appoint", patient.getAppointment());
        sp.apply();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0));
    }

    /**
     * Gives -1 when no patient is selected, the same value the index uses for no selection.
     */
    public int getCurrentPatientId() {
        Patient patient = getCurrentPatient();
        if (patient != null) {
            return patient.getId();
        } else {
            return -1;
        }

    }

    public boolean isSchedule(){
        Patient pat=SingletoneData.getInstance().getCurrentPatient();
        // True only for a selected patient whose PnId is nonzero.
        if (pat!=null && pat.getPnId()!=0){
            return true;
        }else {
            return false;
        }
    }

    public Patient getPatientById(int id) {
        for (Patient patient : allUserses) {
            if (patient.getId() == id) {
                return patient;
            }
        }
        return null;
    }

    public void getDoctorInfo(Context context, int doctorId,
                              final JSONMethods.OnCompleteDoctorInfo onComplete) {
        JSONMethods jsonMethods = new JSONMethods(context);
        // Requires a selected patient. Its region and age, plus doctorId, form the request, and
        // results and failure codes go to the caller's callback unchanged.
        Patient patient = SingletoneData.getInstance().getCurrentPatient();
        jsonMethods.getDoctorInfo(new DoctorInfoBody(patient.getRegionId(),
                        patient.getAge(), doctorId),
                new JSONMethods.OnCompleteDoctorInfo() {
                    @Override
                    public void onSuccess(ArrayList<Integer> available_specialization, ArrayList<Integer> reviews, String skip_notification, ArrayList<Integer> overlap_allowed, String doctor_prefs) {
                        onComplete.onSuccess(available_specialization, reviews, skip_notification, overlap_allowed, doctor_prefs);
                    }

                    @Override
                    public void onFail(int code) {
                        onComplete.onFail(code);
                    }
                });
    }

    /**
     * Sets the region on every list entry whose id equals the selected patient's id. Entries
     * change in place and the same list is stored back; nothing happens without a selection.
     */
    public void setCurrentPatientCity(int currentCity) {
        if (getCurrentPatient() != null) {
            ArrayList<Patient> array = getAllUserses();
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i).getId() == getCurrentPatientId()) {
                    array.get(i).setRegionId(currentCity);
                }
            }
            setAllUserses(array);
        }
    }

    public int getCurrentPatientCity() {
        // Gives 0 when no patient is selected.
        int city = 0;
        if (getCurrentPatient() != null) {
            city = getCurrentPatient().getRegionId();
        }
        return city;
    }

    public SharedPreferences getShared() {
        return appContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public Context appContext(){
        // Needs setCurrentActivity to have run; with a null activity this call throws
        // NullPointerException.
        return (getCurrentActivity()).getApplication().getApplicationContext();
    }

}
