/*
 * Shows a finished visit taken from a Journal passed under "key_journal": doctor, specialty,
 * clinic, node, the visit time range and the doctor's recommendations. It also offers actions to
 * book the same doctor again, rate the visit, leave a review, and open the doctor's profile or the
 * clinic on a map. onCreateView binds the views and listeners and calls updateData, which fills
 * the views and computes strDateFormat for the review text. Online-only actions check
 * BaseMethods.hasConnection at tap time, and onlineOfflineChanges recolours the buttons whenever
 * the UpdatedFragment callbacks report a connectivity change. hideRate marks the journal assessed
 * locally and refreshes the view.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Clinic;
import ru.norvolin.medi.prod.data.model.Journal;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.tools.RoundedImageView;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.Dialogs.DialogQualityOk;
import ru.norvolin.medi.prod.view.Dialogs.DialogRate;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class AfterVisitFragment extends ParentFragment implements UpdatedFragment {

    WebView textRecommend;
    LinearLayout linRecommend;
    TextView textDate;
    TextView textClinic;
    TextView textNode;
    TextView textNodeTitle;

    TextView textSpec;
    TextView textName;
    TextView textSecondName;
    LinearLayout vgPayment;
    Button butRateQuality;
    Button butGiveFeedback;
    LinearLayout linStar;
    LinearLayout linMakeRecept;

    RoundedImageView imagePhoto;
    ImageView imageMakeRecept;
    ImageView ivInfo;
    TextView textMakeRecept;

    /**
     * Set once in onCreateView; every click handler reads it at tap time.
     */
    private Journal journal;

    DialogRate dlgRate;
    DialogQualityOk dlgOk;
    /**
     * Loaded from the local database only when the journal has a positive clinic id. While it is
     * null, tapping the clinic name does nothing.
     */
    private Clinic clinic;
    List<String> dayOfWeek;
    List<String> monthOfYear;
    NavigationManager mNavigationManager;
    UserData userData = SingletoneData.getInstance().getUserData();

    /**
     * Review date text built in updateData; it stays null unless the journal has a positive begin
     * and a non-negative interval.
     */
    private String strDateFormat;


    public AfterVisitFragment() {
    }

    public static AfterVisitFragment newInstance() {
        return new AfterVisitFragment();
    }

    /**
     * On API 24 and later the flagged overload is used with legacy mode; older versions fall back
     * to the single-argument call.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Set by the caller before the view is created. It opens the rate dialog once and is then
     * cleared.
     */
    public boolean isShowRateScreen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_after_visit, container, false);

        dlgRate = new DialogRate();
        dlgOk = new DialogQualityOk();

        mNavigationManager = new NavigationManager(mContext);
        textRecommend = view.findViewById(R.id.textRecommend);
        linRecommend = view.findViewById(R.id.linRecommend);
        linMakeRecept = view.findViewById(R.id.linMakeRecept);
        vgPayment = view.findViewById(R.id.vgPayment);

        butRateQuality = view.findViewById(R.id.butRateQuality);
        butGiveFeedback = view.findViewById(R.id.butGiveFeedback);

        textSpec = view.findViewById(R.id.textSpec);
        textName = view.findViewById(R.id.textName);
        textSecondName = view.findViewById(R.id.textSecondName);
        textDate = view.findViewById(R.id.textDate);
        textClinic = view.findViewById(R.id.textClinic);
        textNode = view.findViewById(R.id.textNode);
        textNodeTitle = view.findViewById(R.id.textNodeTitle);
        imagePhoto = view.findViewById(R.id.imagePhoto);
        linStar = view.findViewById(R.id.linStar);
        imageMakeRecept = view.findViewById(R.id.imageMakeRecept);
        ivInfo = view.findViewById(R.id.ivInfo);
        textMakeRecept = view.findViewById(R.id.textMakeRecept);


        textClinic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clinic != null) {
                    mNavigationManager.startMap(clinic.getName(), clinic.getAddress(), clinic
                            .getLatitude(), clinic.getLongitude());
                }
            }
        });

        // The arguments bundle is dereferenced without a null check, and updateData runs only when
        // a journal is present.
        journal = (Journal) getArguments().getSerializable("key_journal");
        if (journal != null) {
            updateData();
        }
        //повторная запись на к тому же врачу
        linMakeRecept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BaseMethods.hasConnection(mContext)) {
                    return;
                }
                // Starts the booking flow in doctor mode, preset to this visit's doctor.
                MakeAppointmentManager.m().startMakingDoctorId(mContext, UserData.AppointmentMode.WAY_DOCTOR, journal.getDoctorId());
            }
        });

        butRateQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRateScreen();
            }
        });

        //переход к экрану отзыва
        butGiveFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BaseMethods.hasConnection(mContext)) {
                    return;
                }
                String date = strDateFormat;
                String name = journal.getName() + ' ' + journal.getSecondName();

                String reviewStr = String.format(mContext.getResources().
                        getString(R.string.fragment_after_visit_text), date, name);

                mNavigationManager.startReview(reviewStr);
            }
        });

        // переход к детальной информации(первый скрин) о докторе
        imagePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_DOCTOR_ID", journal.getDoctorId());
                mNavigationManager.startInfoDoctor(mContext.getResources()
                        .getString(R.string.fragment_doctor_info), bundle);
            }
        });
        onlineOfflineChanges();

        // This runs after updateData, so the journal id is available to the dialog.
        openFragmentShowRateScreen(isShowRateScreen);

        return view;
    }

    private void openFragmentShowRateScreen(boolean isShowRateScreen) {
        if (isShowRateScreen) {
            showRateScreen();
        }
        // The flag is cleared so that a later onCreateView on the same instance does not reopen
        // the dialog.
        this.isShowRateScreen = false;
    }

    private void showRateScreen() {
        if (!BaseMethods.hasConnection(mContext)) {
            return;
        }
        Bundle bundle = new Bundle();
        // The rate dialog receives the journal id under "id".
        bundle.putInt("id", journal.getId());
        dlgRate.setArguments(bundle);
        dlgRate.show(getFragmentManager(), "dlgRate");
    }


    private void onlineOfflineChanges() {
        // Online shows the rebook row and colours both buttons dark blue; offline hides the row
        // and greys the buttons. Taps are still guarded separately inside each handler.
        if (BaseMethods.hasConnection(mContext)) {
            linMakeRecept.setVisibility(View.VISIBLE);
            butRateQuality.setBackgroundColor(getResources().getColor(R.color.colorDarkishBlue));
            butGiveFeedback.setBackgroundColor(getResources().getColor(R.color.colorDarkishBlue));
        } else {
            linMakeRecept.setVisibility(View.GONE);
            butRateQuality.setBackgroundColor(getResources().getColor(R.color.colorGreyish));
            butGiveFeedback.setBackgroundColor(getResources().getColor(R.color.colorGreyish));
        }
    }

    private void updateData() {
        // The listener is set here rather than in onCreateView, so it is set again on every
        // refresh, including after hideRate.
        ivInfo.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_DOCTOR_ID", journal.getDoctorId());
            mNavigationManager.startInfoDoctor(mContext.getResources()
                    .getString(R.string.fragment_doctor_info), bundle);
        });
        //верхняя часть приема
        if (journal.getName() != null && !journal.getName().equals("")) {
            textName.setText(journal.getName());
        }

        if (journal.getSecondName() != null && !journal.getSecondName().equals("")) {
            textSecondName.setText(journal.getSecondName());
        }

        if (journal.getSpecName() != null && !journal.getSpecName().equals("")) {
            String degree = journal.getDegree();
            // A non-empty degree is appended after a comma, giving for example "Therapist, PhD";
            // an empty one adds nothing.
            degree = degree.isEmpty() ? "" : ", " + degree;

            String str = journal.getSpecName() + degree;
            textSpec.setText(str);
        }


        if (journal.getClinic() != null && !journal.getClinic().equals("")) {
            textClinic.setText(journal.getClinic());
        }

        //отображение узла если узла нет
        if (journal.nodeName.isEmpty()) {

            vgPayment.setVisibility(View.GONE);
            textNode.setVisibility(View.GONE);
            textNodeTitle.setVisibility(View.GONE);
        } else {

            // vgPayment is hidden in both branches. Only the two node labels depend on whether
            // nodeName is empty.
            vgPayment.setVisibility(View.GONE);
            textNode.setVisibility(View.VISIBLE);
            textNode.setText(journal.nodeName);
            textNodeTitle.setVisibility(View.VISIBLE);
            textNodeTitle.setText(journal.nodeName);
        }

        //дата визита
        int begin = journal.getBegin();
        int interval = journal.getInterval();
        dayOfWeek = Arrays.asList(mContext.getResources().getStringArray(R.array.dayOfWeek));
        monthOfYear = Arrays.asList(mContext.getResources().getStringArray(R.array.monthOfYear));
        // begin is a Unix time in seconds and interval a length in minutes; the date line is left
        // unset unless begin is positive and interval is at least zero.
        if (begin > 0 && interval > -1) {
            // The long multiplier keeps the product from overflowing int: 1,700,000,000 × 1000 is
            // far above Integer.MAX_VALUE.
            Date date = new Date(journal.getBegin() * 1000L);
            Calendar calendarNow = Calendar.getInstance();
            int year = calendarNow.get(Calendar.YEAR);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The zone is switched after setTime, so the fields read below are GMT+3 wall-clock
            // values of the same instant.
            calendar.setTimeZone(TimeZone.getTimeZone("GMT+3"));
            // The year is shown only when it differs from the current year, which is read in the
            // device zone.
            String strYear = calendar.get(Calendar.YEAR) != year ? String.format(" %02d", calendar.get(Calendar.YEAR)) : "";
            // MONTH is zero-based and DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one
            // indexes the dayOfWeek array with Sunday first.
            String strDate = String.format("%d %s%s, %s, ", calendar.get(Calendar.DATE), monthOfYear
                    .get(calendar.get(Calendar.MONTH)), strYear, dayOfWeek.get(calendar
                    .get(Calendar.DAY_OF_WEEK) - 1));

            strDateFormat = String.format("%d %s %s г., ", calendar.get(Calendar.DATE), monthOfYear
                    .get(calendar.get(Calendar.MONTH)), calendar.get(Calendar.YEAR));

            String strTime = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            // The end time is the start plus interval minutes: a start of 09:40 with an interval
            // of 30 gives "09:40 — 10:10".
            calendar.add(Calendar.MINUTE, journal.getInterval());
            String strRangeTime = strTime + " — " + String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE));
            String str = strDate + strRangeTime;
            // strDateFormat ends up as the day, the month name, the year with "г.", and then the
            // same time range. The review button formats it into its text.
            strDateFormat += strRangeTime;
            textDate.setText(str);
        }

        //изображение доктора, если она указана загружаем
        if (journal.getImage() != null && !journal.getImage().equals("")) {
            Picasso.with(mContext).load(journal.getImage()).into(imagePhoto);
        }

        //(звезда показывается если она топ)
        if (journal.getTop().isEmpty()) {
            linStar.setVisibility(View.GONE);
        } else {
            linStar.setVisibility(View.VISIBLE);
        }

        // Any non-zero assessed value hides the rate button; hideRate sets the value to 1 and then
        // reruns this method.
        if (journal.getAssessed() != 0) {
            butRateQuality.setVisibility(View.GONE);
        } else {
            butRateQuality.setVisibility(View.VISIBLE);
        }

        if (journal.getClinicId() > 0) {
            clinic = dbMethods.getDBClinicOne(journal.getClinicId());
        }


        // отобразим рекомендации
        String strRecommend = journal.getRecommend();

        if (strRecommend != null && !strRecommend.equals("")) {
            String mimeType = "text/html";
            String encoding = "utf-8";
            // The recommendation is inserted as raw HTML into a grey div through String.format and
            // rendered in the WebView at font size 14.
            String data = "<div style=\"color: #808080;\" font-family: sans-serif;>" + " %s " + "</div>";
            String text = String.format(data, strRecommend);
            textRecommend.getSettings().setDefaultFontSize(14);
            textRecommend.loadDataWithBaseURL(null, text, mimeType, encoding, null);
            linRecommend.setVisibility(View.VISIBLE);
        } else {
            linRecommend.setVisibility(View.GONE);
        }


    }



    public void hideRate() {
        // The local record is updated first, then the in-memory journal, and updateData then hides
        // the rate button from the new value.
        dbMethods.editAssessed(journal.getId());
        journal.setAssessed(1);
        updateData();
    }

    public void showSuccess() {
        // Uses the same fragment manager as the rate dialog.
        dlgOk.show(getFragmentManager(), "dlgOk");
    }

    @Override
    public void didConnectedToInternet() {
        // Both connectivity callbacks rerun the same check, which reads the current connection
        // state instead of assuming it from the callback.
        onlineOfflineChanges();
    }

    @Override
    public void didDisconnectedFromInternet() {
        onlineOfflineChanges();
    }

    @Override
    public void didChangedUser() {
    }
}
