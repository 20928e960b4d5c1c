/*
 * Shows the details of a pending appointment request and sends the confirmation to the server. It
 * works on a clone of the singleton's user data and on the current patient. When a clinic or
 * doctor id is still -1, onCreateView first asks the server with "auto" in place of each missing
 * id, and resultGetConfirm stores the returned ids and renders. Otherwise updateData renders
 * straight from the local database. The send button posts setConfirm; success goes to
 * resultSetConfirm on the fragment held by SingletoneData, which shows a dialog that navigates
 * back to the main screen.
 */
package ru.norvolin.medi.prod.view.fragments.appointment;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.DBMethods;
import ru.norvolin.medi.prod.data.model.Clinic;
import ru.norvolin.medi.prod.data.model.Doctor;
import ru.norvolin.medi.prod.data.model.Node;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.apiBody.ConfirmBody;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.RateappManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.tools.RoundedImageView;
import ru.norvolin.medi.prod.view.Activity.MainActivity;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;
import ru.norvolin.medi.prod.view.fragments.menu.UpdatedFragment;

public class RequestConfirmFragment extends ParentFragment implements UpdatedFragment, JSONMethods.OnCompleteVoid {



    TextView textDate;
    TextView textSpec;
    TextView textClinic;
    private View linClinicName;
    TextView textInfo;
    RoundedImageView imagePhoto;
    LinearLayout linStar;
    TextView textName;
    TextView textSecondName;
    /**
     * Both the send guard and resultGetConfirm read and write this clone, not the singleton's
     * object directly.
     */
    UserData userData=(UserData)SingletoneData.getInstance().getUserData().clone();
    Patient patient=SingletoneData.getInstance().getCurrentPatient();
    /**
     * Parses the request date; updateData sets both formatters' time zones before use.
     */
    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat sdfTime=new SimpleDateFormat("HH:mm",Locale.getDefault());
    NavigationManager navigationManager;

    LinearLayout linSendConfirm;
    TextView textSendConfirm;
    TextView textNode;
    private EditText editMessage;
    private View vTopSpecInfo;
    private View vTopSpecInfoHeader;
    List<String> dayOfWeek;
    List<String> monthOfYear;
    TextView fragmentRequestInfo3;
    TextView fragmentRequestInfoText;

    LinearLayout contentView;

    public static RequestConfirmFragment newInstance(){
        return new RequestConfirmFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_request_confirm,container,false);
        navigationManager=new NavigationManager(mContext);
        textDate=v.findViewById(R.id.textDate);
        dayOfWeek = Arrays.asList(mContext.getResources().getStringArray(R.array.dayOfWeek));
        monthOfYear = Arrays.asList(mContext.getResources().getStringArray(R.array.monthOfYear));
        textNode=v.findViewById(R.id.textNode);
        textName=v.findViewById(R.id.textName);
        textSecondName=v.findViewById(R.id.textSecondName);
        textSpec=v.findViewById(R.id.textSpec);
        textClinic=v.findViewById(R.id.textClinic);
        linClinicName = v.findViewById(R.id.linClinicName);
        textInfo=v.findViewById(R.id.textInfo);
        imagePhoto=v.findViewById(R.id.imagePhoto);
        linStar=v.findViewById(R.id.linStar);
        vTopSpecInfoHeader = v.findViewById(R.id.topSpecHeaderInfo);
        vTopSpecInfo = v.findViewById(R.id.topSpecInfo);
        textSendConfirm=v.findViewById(R.id.textSendConfirm);
        editMessage=v.findViewById(R.id.editMessage);

        fragmentRequestInfo3 = v.findViewById(R.id.fragmentRequestInfo3);
        fragmentRequestInfoText = v.findViewById(R.id.fragmentRequestInfoText);

        contentView = v.findViewById(R.id.contentView);

        linSendConfirm=v.findViewById(R.id.linSendConfirm);
        // The send flow re-checks connectivity at click time, hiding the button if offline,
        // because the state may have changed since the view was built.
        linSendConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlineOffline();

                if (!BaseMethods.hasConnection(mContext)) return;

                // Ids still at -1 mean the server has not yet resolved the clinic or doctor, so
                // sending is refused silently.
                if (userData.getDoctor_id()==-1 ||userData.getClinic_id()==-1) {
                    return;
                }
                // Sending stays disabled while the request is in flight; the answer enables it again.
                linSendConfirm.setEnabled(false);
                ((MainActivity)mContext).startUpdating();
                // Begin and end are sent as Unix seconds, so milliseconds are divided by 1000; for
                // example 90,000 ms becomes 90.
                long beg=userData.getBegin().getTime()/1000;
                long end = userData.getEnd().getTime()/1000;
                jsonMethods.setConfirm(new ConfirmBody(
                        patient.getId(),
                        userData.getArea_id(),
                        userData.getNode_id(),
                        String.valueOf(userData.getClinic_id()),
                        String.valueOf(userData.getDoctor_id()),
                        userData.getDate(),
                        beg,
                        end,
                        editMessage.getText().toString()
                ), new JSONMethods.OnCompleteVoid() {
                    @Override
                    public void onSuccess() {
                        ((MainActivity)mContext).stopUpdating();
                        // Success is routed through the fragment instance registered in
                        // SingletoneData, which receives status 0 and shows the success dialog.
                        SingletoneData.getInstance().getRequestConfirmFragment().resultSetConfirm(0);
                    }

                    @Override
                    public void onFail(int code) {
                        ((MainActivity)mContext).stopUpdating();
                        // Only the failure path re-enables sending here; on success
                        // resultSetConfirm does it.
                        linSendConfirm.setEnabled(true);
                        RequestConfirmFragment.this.onFail(code);
                    }
                });

            }
        });

        onlineOffline();
        // With both ids known the screen can be filled from the local database without a network
        // call.
        if (userData.getDoctor_id()!=-1 && userData.getClinic_id()!=-1) {
            updateData();
        }else {

            // Offline with unresolved ids, the view is returned with the send button hidden and
            // contentView left as the layout sets it, since updateData never runs.
            if (!BaseMethods.hasConnection(mContext)) {
                onlineOffline();
                return v;}

            ((MainActivity)mContext).startUpdating();

            // Sending stays disabled until resultGetConfirm supplies the resolved ids.
            linSendConfirm.setEnabled(false);
            String clinicId = String.valueOf(userData.getClinic_id());
            // At least one id is -1 in this branch; each missing id is sent as "auto" so the
            // server chooses it, e.g. clinic 12 with doctor -1 sends "12" and "auto".
            if (userData.getClinic_id() == -1) clinicId = "auto";
            String doctorId = String.valueOf(userData.getDoctor_id());
            if (doctorId.equals("-1")) doctorId = "auto";
            long beg=userData.getBegin().getTime()/1000;
            long end = userData.getEnd().getTime()/1000;
            jsonMethods.getConfirm(new ConfirmBody(
                    patient.getId(),
                    userData.getArea_id(),
                    userData.getNode_id(),
                    clinicId,
                    doctorId,
                    userData.getDate(),
                    beg,
                    end,
                    ""
            ), this);
        }
        return v;
    }

    // AlertDialog для офлайн режима
    public void showAlertOffline() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.fragment_confirm_request_offline_error));
        builder.setCancelable(false);
        builder.setPositiveButton(
                getResources().getString(R.string.main_alert_text_exit_okk),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        // The button exists only after show(), so its colour is set afterwards.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorDarkishBlue));
    }

    /**
     * Status 0 means the server resolved the ids; they are written into userData so a later send
     * passes the -1 guard. Any other status leaves the ids at -1, so sending is re-enabled but
     * still refused.
     */
    public void resultGetConfirm(int status, int clinicId, int doctorId){
        ((MainActivity)mContext).stopUpdating();
        linSendConfirm.setEnabled(true);

        if (status == 0){
            userData.setClinic_id(clinicId);
            userData.setDoctor_id(doctorId);
            updateData();
        }

    }

    /**
     * Status 0 shows the success dialog; any other value shows the offline error dialog instead.
     */
    public void resultSetConfirm(int status){
        ((MainActivity)mContext).stopUpdating();
        linSendConfirm.setEnabled(true);
        if (status==0){
            showAlert();
        }else{
            showAlertOffline();
        }
    }

    @Override
    public void onFail(int code){
        // Only delegates to ParentFragment's failure handling; the send path calls this after
        // restoring the button.
        super.onFail(code);
    }

    private void updateData(){
        // The stored date is parsed as midnight UTC; shown later in GMT+3 it becomes 03:00 the
        // same day, so the weekday and day number do not shift.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        sdfTime.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date date=null;
        try {
            date = sdf.parse(userData.getDate());
        } catch (ParseException e) {
            // On a bad date string the exception is only printed and date stays null.
            e.printStackTrace();
        }
        DBMethods dbMethods=new DBMethods(mContext);
        Clinic clinic = dbMethods.getDBClinicOne(userData.getClinic_id());
        Doctor doctor = dbMethods.getDBDoctorOne(userData.getDoctor_id());
        String nodeName = "";
        if (doctor!=null){
            textName.setText(doctor.getSecond_name());
            textSecondName.setText(doctor.getFullName());
            textSpec.setText(doctor.getSpec_name());
            // A photo is loaded only for a non-null, non-empty URL; otherwise the image view keeps
            // its layout content.
            if (doctor.getPhoto()!=null && !doctor.getPhoto().equals("")) {
                Picasso.with(mContext)
                        .load((doctor.getPhoto()))
                        .into(imagePhoto);
            }
            // The top-specialist star and both info blocks are shown only when the doctor is
            // marked top for this request's clinic.
            if(doctor.getTopByClinic(userData.getClinic_id())){
                linStar.setVisibility(View.VISIBLE);
                vTopSpecInfo.setVisibility(View.VISIBLE);
                vTopSpecInfoHeader.setVisibility(View.VISIBLE);
            }else {
                linStar.setVisibility(View.GONE);
                vTopSpecInfo.setVisibility(View.GONE);
                vTopSpecInfoHeader.setVisibility(View.GONE);
            }
        }

        // Looks the node up by its _id column; with no match nodeName stays empty and the
        // description views keep their layout visibility.
        List<Node> list=dbMethods.getDBNodeByField("_id",String.valueOf(userData.getNode_id()));

        if (list.size()>0){
            Node node = list.get(0);
            String nodeDesc = node.getDesc();
            nodeName = node.getName();
            // An empty description hides both info views; otherwise it is rendered as HTML with
            // clickable links.
            if (nodeDesc.isEmpty()) {
                fragmentRequestInfoText.setVisibility(View.GONE);
                fragmentRequestInfo3.setVisibility(View.GONE);
            } else {
                fragmentRequestInfoText.setVisibility(View.VISIBLE);
                fragmentRequestInfo3.setVisibility(View.VISIBLE);
                fragmentRequestInfo3.setText(Html.fromHtml(nodeDesc));
                fragmentRequestInfo3.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // With no clinic found, the clinic row keeps its layout visibility and text.
        if (clinic!=null) {
            linClinicName.setVisibility(View.VISIBLE);
            textClinic.setText(clinic.getName());
        }
        String dateTime="";

        if (userData.getDate()!=null){
            SimpleDateFormat format = new SimpleDateFormat("EEEE, dd MMMM", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("GMT+3"));
            dateTime = format.format(date);
        }
        if (userData.getBegin()!=null && userData.getEnd()!=null) {
            // Times are shown in GMT+3, overriding the GMT+0 set at the top of the method.
            sdfTime.setTimeZone(TimeZone.getTimeZone("GMT+3"));
            dateTime = dateTime +", "+sdfTime.format(userData.getBegin())+"-"+sdfTime.format(userData.getEnd());
        }

        if (!dateTime.equals(""))
            textDate.setText(dateTime.substring(0, 1).toUpperCase() + dateTime.substring(1));
        textNode.setText(nodeName);
        if (nodeName.isEmpty()) textNode.setVisibility(View.GONE);
        // The patient line is separated from the general info text by one blank line.
        String str=mContext.getResources().getString(R.string.fragment_request_info)+"\n\n"
                +mContext.getResources().getString(R.string.fragment_request_pacient)+" "+patient.getFullName();

        textInfo.setText(str);

        // Content is revealed only after every field has been filled, so no half-populated screen
        // is shown.
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Takes begin in Unix seconds and duration in minutes, returning "" unless begin > 0 and
     * duration >= 0. For begin at 10:00 GMT+3 and duration 30 the time part reads "10:00 - 10:30".
     */
    private String formattingDate(int begin, int duration){
        String out="";
        if (begin>0 && duration>-1){
            Date date = new Date((long) begin*1000);
            Calendar cal=Calendar.getInstance();
            cal.setTime(date);
            // Setting the zone after setTime keeps the instant and recomputes the fields in GMT+3.
            cal.setTimeZone(TimeZone.getTimeZone("GMT+3"));
            // Calendar months are 0-based and DAY_OF_WEEK runs 1 to 7 from Sunday, so the month
            // indexes the array directly and the weekday is shifted by one.
            out=cal.get(Calendar.DAY_OF_MONTH)+" "+monthOfYear.get(cal.get(Calendar.MONTH))+
                    ", "+dayOfWeek.get(cal.get(Calendar.DAY_OF_WEEK)-1)+
                    ", "+ String.format("%02d",cal.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d",cal.get(Calendar.MINUTE));
            cal.add(Calendar.MINUTE,duration);
            out=out+" - "+String.format("%02d",cal.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d",cal.get(Calendar.MINUTE));
        }
        return out;
    }

    @Override
    public void didConnectedToInternet() {
        linSendConfirm.setVisibility(View.VISIBLE);
    }

    @Override
    public void didDisconnectedFromInternet() {
        ((MainActivity)mContext).stopUpdating();
        linSendConfirm.setVisibility(View.GONE);
    }

    @Override
    public void didChangedUser() {

    }

    /**
     * Sets the send button's visibility from the current connection state; called before the first
     * render and on each click.
     */
    public void onlineOffline(){
        if (BaseMethods.hasConnection(mContext)) linSendConfirm.setVisibility(View.VISIBLE);
        else linSendConfirm.setVisibility(View.GONE);
    }

    public void showAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(getResources().getString(R.string.fragment_inform_request_head));

        String consultText = "";
        Node node = dbMethods.getDBNodeById(userData.getNode_id());
        // The consultation sentence is appended only for nodes flagged remote with value 1.
        if (node.getIsRemote() == 1){
            consultText = getResources().getString(R.string.fragment_inform_consult_request_body);
        }

        String pushRequest = getResources().getString(R.string.fragment_inform_push_request_body) + " " + consultText;

        // Patients whose getAppointment() is false see the plain request text; others see the push
        // text plus any consultation sentence.
        builder.setMessage(!patient.getAppointment() ? getResources().getString(R.string.fragment_inform_request_body) : pushRequest);
        builder.setCancelable(false);
        builder.setPositiveButton(
                getResources().getString(R.string.dialog_request_confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Closing the dialog is the only way out, since it cannot be cancelled,
                        // and it always leads to the main screen.
                        navigationManager.startMain();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        Button button=alert.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(getResources().getColor(R.color.colorDarkishBlue));
        // Sets the RateappManager flag that this confirmation screen was passed.
        RateappManager.passingFromConfirgFragment = true;
    }

    @Override
    public void onSuccess() {

    }

}
