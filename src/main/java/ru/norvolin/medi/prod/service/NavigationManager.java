/*
 * Moves the app between activities and fragments. Activity switches build an Intent with NEW_TASK
 * and CLEAR_TASK flags, which makes the target the only activity in a fresh task. Fragment
 * switches pack arguments into a Bundle and pass the fragment, a title and the bundle to mContext
 * cast to onSomeOpenListener, so mContext must be a host implementing that interface or the cast
 * throws. Several methods also store the new fragment in SingletoneData, where later calls such as
 * responseReviewFailed reach it. The failure helpers show a Toast and cast mContext to
 * MainActivity to stop updating.
 */
package ru.norvolin.medi.prod.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Intervals;
import ru.norvolin.medi.prod.data.model.Journal;
import ru.norvolin.medi.prod.network.apiResponse.GetAppointmentResponse;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.view.Activity.AuthActivity;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.Activity.ParentActivity;
import ru.norvolin.medi.prod.view.Activity.SplashActivity;
import ru.norvolin.medi.prod.view.fragments.appointment.AreaFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.CalendarFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.ClinicFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.ClinicWithAnyFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.DoctorFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.NodeFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.OnlyConsultErrorFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.RequestConfirmFragment;
import ru.norvolin.medi.prod.view.fragments.appointment.TimeFragment;
import ru.norvolin.medi.prod.view.fragments.menu.AfterVisitFragment;
import ru.norvolin.medi.prod.view.fragments.menu.DoctorInfoFragment;
import ru.norvolin.medi.prod.view.fragments.menu.ErrorInAppFragment;
import ru.norvolin.medi.prod.view.fragments.menu.JournalFragment;
import ru.norvolin.medi.prod.view.fragments.menu.MapFragment;
import ru.norvolin.medi.prod.view.fragments.menu.NoteFragment;
import ru.norvolin.medi.prod.view.fragments.menu.ReviewFragment;
import ru.norvolin.medi.prod.view.fragments.menu.VisitFragment;
import ru.norvolin.medi.prod.view.fragments.menu.VoxCallVisitFragment;
import ru.norvolin.medi.prod.view.fragments.melbevex.VoxCallFragment;

public class NavigationManager {
    /**
     * Serves three roles: source of resources, starter of activities, and target of the
     * onSomeOpenListener and MainActivity casts.
     */
    private Context mContext;

    //######################Переходы по активити и фрагментам######################

    public NavigationManager(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Implemented by the hosting activity: open receives a fragment with its title and arguments,
     * which may be null, and openAsRoot receives a menu item id instead of arguments.
     */
    public interface onSomeOpenListener {
        void open(Fragment fragment, String title, Bundle data);

        void openAsRoot(Fragment fragment, String title, Integer menuId);
    }

    /**
     * Shows the generic failure message and then ends MainActivity's updating; a context that is
     * not a MainActivity makes the cast throw ClassCastException after the Toast is shown.
     */
    public void responseFailed() {
        Toast.makeText(mContext, mContext.getResources().getString(R.string.response_failed), Toast.LENGTH_SHORT).show();
        ((MainActivity) mContext).stopUpdating();
    }

    /**
     * Same steps as responseFailed, with the call-back failure text instead.
     */
    public void responseFailedCall() {
        Toast.makeText(mContext, mContext.getResources().getString(R.string.dialog_call_back_response_failed_call), Toast.LENGTH_SHORT).show();
        ((MainActivity) mContext).stopUpdating();
    }

    /**
     * Instead of touching MainActivity, reports the failure to the ReviewFragment that startReview
     * stored in SingletoneData, so startReview must have run before this.
     */
    public void responseReviewFailed() {
        Toast.makeText(mContext, mContext.getResources().getString(R.string.response_failed), Toast.LENGTH_SHORT).show();
        SingletoneData.getInstance().getReviewFragment().checkUpdate(false);
    }

    /**
     * Pops the back stack synchronously, so the top entry is already gone when this returns.
     */
    public void closeFragmentImmediate(Fragment fr) {
        fr.getFragmentManager().popBackStackImmediate();
    }

    /**
     * CLEAR_TASK with NEW_TASK removes every existing activity in the task; finish() also closes
     * the splash explicitly.
     */
    public void startAuth(SplashActivity splashActivity) {
        Intent intent = new Intent(splashActivity, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        splashActivity.startActivity(intent);
        splashActivity.finish();
    }

    /**
     * Starts from, and then finishes, the activity recorded in SingletoneData rather than
     * mContext.
     */
    public void showAuthActivity() {
        FragmentActivity activity = SingletoneData.getInstance().getCurrentActivity();
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Unlike showAuthActivity, does not call finish; the CLEAR_TASK flag alone clears the old
     * activities.
     */
    public void openAuth() {
        Intent intent = new Intent(mContext, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    public void openSplash() {
        Intent intent = new Intent(mContext, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Generic form of startMain(ParentActivity): any activity class becomes the sole activity and
     * the caller is finished.
     */
    public void startActivityWithContext(ParentActivity context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        context.finish();
    }

    public void startMain(ParentActivity context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        context.finish();
    }

    /**
     * This overload starts no activity: it shows a JournalFragment as the root screen with the
     * record title and the nav_record menu id.
     */
    public void startMain() {
        ((onSomeOpenListener) mContext).openAsRoot(new JournalFragment(),
                mContext.getResources().getString(R.string.main_nav_bar_record), R.id.nav_record);
    }

    public void startAreaResponse(ArrayList<Integer> idArea) {
        Bundle bundle = new Bundle();
        AreaFragment af = AreaFragment.newInstance();
        // The list goes in unchecked, so a null list still yields a non-null bundle, unlike the
        // node and clinic methods below.
        bundle.putIntegerArrayList("idArea", idArea);
        ((onSomeOpenListener) mContext).open(af, mContext.getResources().getString(R.string.fragment_direction), bundle);
    }

    public void startNodeResponse(ArrayList<Integer> number) {
        Bundle bundle = new Bundle();
        NodeFragment nf = NodeFragment.newInstance();
        // A null list gives the fragment null arguments rather than an empty bundle.
        if (number != null) {
            bundle.putIntegerArrayList("idNode", number);
            ((onSomeOpenListener) mContext).open(nf, mContext.getResources().getString(R.string.fragment_node), bundle);
        } else ((onSomeOpenListener) mContext).open(nf, mContext.getResources().getString(R.string.fragment_node), null);
    }

    public void startClinicResponse(ArrayList<Integer> number) {
        Bundle bundle = new Bundle();
        ClinicFragment cf = new ClinicFragment();
        if (number != null) {
            // Same null handling as startNodeResponse, under the key idClinic.
            bundle.putIntegerArrayList("idClinic", number);
            ((onSomeOpenListener) mContext).open(cf, mContext.getResources().getString(R.string.fragment_clinic), bundle);
        } else ((onSomeOpenListener) mContext).open(cf, mContext.getResources().getString(R.string.fragment_clinic), null);
    }

    public void startClinicWIthAnyResponse(ArrayList<Integer> number) {
        Bundle bundle = new Bundle();
        ClinicWithAnyFragment clwaf = new ClinicWithAnyFragment();
        if (number != null) {
            // Identical to startClinicResponse apart from the fragment class, including the
            // idClinic key and the clinic title.
            bundle.putIntegerArrayList("idClinic", number);
            ((onSomeOpenListener) mContext).open(clwaf, mContext.getResources().getString(R.string.fragment_clinic), bundle);
        } else ((onSomeOpenListener) mContext).open(clwaf, mContext.getResources().getString(R.string.fragment_clinic), null);
    }

    public void startDoctorResponse(ArrayList<Integer> number, UserData.AppointmentMode appointmentMode) {
        Bundle bundle = new Bundle();
        DoctorFragment df = DoctorFragment.newInstance();
        // Stored in SingletoneData before it is opened, so other code can reach it at once.
        SingletoneData.getInstance().setDoctorFragment(df);
        // A null list becomes an empty one, so idDoctor is always present, e.g. null arrives as
        // [].
        if (number == null) number = new ArrayList<>();
        bundle.putIntegerArrayList("idDoctor", number);
        // The appointment mode travels as a Serializable under KEY_WAY.
        bundle.putSerializable("KEY_WAY", appointmentMode);
        ((onSomeOpenListener) mContext).open(df, mContext.getResources().getString(R.string.fragment_doctor), bundle);
    }

    public void startCalendarResponse(ArrayList<Intervals> data) {
        Bundle bundle = new Bundle();
        CalendarFragment cf = CalendarFragment.newInstance();
        // Null data gives null arguments, the same pattern as the node and clinic methods.
        if (data != null) {
            bundle.putParcelableArrayList("intervals", data);
            ((onSomeOpenListener) mContext).open(cf, mContext.getResources().getString(R.string.fragment_calendar_info), bundle);
        } else ((onSomeOpenListener) mContext).open(cf, mContext.getResources().getString(R.string.fragment_calendar_info), null);
    }

    /**
     * The caller supplies both title and arguments; the fragment is recorded in SingletoneData
     * first.
     */
    public void startInfoDoctor(String title, Bundle bundle) {
        DoctorInfoFragment infoFragment = DoctorInfoFragment.newInstance();
        SingletoneData.getInstance().setDoctorInfoFragment(infoFragment);
        ((onSomeOpenListener) mContext).open(infoFragment, title, bundle);
    }

    public void startTime(ArrayList<Intervals> data) {
        Bundle bundle = new Bundle();
        TimeFragment tf = TimeFragment.newInstance();
        // No null check here, unlike startCalendarResponse, and it reuses the calendar title.
        bundle.putParcelableArrayList("intervals", data);
        ((onSomeOpenListener) mContext).open(tf, mContext.getResources().getString(R.string.fragment_calendar_info), bundle);
    }

    public void startVisit(Bundle bundle) {
        VisitFragment visitFragment = VisitFragment.newInstance();
        ((onSomeOpenListener) mContext).open(visitFragment, mContext.getResources().getString(R.string.main_nav_bar_record), bundle);
    }

    public void startVoxCallVisit(Bundle bundle) {
        // The instance comes from the Kotlin companion object; the title matches startVisit.
        VoxCallVisitFragment visitFragment = VoxCallVisitFragment.Companion.newInstance();
        ((onSomeOpenListener) mContext).open(visitFragment, mContext.getResources().getString(R.string.main_nav_bar_record), bundle);
    }


    public void startVoxCallFragment(String title, Bundle bundle, Journal journal) {
        VoxCallFragment voxCallFragment = VoxCallFragment.newInstance();
        // The title shown is built from the fixed prefix "Врач: " and the journal's second name,
        // so journal must be non-null or getSecondName throws NullPointerException.
        String fullName = String.format("Врач: %s", journal.getSecondName());
        ((onSomeOpenListener) mContext).open(voxCallFragment, fullName, bundle);
    }

    public void startAfterVisit(Bundle bundle) {
        AfterVisitFragment afterVisitFragment = AfterVisitFragment.newInstance();
        // Recorded in SingletoneData before opening.
        SingletoneData.getInstance().setAfterVisitFragment(afterVisitFragment);
        ((onSomeOpenListener) mContext).open(afterVisitFragment, mContext.getResources().getString(R.string.fragment_history_visit_info), bundle);
    }

    public void startNote() {
        NoteFragment noteFragment = new NoteFragment();
        ((onSomeOpenListener) mContext).open(noteFragment, mContext.getResources().getString(R.string.fragment_note), null);
    }

    /**
     * The title is used both as the screen title and as the "title" argument, beside the consult
     * id.
     */
    public void startNotChangeServices(String title, int consultId) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putInt("consultId", consultId);
        OnlyConsultErrorFragment onlyConsultErrorFragment = OnlyConsultErrorFragment.newInstance();
        ((onSomeOpenListener) mContext).open(onlyConsultErrorFragment, title, b);
    }

    public void startMap(String title, String address, float lat, float lon) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("address", address);
        // Coordinates are stored as strings, e.g. 55.75f becomes "55.75", so readers get strings
        // rather than floats.
        b.putString("latitude", String.valueOf(lat));
        b.putString("longitude", String.valueOf(lon));
        MapFragment mapFragment = MapFragment.newInstance();
        ((onSomeOpenListener) mContext).open(mapFragment, title, b);
    }

    public void startRequestConfirm() {
        RequestConfirmFragment rcf = RequestConfirmFragment.newInstance();
        // Recorded in SingletoneData, then opened with no arguments.
        SingletoneData.getInstance().setRequestConfirmFragment(rcf);
        ((onSomeOpenListener) mContext).open(rcf, mContext.getResources().getString(R.string.fragment_request_confirm_info), null);
    }

    public void startErrorVisit(Integer errorCode, Integer idDoctor) {
        Bundle bundle = new Bundle();
        // putInt unboxes both Integer parameters, so a null errorCode or idDoctor throws
        // NullPointerException.
        bundle.putInt("KEY_RESULT", errorCode);
        bundle.putInt("KEY_DOCTOR_ID", idDoctor);
        startErrorAppointmentMaking(bundle);
    }

    public void startErrorVisit(Integer idDoctor, Integer idClinic, GetAppointmentResponse.Data data) {
        Bundle bundle = new Bundle();
        // Takes the result code from data's reason and adds the clinic id to the arguments.
        bundle.putInt("KEY_RESULT", data.getReason());
        bundle.putInt("KEY_DOCTOR_ID", idDoctor);
        bundle.putInt("KEY_CLINIC_ID", idClinic);
        // The doctor id is set on data before it is parcelled, so the copy in the bundle carries
        // it.
        data.setDoctorId(idDoctor);
        bundle.putParcelable("KEY_APPOINTMENT_DATA", data);
        startErrorAppointmentMaking(bundle);
    }

    public void startErrorAppointmentMaking(Bundle bundle) {
        ErrorInAppFragment errorInAppFragment = ErrorInAppFragment.newInstance();
        ((onSomeOpenListener) mContext).open(errorInAppFragment, mContext.getResources().getString(R.string.fragment_appointment), bundle);
        // Unlike the doctor and confirm screens, the fragment is stored only after open is called.
        SingletoneData.getInstance().setErrorInAppFragment(errorInAppFragment);
    }

    public void startReview(String param) {
        ReviewFragment reviewFragment = ReviewFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("INIT_TEXT", param);
        ((onSomeOpenListener) mContext).open(reviewFragment, mContext.getResources().getString(R.string.fragment_review), bundle);
        // Stored after opening; responseReviewFailed later calls checkUpdate on this instance.
        SingletoneData.getInstance().setReviewFragment(reviewFragment);
    }
}
