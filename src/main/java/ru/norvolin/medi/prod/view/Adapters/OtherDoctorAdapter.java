/*
 * Lists doctors with full name, specialty and photo, and shows an info icon for doctors marked top
 * by clinic; tapping it opens the doctor info screen. The adapter keeps the caller's list itself
 * rather than a copy, in both the constructor and updateList. Changes the caller makes to that
 * list afterwards therefore show up only after a notify call.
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

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Doctor;
import ru.norvolin.medi.prod.service.NavigationManager;

public class OtherDoctorAdapter extends RecyclerView.Adapter<OtherDoctorAdapter.ViewHolder> {

    private ArrayList<Doctor> objects;
    private Context mContext;
    /**
     * Created in onCreateViewHolder, a new instance for each created holder; listeners read this
     * field at tap time.
     */
    private NavigationManager mNavigationManager;

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textName, textSpecName;
        private ImageView imagePhoto, imageInfo;
        private LinearLayout linItemDoctor, linLocation;

        ViewHolder(View parent) {
            super(parent);
            this.textName = parent.findViewById(R.id.textName);
            this.textSpecName = parent.findViewById(R.id.textSpecName);
            this.imageInfo = parent.findViewById(R.id.imageInfo);
            this.imagePhoto = parent.findViewById(R.id.imagePhoto);
            this.linItemDoctor = parent.findViewById(R.id.linItemDoctor);
            this.linLocation = parent.findViewById(R.id.linLocation);
        }

    }

    public OtherDoctorAdapter(Context mContext, ArrayList<Doctor> objects) {
        this.mContext = mContext;
        this.objects = objects;
    }

    @Override
    public OtherDoctorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_other_doctor, parent, false);
        mNavigationManager = new NavigationManager(mContext);
        return new OtherDoctorAdapter.ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public void onBindViewHolder(OtherDoctorAdapter.ViewHolder holder, int position) {
        final Doctor doctor = objects.get(position);
        // The name is shown as second, first and middle name separated by spaces, the same string
        // that is passed to the info screen.
        holder.textName.setText(String.format("%s %s %s", doctor.getSecond_name(), doctor.getFirst_name(), doctor.getMiddle_name()));
        holder.textSpecName.setText(doctor.getSpec_name());

        if (doctor.getPhoto() != null && !doctor.getPhoto().equals("")) {
            Picasso.with(mContext).load(doctor.getPhoto()).into(holder.imagePhoto);
        } else {
            // A recycled row drops the photo, shown or still loading, of the doctor it showed before.
            Picasso.with(mContext).cancelRequest(holder.imagePhoto);
            holder.imagePhoto.setImageResource(0);
        }

        // The info icon is shown only for doctors marked top by clinic, while the click listener
        // below is attached either way.
        if (doctor.getTopByClinic()) {
            holder.imageInfo.setVisibility(View.VISIBLE);
        } else {
            holder.imageInfo.setVisibility(View.GONE);
        }

        holder.imageInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info screen receives the formatted name under "name", the specialty under
                // "post" and the doctor id under "KEY_DOCTOR_ID", with its title taken from the
                // fragment_doctor_info string.
                Bundle arguments = new Bundle();
                arguments.putString("name", String.format("%s %s %s", doctor.getSecond_name(), doctor.getFirst_name(), doctor.getMiddle_name()));
                arguments.putString("post", doctor.getSpec_name());
                arguments.putInt("KEY_DOCTOR_ID", doctor.getId());

                mNavigationManager.startInfoDoctor(mContext.getResources().getString(R.string.fragment_doctor_info), arguments);
            }
        });

        holder.linLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Replaces the list reference instead of copying it, then redraws every row.
     */
    public void updateList(ArrayList<Doctor> objects) {
        this.objects = objects;
        notifyDataSetChanged();
    }
}
