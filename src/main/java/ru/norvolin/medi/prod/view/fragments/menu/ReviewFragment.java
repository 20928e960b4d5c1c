/*
 * Shows the current patient's review thread from the local database and lets the patient post a
 * new review, optionally marked for publication. Every post goes into the local review table and
 * the on-screen list through sendReviewBD. With a connection the post is also sent to the server;
 * without one it is queued as an offline record. Server refreshes start in didChangedUser and
 * report back through onSuccess or onFail, and both hide the loading view. onSuccess also reloads
 * the local table and redraws, so the screen shows the database contents after each sync.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.DBHelper;
import ru.norvolin.medi.prod.data.model.Offline;
import ru.norvolin.medi.prod.data.model.Patient;
import ru.norvolin.medi.prod.data.model.Review;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.network.api.ResultCodes;
import ru.norvolin.medi.prod.network.apiBody.ReviewBody;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class ReviewFragment extends ParentFragment implements JSONMethods.OnCompleteVoid, UpdatedFragment {
    private static final String KEY_MEDI_BADGE = "medi_badge";
    LayoutInflater mLayoutInflater;
    private Patient patient;
    private LinearLayout linReview;
    Button butSend;
    CheckBox checkPublicate;
    EditText editReview;
    ArrayList<Review> reviews = new ArrayList<>();
    /**
     * Text placed in the editor on creation. When the fragment has arguments it is replaced by the
     * "INIT_TEXT" value, which is null if that key is absent.
     */
    public String initText = "";

    /**
     * One inflated item row per review, rebuilt by updateReviewsData on every redraw.
     */
    View[] layerReview;
    /**
     * Weekday names are indexed by Calendar.DAY_OF_WEEK minus one and month names by
     * Calendar.MONTH; both are read in onCreateView and used only by getReviewFormattedDate.
     */
    List<String> dayOfWeek;
    List<String> monthOfYear;
    /**
     * Loading view that checkUpdate shows or hides.
     */
    RelativeLayout relDownload;

    public ReviewFragment() {}

    public static ReviewFragment newInstance() {
        return new ReviewFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_review, container, false);

        // Fills the list from the local table first, so the thread shows even with no connection.
        reviews = dbMethods.getDBReview();
        patient = SingletoneData.getInstance().getCurrentPatient();
        dayOfWeek = Arrays.asList(mContext.getResources().getStringArray(R.array.dayOfWeek));
        monthOfYear = Arrays.asList(mContext.getResources().getStringArray(R.array.monthOfYear));
        relDownload = v.findViewById(R.id.relDownload);
        mLayoutInflater = inflater;
        checkPublicate = v.findViewById(R.id.checkPublicate);
        linReview = v.findViewById(R.id.linReview);
        editReview = v.findViewById(R.id.editReview);
        Bundle arguments = getArguments();
        if (arguments != null) {
            initText = arguments.getString("INIT_TEXT");
        }
        // The text is set before the watcher below is attached, so no callback fires; the button's
        // initial state is set separately once butSend is found.
        editReview.setText(initText, TextView.BufferType.EDITABLE);

        editReview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the send button enabled only while the editor holds at least one
                // character.
                if (s.length()>0)
                {
                    butSend.setEnabled(true);
                }
                else
                {
                    butSend.setEnabled(false);
                }
            }
        });

        butSend = v.findViewById(R.id.butSend);
        butSend.setEnabled(editReview.getText().length() > 0);
        butSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if (editReview.getText().length()> 0){
                // The publication flag travels as an int: 1 when the checkbox is ticked, 0
                // otherwise.
                int isShared = checkPublicate.isChecked()? 1:0 ;
                String textReviews = editReview.getText().toString();
                if (BaseMethods.hasConnection(mContext))
                {
                    // The review is written locally before the request goes out, so it appears in
                    // the list at once; a server failure is passed on to this fragment's onFail.
                    sendReviewBD(textReviews, isShared, false);
                    jsonMethods.addReviews(new ReviewBody( patient.getId(), patient.getRegionId(), isShared, textReviews), new JSONMethods.OnCompleteVoid() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFail(int code) {
                            ReviewFragment.this.onFail(code);
                        }
                    });
                    // The confirmation dialog opens right after the request starts, without
                    // waiting for its result.
                    showAlert();
                }
                else
                {
                    // Without a connection the same local write also queues an offline record, so
                    // the review can be sent later.
                    sendReviewBD(textReviews, isShared, true);
                    showAlertOffline();
                }
                // Clearing the editor trips the watcher, which disables the send button until new
                // text is typed.
                editReview.setText("");
            }
            }
        });

        // With a connection, reloads the list, asks the server for fresh reviews, then marks the
        // patient's reviews as read.
        if (BaseMethods.hasConnection(mContext))
        {
            didChangedUser();
            jsonMethods.setReviewsRead(patient.getId());
        }


        // Called directly so the loading view is hidden and the list is drawn from the database
        // even when no server request was made.
        onSuccess();
        return v;
    }

    public void showAlert(){
        final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setMessage(getResources().getString(R.string.fragment_review_dialog_info));
        alert.setCancelable(false);
        alert.setPositiveButton(getResources().getString(R.string.fragment_review_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.colorDarkishBlue));
    }

    public void updateReviewsData(ArrayList<Review> reviews)
    {
        // Every call rebuilds the whole list, so the old rows are removed first to avoid
        // duplicates.
        linReview.removeAllViews();
        if (reviews != null && reviews.size() > 0)
        {
            linReview.setVisibility(View.VISIBLE);
            layerReview = new View[reviews.size()];
            View tv;
            TextView dateTv;

            for (int i = 0; i < reviews.size(); i++)
            {
                layerReview[i] = mLayoutInflater.inflate(R.layout.item_review, null);
                Review review = reviews.get(i);

                tv = layerReview[i].findViewById(R.id.textMessDoc);

                // An answer shows its text in the doctor bubble and hides the patient bubble; any
                // other review does the reverse, so each row shows one bubble.
                if (review.getIsAnswer() == true){
                    ((TextView)tv).setText(review.getText());
                    tv.setVisibility(View.VISIBLE);

                    layerReview[i].findViewById(R.id.textMessPat).setVisibility(View.GONE);
                }else{
                    ((TextView)layerReview[i].findViewById(R.id.textMessPat)).setText(review.getText());
                    layerReview[i].findViewById(R.id.textMessPat).setVisibility(View.VISIBLE);

                    tv.setVisibility(View.GONE);
                }

                // A negative timestamp leaves the row's date view untouched; zero and above are
                // formatted.
                if (review.getCreated_at() > -1) {
                    dateTv = layerReview[i].findViewById(R.id.textReviewDate);
                    dateTv.setText(firstUpperCase(getReviewFormattedDate(review)));
                }

                linReview.addView(layerReview[i]);
            }
        }
        else
        {
            linReview.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the date label from created_at in seconds, read in the GMT+3 zone. Within the current
     * year the form is "weekday, day month, HH:mm" with the weekday lowercased. For another year
     * the weekday is dropped and the year with its suffix follows the month, as "day month YYYY
     * г., HH:mm". The caller then capitalises the first letter of either form.
     */
    private String getReviewFormattedDate(Review review){
        String dateString = "";
        String yearString = "";
        Date date = new Date(review.getCreated_at() * 1000);
        Calendar calendar = Calendar.getInstance();
        // The current year comes from the device's default zone and is read before the calendar is
        // moved to the review time.
        int yearNow  = calendar.get(Calendar.YEAR);
        calendar.setTime(date);
        // Setting the zone after setTime keeps the instant, and the fields below are computed in
        // GMT+3; for example, 21:30 UTC reads as 00:30 on the next day.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        int currentYear = calendar.get(Calendar.YEAR);

        if (currentYear != yearNow){
            yearString = String.format(" %02d г.", calendar.get(Calendar.YEAR) );
        }
        else
        {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index 0 of the weekday
            // array is Sunday.
            dateString = String.format("%s, ", dayOfWeek.get(calendar.get(Calendar.DAY_OF_WEEK) - 1).toLowerCase());

        }

        // Calendar.MONTH is zero-based, so index 0 of the month array is January.
        dateString += calendar.get(Calendar.DAY_OF_MONTH)
                + " " + monthOfYear.get(calendar.get(Calendar.MONTH)) + yearString;

        return dateString + ", " + String.format("%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

    }

    public String firstUpperCase(String s) {
        // Null or empty input gives an empty string, so substring never runs on a blank label.
        if(s == null || s.isEmpty()) return "";
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }


    /**
     * Stores a review the patient just wrote. When isOffline is true it first queues the review as
     * an offline review record. In every case it then inserts the review into the local review
     * table and puts it at the top of the displayed list. The id is derived from the reviews
     * field, so that field must hold the current list.
     */
    public void sendReviewBD(String textReviews, int isShared, boolean isOffline)
    {
        Date d = Calendar.getInstance().getTime();
        if (isOffline)
        {
            dbMethods.addOfflineDB(
                    new Offline(0,
                            ResultCodes.CODE_TYPE_OFFLINE_REVIEW,
                            patient.getId(),
                            patient.getRegionId(),
                            isShared,
                            textReviews,
                            0,
                            0,
                            "",
                            "",
                            "",
                            0));
        }
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.clear();
        // The id is the highest id in the list + 1, answers included, and 0 when the list is
        // empty, so it repeats no stored row. For example, ids 41 and 57 give 58.
        int review_id = 0;
        for (Review r : reviews)
        {
            review_id = Math.max(review_id, r.getId() + 1);
        }
        cv.put("_id", review_id);
        cv.put("patient_id", patient.getId());
        cv.put("text", textReviews);
        // Timestamps are stored in whole seconds, the unit that getReviewFormattedDate multiplies
        // back by 1000.
        cv.put("created_at", d.getTime()/1000);
        // A patient's own post is never an answer, which matches the false flag on the in-memory
        // Review below.
        cv.put("with_answer", 0);
        db.insert("review", null, cv);
        dbHelper.close();
        // Inserting at index 0 draws the new review at the top of the list.
        reviews.add(0, new Review(review_id, textReviews, d.getTime()/1000, false));
        updateReviewsData(reviews);
    }

    public void showAlertOffline(){
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getResources().getString(R.string.fragment_review_alet_text_offline));
        alert.setCancelable(false);
        alert.setPositiveButton(getResources().getString(R.string.main_alert_text_exit_okk), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.colorDarkishBlue));
    }


    @Override
    public void didConnectedToInternet() {
        // On reconnect only the read mark is sent; the list is not fetched again here.
        jsonMethods.setReviewsRead(patient.getId());
    }

    @Override
    public void didDisconnectedFromInternet() {

    }

    @Override
    public void didChangedUser() {
        // Shows the local table immediately; the server fetch below then calls back into onSuccess
        // or onFail.
        reviews = dbMethods.getDBReview();
        updateReviewsData(reviews);
        // With no current patient no server request is made, and only the local list is shown.
        if (patient != null){
            jsonMethods.getReviews(this);
        }
    }

    @Override
    public void onSuccess() {
        // Runs once the server fetch has finished: it hides the loading view and redraws from the
        // database, so any rows the fetch stored appear.
        checkUpdate(false);
        reviews = dbMethods.getDBReview();
        updateReviewsData(reviews);

    }

    /**
     * true shows the loading view and false hides it; this fragment itself only passes false.
     */
    public void checkUpdate(Boolean show)
    {
        if (show == true)
        {
            relDownload.setVisibility(View.VISIBLE);
        }
        else
        {
            relDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFail(int code) {
        // The base handling of the error code runs first, then the loading view is hidden.
        super.onFail(code);
        checkUpdate(false);
    }
}
