/*
 * Lists appointment journal entries under year headings. Each HistoryAdapterItem is either a year
 * string or a Journal, and getItemViewType, onCreateViewHolder and onBindViewHolder all branch on
 * isYear, so the holder class always matches the item. A journal row shows a time range, doctor,
 * specialty, clinic and photo in an active or a dismissed layout. Tapping an active row opens the
 * after-visit screen, and tapping the location loads the clinic from the local database and opens
 * a map. Localized day and month names are read from resources once, in the constructor.
 */
package ru.norvolin.medi.prod.view.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.DBMethods;
import ru.norvolin.medi.prod.data.model.Clinic;
import ru.norvolin.medi.prod.data.model.Journal;
import ru.norvolin.medi.prod.service.NavigationManager;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_YEAR = 1;
    private static final int VIEW_TYPE_JOURNAL = 2;

    /**
     * Items in the caller's order; year headers are ordinary items, so their placement among
     * journals comes from the list passed in.
     */
    private ArrayList<HistoryAdapterItem> journals = new ArrayList<HistoryAdapterItem>();
    private Context mContext;
    private OnCompleteBase mComplete;
    private NavigationManager mNavigationManager;
    private List<String> dayOfWeek;
    private List<String> monthOfYear;
    private DBMethods dbMethods;

    // Конструктор
    public HistoryAdapter(Context context, ArrayList<HistoryAdapter.HistoryAdapterItem> journals,
                          OnCompleteBase comlite) {
        mComplete = comlite;
        mContext = context;

        this.journals.addAll(journals);

        // Indexed by Calendar.DAY_OF_WEEK - 1 (Sunday 1 gives 0) and by Calendar.MONTH (0 to 11),
        // so the arrays need at least 7 and 12 entries.
        dayOfWeek = Arrays.asList(mContext.getResources().getStringArray(R.array.dayOfWeek));
        monthOfYear = Arrays.asList(mContext.getResources().getStringArray(R.array.monthOfYear));

        // One DBMethods and one NavigationManager are shared by every row's click handlers.
        dbMethods = new DBMethods(mContext);
        mNavigationManager = new NavigationManager(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        // Any type other than VIEW_TYPE_YEAR gets the journal layout.
        if (viewType != VIEW_TYPE_YEAR) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_history, viewGroup, false);
            return new HistoryViewHolder(v);
        }
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_history_year, viewGroup, false);
        return new YearViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        HistoryAdapterItem item = journals.get(position);
        if (item.isYear()) {
            return VIEW_TYPE_YEAR;
        }
        return VIEW_TYPE_JOURNAL;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HistoryAdapterItem item = journals.get(position);
        if (item.isYear()) {
            YearViewHolder yearHolder = (YearViewHolder) holder;
            yearHolder.textYear.setText(item.getYear());
        } else {

            HistoryViewHolder historyHolder = (HistoryViewHolder) holder;
            final Journal journal = item.getJournal();

            // A date line is built only for a positive begin and a non-negative interval; otherwise
            // the date is left empty. An interval of 0 gives equal start and end times.
            if (journal.getBegin() > 0 && journal.getInterval() > -1) {

                // begin is in seconds; the 1000L makes the product a long, because current epoch
                // seconds times 1000 exceed the int range.
                Date dateBegin = new Date(journal.getBegin() * 1000L);

                Calendar currentCal = Calendar.getInstance();
                int currentYear = currentCal.get(Calendar.YEAR);

                Calendar cal = Calendar.getInstance();
                cal.setTime(dateBegin);
                // Setting the zone after setTime keeps the same instant, so the fields below are
                // read in GMT+3 whatever the device zone is.
                cal.setTimeZone(TimeZone.getTimeZone("GMT+3"));
                String yearString = "";
                // The year is added only when it differs from the current year; %02d prints a
                // four-digit year unchanged after a leading space.
                if (cal.get(Calendar.YEAR) != currentYear) {
                    yearString = " " + String.format("%02d", cal.get(Calendar.YEAR));
                }

                // With day 5, month index 2, DAY_OF_WEEK 2, 9 hours and 5 minutes, this gives "5 "
                // + monthOfYear[2] + ", " + dayOfWeek[1] + ", 09:05".
                String beginString = String.format("%d %s%s, %s, %02d:%02d", cal.get(Calendar.DATE),
                        monthOfYear.get(cal.get(Calendar.MONTH)), yearString,
                        dayOfWeek.get(cal.get(Calendar.DAY_OF_WEEK) - 1), cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE));

                // Adding the interval rolls over hours and days: 09:50 plus 30 gives 10:20. Only
                // hour and minute are shown, so 23:45 plus 30 reads "23:45 - 00:15".
                cal.add(Calendar.MINUTE, journal.getInterval());
                String endString = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                String dateTime = beginString + " - " + endString;

                // Both the active and the dismissed views get the same text, since only one of the
                // two layouts is visible.
                historyHolder.textDate.setText(dateTime);
                historyHolder.textDatePas.setText(dateTime);
            } else {
                historyHolder.textDate.setText("");
                historyHolder.textDatePas.setText("");
            }
            historyHolder.textNode.setText(journal.nodeName);
            // An empty node name hides the view so it takes no space; a recycled row gets it back
            // through VISIBLE.
            if (journal.nodeName.isEmpty()) {
                historyHolder.textNode.setVisibility(View.GONE);
            } else {
                historyHolder.textNode.setVisibility(View.VISIBLE);
            }

            // Only a dismiss value of 1 selects the dismissed layout; any other value shows the
            // active one.
            if (journal.getDismiss() == 1) {
                historyHolder.linActive.setVisibility(View.GONE);
                historyHolder.linPassive.setVisibility(View.VISIBLE);
            } else {
                historyHolder.linActive.setVisibility(View.VISIBLE);
                historyHolder.linPassive.setVisibility(View.GONE);
            }
            historyHolder.textName.setText(journal.getName());
            historyHolder.textSecondName.setText(journal.getSecondName());
            historyHolder.textSpec.setText(journal.getSpecName());
            historyHolder.textSpecPas.setText(journal.getSpecName());
            historyHolder.textClinic.setText(journal.getClinic());
            historyHolder.textClinicPas.setText(journal.getClinic());

            if (journal.getImage() != null && !journal.getImage().equals("")) {
                Picasso.with(mContext).load(journal.getImage()).into(historyHolder.imagePhoto);
            } else {
                // Resource 0 clears any photo left over from a recycled row, and a photo still
                // loading for that row is cancelled.
                Picasso.with(mContext).cancelRequest(historyHolder.imagePhoto);
                historyHolder.imagePhoto.setImageResource(0);
            }

            // The star is set in both layouts so it is right whichever one is visible.
            if (journal.getTopByClinic()) {
                historyHolder.linStar.setVisibility(View.VISIBLE);
                historyHolder.linStarPas.setVisibility(View.VISIBLE);
            } else {
                historyHolder.linStar.setVisibility(View.GONE);
                historyHolder.linStarPas.setVisibility(View.GONE);
            }

            // The tag holds the position bound to this card.
            historyHolder.cardView.setTag(position);
            historyHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps on dismissed entries are ignored, and entries with an empty name open
                    // nothing either.
                    if (journal.getDismiss() == 1) {
                        return;
                    }

                    if (!journal.getName().isEmpty()) {
                        Bundle bundle = new Bundle();
                        // putSerializable compiles here because Journal implements Serializable;
                        // the screen receives it together with the history flag set to true.
                        bundle.putSerializable("key_journal", journal);
                        bundle.putBoolean("history", true);
                        mNavigationManager.startAfterVisit(bundle);
                    }
                }
            });

            historyHolder.linLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clinic is looked up at click time and the database is closed straight
                    // after; if no clinic is found, the tap does nothing.
                    Clinic clinic = dbMethods.getDBClinicOne(journal.getClinicId());
                    dbMethods.closeDB();
                    if (clinic != null) {
                        mNavigationManager.startMap(clinic.getName(), clinic.getAddress(), clinic.getLatitude(), clinic.getLongitude());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return journals.size();
    }

    /**
     * Обновление списка записей
     *
     * @param lst - входящий массив
     */
    public void updateList(ArrayList<HistoryAdapter.HistoryAdapterItem> lst) {

        // Unlike the doctors list, an empty list clears every row here; a null list throws at
        // addAll after the clear.
        journals.clear();
        journals.addAll(lst);
        notifyDataSetChanged();
    }

    /**
     * Views of the item_history_year heading row.
     */
    class YearViewHolder extends RecyclerView.ViewHolder {

        private TextView textYear;

        YearViewHolder(View itemView) {
            super(itemView);

            textYear = (TextView) itemView.findViewById(R.id.textYear);
        }
    }

    /**
     * Views of the item_history row, where the Pas views belong to the dismissed layout and the
     * rest to the active one.
     */
    class HistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView textDate;
        private TextView textDatePas;
        private TextView textName;
        private TextView textNode;
        private TextView textSecondName;
        private TextView textSpec;
        private TextView textClinic;
        private ImageView imagePhoto;
        private LinearLayout linStar;
        private CardView cardView;
        private LinearLayout linActive;
        private LinearLayout linPassive;
        private LinearLayout linStarPas;
        private LinearLayout linLocation;
        private TextView textSpecPas;
        private TextView textClinicPas;

        HistoryViewHolder(View itemView) {
            super(itemView);

            textDate = (TextView) itemView.findViewById(R.id.textDate);
            textDatePas = (TextView) itemView.findViewById(R.id.textDatePas);
            textName = (TextView) itemView.findViewById(R.id.textName);
            textNode = (TextView) itemView.findViewById(R.id.textNode);
            textSecondName = (TextView) itemView.findViewById(R.id.textSecondName);
            textSpec = (TextView) itemView.findViewById(R.id.textSpec);
            textClinic = (TextView) itemView.findViewById(R.id.textClinic);
            imagePhoto = (ImageView) itemView.findViewById(R.id.imagePhoto);
            linStar = (LinearLayout) itemView.findViewById(R.id.linStar);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            linActive = (LinearLayout) itemView.findViewById(R.id.linActive);
            linLocation = (LinearLayout) itemView.findViewById(R.id.linLocation);
            linPassive = (LinearLayout) itemView.findViewById(R.id.linPassive);
            linStarPas = (LinearLayout) itemView.findViewById(R.id.linStarPas);
            textSpecPas = (TextView) itemView.findViewById(R.id.textSpecPas);
            textClinicPas = (TextView) itemView.findViewById(R.id.textClinicPas);
        }
    }

    public interface OnCompleteBase {
        /**
         * Single failure callback carrying an integer code.
         */
        void onFail(int errorcode);
    }

    /**
     * An entry is a year heading when built from a string and a journal row when built from a
     * Journal; isYear is true only if the string constructor got a non-null value.
     */
    public static class HistoryAdapterItem {

        Journal journal;
        String yearString;

        public HistoryAdapterItem(Journal journal) {
            this.journal = journal;
            yearString = null;
        }

        public HistoryAdapterItem(String yearString) {
            this.journal = null;
            this.yearString = yearString;
        }

        Journal getJournal() {
            return journal;
        }

        boolean isYear() {
            return yearString != null;
        }

        String getYear() {
            return yearString;
        }
    }
}
