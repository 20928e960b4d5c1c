/*
 * Shows doctors in a RecyclerView with two row kinds: a null entry in the list becomes an "any
 * doctor" row, and any other entry becomes a doctor row with names, specialty, photo and a star.
 * Tapping the any row passes -1 to MakeAppointmentManager.selectDoctorId, tapping a doctor row
 * passes that doctor's id, and tapping the photo area opens a doctor-info screen through
 * NavigationManager. The TYPESVIEW chosen at construction decides whether the any row's content is
 * shown. The adapter keeps its own list, which updateList replaces.
 */
package ru.norvolin.medi.prod.view.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Doctor;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.service.tools.RoundedImageView;

public class DoctorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list, filled by addAll, so a later change to the caller's list shows only
     * after updateList; null elements are allowed and become the any row.
     */
    private ArrayList<Doctor> doctors = new ArrayList<Doctor>();
    private Context mContext;
    private OnCompleteBase mComplete;
    private NavigationManager mNavigationManager;
    private DoctorsAdapter.TYPESVIEW typesview;
    /**
     * View type for a null list entry; CELL_TYPE_DOCTOR is used for every non-null one.
     */
    public static final int CELL_TYPE_ANY = 0;
    public static final int CELL_TYPE_DOCTOR = 1;

    // Конструктор
    public DoctorsAdapter(Context context, ArrayList<Doctor> doctors, TYPESVIEW type, OnCompleteBase comlite) {
        mComplete = comlite;
        mContext = context;
        // Copies the caller's elements into the adapter's list; a null list argument throws here.
        this.doctors.addAll(doctors);
        typesview = type;
    }

    @Override
    public int getItemViewType(int position) {
        // For a list [null, docA, docB] the types are 0, 1, 1.
        if (doctors.get(position) ==null) {
            return CELL_TYPE_ANY;
        }
        return CELL_TYPE_DOCTOR;
    }

    @Override
    public int getItemCount() {
        return doctors.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Recreated for each new holder; the info click listener reads this field at click time,
        // so it always uses the latest instance.
        mNavigationManager = new NavigationManager(mContext);

        if (viewType == CELL_TYPE_ANY) {
            View list = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_doctor_main, parent, false);
            return new ViewHolderMain(list);
        } else {
            View list = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_doctor, parent, false);
            return new ViewHolderList(list);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's type was set from getItemViewType for this position, so the cast below
        // matches the inflated layout.
        if (holder.getItemViewType() == CELL_TYPE_ANY) {
            bindMain((ViewHolderMain)holder);
        } else {
            bindList((ViewHolderList)holder, position);
        }
    }

    private void bindMain(ViewHolderMain holder) {

        // ANY shows the any row's content and SORT hides it with GONE, so it takes no space.
        switch (typesview) {
            case ANY:
                holder.viewAnyDoctor.setVisibility(View.VISIBLE);
                holder.linAnyDoctor.setVisibility(View.VISIBLE);
                break;
            case SORT:
                holder.viewAnyDoctor.setVisibility(View.GONE);
                holder.linAnyDoctor.setVisibility(View.GONE);
                break;
        }

        // -1 is passed in place of a doctor id.
        holder.linAnyDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeAppointmentManager.m().selectDoctorId(-1);
            }
        });
    }

    private void bindList(ViewHolderList holder, int position) {

        final Doctor doc = doctors.get(position);
        // Null entries are normally routed to bindMain, so this only returns when a list row has
        // no doctor.
        if (doc == null) {
            return;
        }

        // The textName view receives the second name and textSecondName the full name.
        holder.textName.setText(doc.getSecond_name());
        holder.textSecondName.setText(doc.getFullName());
        holder.textSpecName.setText(doc.getSpec_name());

        if (doc.getPhoto() != null && !doc.getPhoto().isEmpty()) {
            Picasso.with(mContext).load(doc.getPhoto()).into(holder.imagePhoto);
        } else {
            // A recycled row drops the photo, shown or still loading, of the doctor it showed before.
            Picasso.with(mContext).cancelRequest(holder.imagePhoto);
            holder.imagePhoto.setImageResource(0);
        }

        // The current user's clinic id is read from SingletoneData on each bind; the star shows
        // only if the doctor is top at that clinic.
        if (doc.getTopByClinic(SingletoneData.getInstance().getUserData().getClinic_id().intValue())) {
            holder.linStar.setVisibility(View.VISIBLE);
        } else {
            holder.linStar.setVisibility(View.GONE);
        }

        // The listener captures the doctor bound now; a rebind replaces it, so a recycled row
        // never reports an earlier doctor.
        holder.relImageInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_DOCTOR_ID", doc.getId());
                mNavigationManager.startInfoDoctor(mContext.getResources().getString(R.string.fragment_doctor_info), bundle);
            }
        });

        holder.linItemDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeAppointmentManager.m().selectDoctorId(doc.getId());
            }
        });

        // Only the last row hides its separator: with 5 entries, position 4. Setting VISIBLE
        // otherwise restores a separator hidden on a recycled row.
        if (position == doctors.size() - 1) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views of the item_doctor layout, looked up once when the row is inflated.
     */
    class ViewHolderList extends RecyclerView.ViewHolder {

        private TextView textSecondName;
        private TextView textName;
        private TextView textSpecName;
        private RelativeLayout relImageInfo;
        private RoundedImageView imagePhoto;
        private LinearLayout linItemDoctor;
        private LinearLayout linStar;
        private View separator;

        ViewHolderList(View itemView) {
            super(itemView);

            textName = (TextView) itemView.findViewById(R.id.textName);
            textSecondName = (TextView) itemView.findViewById(R.id.textSecondName);
            textSpecName = (TextView) itemView.findViewById(R.id.textSpecName);
            relImageInfo = (RelativeLayout) itemView.findViewById(R.id.relImageInfo);
            imagePhoto = (RoundedImageView) itemView.findViewById(R.id.imagePhoto);
            linItemDoctor = (LinearLayout) itemView.findViewById(R.id.linItemDoctor);
            linStar = (LinearLayout) itemView.findViewById(R.id.linStar);
            separator = itemView.findViewById(R.id.separatorDoc);
        }
    }

    /**
     * Views of the item_doctor_main layout used for the any row.
     */
    class ViewHolderMain extends RecyclerView.ViewHolder {

        private LinearLayout linAnyDoctor;
        private View viewAnyDoctor;

        ViewHolderMain(View itemView) {
            super(itemView);

            linAnyDoctor = (LinearLayout) itemView.findViewById(R.id.linAnyDoctor);
            viewAnyDoctor = itemView.findViewById(R.id.viewAnyDoctor);
        }
    }

    /**
     * Обновление списка врачей
     *
     * @param lst - входящий массив
     */
    public void updateList(ArrayList<Doctor> lst) {
        // A null or empty list is ignored, so this method cannot empty the adapter and the
        // previous rows stay.
        if (lst != null && !lst.isEmpty()) {

            if (doctors == null) {
                return;
            }
            doctors.clear();
            doctors.addAll(lst);

            notifyDataSetChanged();
        }
    }

    public interface OnCompleteBase {
        /**
         * Single failure callback carrying an integer code.
         */
        void onFail(int errorcode);
    }

    /**
     * Selects how the any row is shown: ANY makes its content visible, SORT hides it.
     */
    public enum TYPESVIEW {
        SORT,
        ANY
    }
}
