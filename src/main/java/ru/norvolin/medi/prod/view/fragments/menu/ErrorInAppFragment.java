/*
 * Shows why an appointment could not be booked and what the user can do instead, based on the
 * integer result code in the fragment arguments. onCreateView reads that code, the node name, the
 * clinic and doctor ids and optional appointment data, and wires the feedback button to a callback
 * dialog. It then picks a branch that sets the main button's action: dial for code 2, open the
 * note screen otherwise. Each branch also fills either the "no time" panel with alternative
 * doctors or the "call/age" panel with a message. The fill methods look doctors and clinics up
 * through dbMethods and read fields set in onCreateView, so they only work after argument parsing
 * and view lookup.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Clinic;
import ru.norvolin.medi.prod.data.model.Doctor;
import ru.norvolin.medi.prod.network.apiResponse.GetAppointmentResponse;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.Activity.ParentActivity;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.Dialogs.DialogCallBack;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class ErrorInAppFragment extends ParentFragment {

    // data
    private String nodeName;
    /**
     * Filled only from the appointment data. A value of zero or less means no lower bound, and
     * ageData leaves that part out of the text.
     */
    private int ageFrom; // Возраст от
    /**
     * Same rule as ageFrom: zero or less drops the upper bound from the message.
     */
    private int ageTo; // Возраст до
    /**
     * Bundle.getInt returns 0 when the key is absent. noTimeData treats only -1 as "no clinic", so
     * a missing key still triggers a lookup of clinic 0.
     */
    private int clinicId;
    private int doctorId;

    /**
     * One inflated row per alternative doctor. updateList allocates a new array on each call.
     */
    View[] layerDoctor;
    ArrayList<Doctor> doctors = new ArrayList<>();
    /**
     * Replaced wholesale by the list from the appointment data. That is why case 18 checks it for
     * null as well as empty.
     */
    ArrayList<Integer> alternativeDoctorsIds = new ArrayList<>();

    /**
     * Stays 0 when there are no arguments. 0 matches no case and falls into the default branch.
     */
    int errorCode = 0;

    UserData userData;

    /**
     * Used by the note buttons. mNavigationManager below is used by the doctor info icon;
     * onCreateView creates both.
     */
    NavigationManager navigationManager;
    DialogCallBack dlgCallBack;

    // manager
    private NavigationManager mNavigationManager;

    // ui
    private LayoutInflater mLayoutInflater;
    private LinearLayout linNoTime;
    private TextView textInfoNoTime;
    private LinearLayout linCallAge;
    private TextView textInfoCallAge;

    /**
     * Создание фрагмента
     */
    public static ErrorInAppFragment newInstance() {
        return new ErrorInAppFragment();
    }

    /**
     * Конструктор фрагмента
     */
    public ErrorInAppFragment() {
        super();
        // Read at construction time, so it reflects the singleton's state when the fragment object
        // is made, not when its view is built.
        userData = SingletoneData.getInstance().getUserData();
    }

    /**
     * Запускаеться когда внутри фрагмента создаеться макет
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_error_in_appointment, container, false);

        mNavigationManager = new NavigationManager(mContext);

        // Kept so updateList can inflate doctor rows after onCreateView has returned.
        mLayoutInflater = inflater;

        // Получаем переданные данные
        final Bundle args = getArguments();
        // Without arguments, the ids and age bounds keep their defaults of 0.
        if (args != null) {
            errorCode = args.getInt("KEY_RESULT");
            // Defaults to an empty string so errorOnlyPhoneData formats «» rather than the text
            // null.
            nodeName = args.getString("NODE_NAME", "");
            clinicId = args.getInt("KEY_CLINIC_ID");
            doctorId = args.getInt("KEY_DOCTOR_ID");

            // Optional. When absent, the age bounds stay 0 and the alternatives list stays the
            // initial empty list.
            GetAppointmentResponse.Data appointmentData
                    = args.getParcelable("KEY_APPOINTMENT_DATA");

            if (appointmentData != null) {
                this.alternativeDoctorsIds = appointmentData.getDoctors();
                this.ageFrom = appointmentData.getAgefrom();
                this.ageTo = appointmentData.getAgeto();
            }

        }

        navigationManager = new NavigationManager(mContext);

        // Иконка и описание нет записи к врачу
        linNoTime = v.findViewById(R.id.linNoTime);
        textInfoNoTime = v.findViewById(R.id.textInfoNoTime);
        linCallAge = v.findViewById(R.id.linCallAge);
        textInfoCallAge = v.findViewById(R.id.textInfoCallAge);

        // Кнопка оставить заявку
        LinearLayout linMakeRecept = v.findViewById(R.id.linMakeRecept);
        ImageView imageMakeRecept = linMakeRecept.findViewById(R.id.linMakeImage);
        TextView textMakeRecept = linMakeRecept.findViewById(R.id.linMakeText);

        // Кнопка отзыв
        LinearLayout linFeedBack = v.findViewById(R.id.linFeedBack);
        linFeedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Делаем проверку соединения
                if (!BaseMethods.hasConnection(mContext)) {
                    return;
                }

                // The dialog gets the doctor and clinic ids read from the arguments.
                dlgCallBack = DialogCallBack.newInstance(doctorId,
                        clinicId);
                dlgCallBack.show(getFragmentManager(), "dlgCallBack");
            }
        });

        // Codes 2 (phone only), 18 (no time, maybe alternatives) and 20 (age) get their own
        // handling. Codes 19, 21 and any other value behave exactly like the default: the note
        // button plus the call message.
        switch (errorCode) {
            // 2. Запись только по телефону
            case 2:
                // Переход на звонок
                linMakeRecept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call. The string resource is parsed as the URI the dialer
                        // receives.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(
                                getResources().getString(R.string.main_nav_bar_phone)));
                        startActivity(intent);
                    }
                });
                // For phone-only booking, the button loses its icon and its label is replaced by
                // the phone text.
                imageMakeRecept.setVisibility(View.GONE);
                textMakeRecept.setText(R.string.fragment_appointment_phone);
                // Устанавливаем ошибку
                errorOnlyPhoneData();
                break;
            // 18. Нет свободного времени, возможны альтернативные врачи
            case 18:
                // Переход на оставить заментку
                linMakeRecept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationManager.startNote();
                    }
                });

                // Устанавливаем ошибку
                if (alternativeDoctorsIds != null && !alternativeDoctorsIds.isEmpty()) {
                    // Список альтернативных врачей не пустой
                    noTimeData(alternativeDoctorsIds);
                } else {
                    // A null or empty alternatives list falls back to the plain call message.
                    noFreeTimeCall();
                }

                break;
            case 19:
                // Переход на оставить заментку
                linMakeRecept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationManager.startNote();
                    }
                });
                // Устанавливаем ошибку
                noFreeTimeCall();
                break;
            // 20. Не подходит возраст
            case 20:
                // Переход на оставить заментку
                linMakeRecept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationManager.startNote();
                    }
                });
                // Устанавливаем ошибку
                ageData();
                break;
            case 21:
                // Переход на оставить заментку
                linMakeRecept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationManager.startNote();
                    }
                });
                // Устанавливаем ошибку
                noFreeTimeCall();
                break;
            default:
                // Переход на оставить заментку
                linMakeRecept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigationManager.startNote();
                    }
                });
                // Устанавливаем ошибку
                noFreeTimeCall();
                break;
        }

        return v;
    }

    // Выбор данных по ошибке (имеются другие врачи)
    public void noTimeData(ArrayList<Integer> listDoc) {
        // Replaces the doctors field, which updateList then reads to build the rows.
        doctors = dbMethods.getDBListDoctor(listDoc);
        Doctor currentDoctor = dbMethods.getDBDoctorOne(doctorId);
        // A clinicId of -1 skips the lookup. The code then treats it as a missing clinic and falls
        // back to the call message.
        Clinic currentClinic = clinicId != -1
                ? dbMethods.getDBClinicOne(clinicId)
                : null;

        String clinicName = currentClinic != null
                ? currentClinic.getName()
                : "";

        // If the current doctor is not in the database, neither panel's visibility is changed and
        // no text is set.
        if (currentDoctor != null) {
            if (currentClinic != null) {
                // Показываем иконку и сообщение
                linNoTime.setVisibility(View.VISIBLE);
                linCallAge.setVisibility(View.GONE);

                //Изменяем текст
                String textInfo = mContext.getResources()
                        .getString(R.string.fragment_appointment_no_time1) +
                        " " +currentDoctor.getSecond_name() + " " +
                        currentDoctor.getFullName() + " " +
                        mContext.getResources()
                                .getString(R.string.fragment_appointment_no_time2) +
                        " «" + clinicName + "» " +
                        mContext.getResources().getString(R.string.fragment_appointment_no_time3);

                //показываем список
                updateList();

                // Изменяем текст
                textInfoNoTime.setText(textInfo);

            } else {
                // Позвонить по телефону
                noFreeTimeCall();
            }
        }
    }

    /**
     * Example: with nodeName "X" the text reads "<main text> «X» <phone ending>".
     */
    public void errorOnlyPhoneData() {
        linNoTime.setVisibility(View.GONE);
        linCallAge.setVisibility(View.VISIBLE);

        String textInfo = String.format("%s «%s» %s",
                mContext.getResources().getString(R.string.not_change_services_text_info_main),
                nodeName, getString(R.string.only_phone_ending));

        textInfoCallAge.setText(textInfo);
    }

    // Позвонить
    public void noFreeTimeCall() {
        // The panels are switched even when the doctor is not found. In that case the message text
        // is left as the layout's default.
        Doctor currentDoctor = dbMethods.getDBDoctorOne(doctorId);
        linNoTime.setVisibility(View.GONE);
        linCallAge.setVisibility(View.VISIBLE);
        if (currentDoctor != null) {
            String textInfo = String.format("%s %s %s %s",
                    mContext.getResources().getString(R.string.fragment_appointment_no_call1),
                    currentDoctor.getSecond_name(),
                    currentDoctor.getFullName(),
                    mContext.getResources().getString(R.string.fragment_appointment_no_call2));
            textInfoCallAge.setText(textInfo);
        }
    }

    /**
     *  Предупреждение: возраст пациента не подходит врачу
     */
    public void ageData()  {
        Doctor currentDoctor = dbMethods.getDBDoctorOne(doctorId);

        if (currentDoctor != null) {
            linNoTime.setVisibility(View.GONE);
            linCallAge.setVisibility(View.VISIBLE);

            String textAge = "";
            // Example: ageFrom 18 and ageTo 65 give "с 18 до 65 ". With ageTo 0 only "с 18 "
            // remains, and with both 0 the range is empty.
            if (ageFrom > 0) {
                textAge = String.format("с %d ", ageFrom);
            }
            if (ageTo > 0) {
                textAge += String.format("до %d ", ageTo);
            }

            // Unlike the other messages, which use second name plus full name, this one names the
            // doctor by first name then second name.
            String textInfo =
                mContext.getResources().getString(R.string.fragment_appointment_no_age1) +
                    " " + currentDoctor.getFirst_name() +
                    " " + currentDoctor.getSecond_name() + " " +
                    "ведет прием пациентов " + textAge +
                    "лет.\n\n" +
                    mContext.getResources().getString(R.string.fragment_appointment_no_age2);

            textInfoCallAge.setText(textInfo);
        }

    }

    // обновление списка
    public void updateList() {
        // An empty list adds nothing, leaving only the message text in the panel.
        if (doctors.size() > 0) {
            layerDoctor = new View[this.doctors.size()];
            for (int i = 0; i < doctors.size(); i++) {

                // Inflating with a null parent means the layout parameters of item_doctor's root
                // are not applied. The row is attached later by addView.
                layerDoctor[i] = mLayoutInflater.inflate(R.layout.item_doctor,null);
                Doctor currentDoctor = doctors.get(i);
                // A photo is loaded only for a non-null, non-empty value. Otherwise the layout's
                // default image stays.
                if (currentDoctor.getPhoto() != null &&
                        !currentDoctor.getPhoto().equals("")) {
                    ImageView imageView = layerDoctor[i].findViewById(R.id.imagePhoto);
                    Picasso.with(mContext).load(currentDoctor.getPhoto()).into(imageView);
                }
                ((TextView)(layerDoctor[i].findViewById(R.id.textName)))
                        .setText(currentDoctor.getSecond_name());
                ((TextView)(layerDoctor[i].findViewById(R.id.textSecondName)))
                        .setText(currentDoctor.getFullName());
                ((TextView)(layerDoctor[i].findViewById(R.id.textSpecName)))
                        .setText(currentDoctor.getSpec_name());

                if (currentDoctor.getTopByClinic()) {
                    layerDoctor[i].findViewById(R.id.linStar).setVisibility(View.VISIBLE);
                } else {
                    layerDoctor[i].findViewById(R.id.linStar).setVisibility(View.GONE);
                }
                // The doctor id is stored as the view tag on both the info icon and the row. Each
                // listener reads the id back from the clicked view rather than from the loop.
                layerDoctor[i].findViewById(R.id.imageInfo).setTag(currentDoctor.getId());
                layerDoctor[i].findViewById(R.id.imageInfo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast unboxes the Integer tag set just above. It would fail if the
                        // tag were null or not an Integer.
                        int currentDoctorId = (int)v.getTag();
                        Bundle args = new Bundle();
                        args.putInt("KEY_DOCTOR_ID", currentDoctorId);
                        mNavigationManager.startInfoDoctor(
                                mContext.getResources().getString(R.string.fragment_doctor_info), args );
                    }
                });
                layerDoctor[i].setTag(currentDoctor.getId());

                // Each call appends rows after the panel's existing children; earlier rows are not
                // removed.
                linNoTime.addView(layerDoctor[i]);

                // Делаем обработку нажатия
                layerDoctor[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentDoctorId = (int)v.getTag();
                        // Tapping a row starts a new booking for that doctor in doctor mode.
                        MakeAppointmentManager.m().startMakingDoctorId(
                                mContext, UserData.AppointmentMode.WAY_DOCTOR, currentDoctorId);
                    }
                });

            }
        }
    }

    // Показываем сообщение ошибки
    public void showAlert(String message)  {
        // Shows a one-button alert whose label is the splash session-close string. Both handlers
        // are empty, so pressing either button runs no extra code.
        super.showAlert(message, null,
                getResources().getString(R.string.splash_text_session_close),
                new ParentActivity.OnCompleteVoid() {
                    @Override
                    public void onPositiveButton() {

                    }

                    @Override
                    public void onNegativeButton() {

                    }
                });
    }

    // Успешный результат
    public void showAlertSuccessCall() {
        // showAlertSuccessCall, showAlertRepeatCall and showAlertFaildCall differ only in the
        // string resource they pass.
        showAlert(getResources().getString(R.string.fragment_appointment_send_mess));
    }

    // ошибочный результат
    public void showAlertRepeatCall() {
        showAlert(getResources().getString(R.string.fragment_appointment_send_mess_repeat_error));
    }

    // неудачный результат
    public void showAlertFaildCall() {
        showAlert(getResources().getString(R.string.fragment_appointment_send_mess_faild_error));
    }
}
