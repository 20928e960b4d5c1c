/*
 * Shows a list of appointment journal entries as cards, each coloured by its state, with doctor,
 * specialty, clinic, photo and a time range. The constructor copies the given entries into the
 * adapter's own list, loads the weekday and month name arrays that formattingDate uses, and
 * creates the DBMethods used for clinic lookups. onBindViewHolder fills a card and wires two click
 * targets. The card opens a visit, a remote call visit or the invite flow, and the location row
 * looks up the clinic and opens a map. setItems replaces the whole list and redraws every row.
 */
package ru.norvolin.medi.prod.view.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.service.NavigationManager;

public class JournalAdapter extends RecyclerView.Adapter<JournalAdapter.ViewHolder> {
    /**
     * The adapter's own list of entries, filled by addAll in the constructor and in setItems, so
     * later changes to the caller's list do not reach it until setItems runs again.
     */
    private ArrayList<Journal> journals = new ArrayList<>();

    private DBMethods dbMethods;
    private OnCompleteBase mComplete;
    private Context mContext;
    List<String> dayOfWeek, monthOfYear;
    /**
     * Set in onCreateViewHolder, so it is null until the first holder is created; each new holder
     * replaces it, and the click listeners read this field at tap time.
     */
    private NavigationManager mNavigationManager;

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textDate, textNode, textName, textSecondName, textSpec, textClinic;
        private ImageView imagePhoto, imageArrow;
        private LinearLayout linStar, linLocation, relCard;
        private CardView cardView;
        private ProgressBar progressBar;

        ViewHolder(View parent) {
            super(parent);
            this.textDate = parent.findViewById(R.id.textDate);
            this.textNode = parent.findViewById(R.id.textNode);
            this.textName = parent.findViewById(R.id.textName);
            this.textSecondName = parent.findViewById(R.id.textSecondName);
            this.textSpec = parent.findViewById(R.id.textSpec);
            this.textClinic = parent.findViewById(R.id.textClinic);
            this.imagePhoto = parent.findViewById(R.id.imagePhoto);
            this.linStar = parent.findViewById(R.id.linStar);
            this.linLocation = parent.findViewById(R.id.linLocation);
            this.cardView = parent.findViewById(R.id.cardView);
            this.imageArrow = parent.findViewById(R.id.image_arrow);
            this.relCard = parent.findViewById(R.id.rel_card);
            this.progressBar = parent.findViewById(R.id.progressBar);
        }
    }

    public JournalAdapter(Context mContext, ArrayList<Journal> objects, OnCompleteBase complete) {
        this.mComplete = complete;
        this.mContext = mContext;
        this.journals.addAll(objects);
        // Indexed by Calendar.DAY_OF_WEEK minus one in formattingDate, so this array needs seven
        // names starting with Sunday; monthOfYear is indexed by Calendar.MONTH, which runs from 0
        // to 11.
        this.dayOfWeek = Arrays.asList(mContext.getResources().getStringArray(R.array.dayOfWeek));
        this.monthOfYear = Arrays.asList(mContext.getResources().getStringArray(R.array.monthOfYear));
        dbMethods = new DBMethods(mContext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_journal, parent, false);
        mNavigationManager = new NavigationManager(mContext);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return journals.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        Journal journal = journals.get(pos);

        // Offline entries and pending requests get a grey card with a progress bar and no arrow;
        // otherwise an invite is green and anything else uses the dark primary colour. Each branch
        // sets all three views, so a recycled card drops the previous entry's look.
        if (journal.getOffline() == 1 || journal.getIsRequest() == 1 ) {
            holder.relCard.setBackgroundColor(mContext.getResources().getColor(R.color.colorGreyish));
            holder.imageArrow.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else  {
            if (journal.getIsInvite() == 1) {
                holder.relCard.setBackgroundColor(mContext.getResources().getColor(R.color.colorGreen));
                holder.imageArrow.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
            }
            else {
                holder.relCard.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
                holder.imageArrow.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
            }
        }

        // An invite shows a fixed title in place of the time range; other entries show
        // formattingDate, which may be empty.
        holder.textDate.setText(journal.getIsInvite() == 1 ? mContext.getString(R.string.fragment_journal_invite_title) : formattingDate(journal));
        holder.textNode.setText(journal.nodeName);
        // nodeName is read directly and must not be null; an empty name hides the row.
        if (journal.nodeName.isEmpty()) {
            holder.textNode.setVisibility(View.GONE);
        } else {
            holder.textNode.setVisibility(View.VISIBLE);
        }
        holder.textName.setText(journal.getName());
        holder.textSecondName.setText(journal.getSecondName());
        holder.textSpec.setText(journal.getSpecName());
        holder.textClinic.setText(journal.getClinic());

        if (journal.getImage() != null && !journal.getImage().equals("")) {
            Picasso.with(mContext).load(journal.getImage()).into(holder.imagePhoto);
        } else {
            // A photo still loading for the entry a recycled holder showed before must not land here.
            Picasso.with(mContext).cancelRequest(holder.imagePhoto);
            holder.imagePhoto.setImageResource(0);
        }

        if(journal.getTopByClinic()) {
            holder.linStar.setVisibility(View.VISIBLE);
        } else {
            holder.linStar.setVisibility(View.GONE);
        }

        holder.cardView.setTag(pos);

        // Only entries that are not pending requests are clickable; the else branch clears any
        // listener a recycled card may still carry.
        if (journal.getIsRequest() == 0) {
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle arguments = new Bundle();
                    arguments.putSerializable("key_journal", journal);
                    arguments.putBoolean("history", false);
                    // Invites start the invite flow from the doctor, site, area and node ids.
                    // Other entries pass the journal in the bundle under "key_journal" with
                    // "history" false. They open the remote call screen when isRemote is 1 and the
                    // ordinary visit screen otherwise.
                    if (journal.getIsInvite() == 1) {
                        MakeAppointmentManager.m().startMakingInvite(mContext, UserData.AppointmentMode.WAY_INVITE, journal.getDoctorId(), journal.getMsiteId(), journal.getAreaId(),
                                journal.getNodeId());
                    } else {
                        if (journal.getIsRemote() == 1)

                            mNavigationManager.startVoxCallVisit(arguments);

                        else
                            mNavigationManager.startVisit(arguments);
                    }
                }
            });
        } else {
            holder.cardView.setOnClickListener(null);
        }


        holder.linLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clinic is looked up at tap time, not at bind time. closeDB runs right after
                // the lookup and before the null check, and a missing clinic opens nothing.
                Clinic clinic = dbMethods.getDBClinicOne(journal.getClinicId());

                dbMethods.closeDB();

                if (clinic != null) {
                    mNavigationManager.startMap(clinic.getName(), clinic.getAddress(), clinic.getLatitude(), clinic.getLongitude());
                }
            }
        });
    }

    private String formattingDate(Journal journal) {
        String result = "";
        // Returns an empty string unless begin is positive and interval is not negative. begin is
        // in seconds, hence the factor of 1000L.
        if (journal.getBegin() > 0 && journal.getInterval() > -1) {
            Date date = new Date(journal.getBegin()*1000L);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Setting the zone after setTime keeps the same instant and recomputes the fields in
            // GMT+3, so day, month and time below are read in that zone.
            calendar.setTimeZone(TimeZone.getTimeZone("GMT+3"));
            // Builds e.g. "5 <month>, <weekday>, 09:45" as the start of the range.
            result = calendar.get(Calendar.DAY_OF_MONTH) + " "
                    + monthOfYear.get(calendar.get(Calendar.MONTH)) + ", "
                    + dayOfWeek.get(calendar.get(Calendar.DAY_OF_WEEK) - 1) + ", "
                    + String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            // Adds the interval in minutes to get the end time, e.g. a start of 09:45 with an
            // interval of 30 gives " - 10:15". An end past midnight shows only the wrapped hour,
            // with no new day.
            calendar.add(Calendar.MINUTE, journal.getInterval());

            // Only remote visits get the "мск" suffix; other entries end in a trailing space left
            // by the format's %s.
            String remote = journal.getIsRemote() == 1 ? "мск" : "";

            result += " - " + String.format("%02d:%02d %s", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), remote);
        }
        return result;
    }

    /**
     * Copies the new entries into the owned list and redraws all rows.
     */
    public void setItems(ArrayList<Journal> objects) {
        this.journals.clear();
        this.journals.addAll(objects);
        notifyDataSetChanged();
    }

    public interface OnCompleteBase {
        void onFail(int error);
    }
}
