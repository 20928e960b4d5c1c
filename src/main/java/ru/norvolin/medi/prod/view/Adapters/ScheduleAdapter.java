/*
 * Shows a schedule as a mixed list of date headers, clinic headers and plain entries, with each
 * row's layout chosen by the item's type. getItemViewType returns that type, onCreateViewHolder
 * inflates the matching holder, and onBindViewHolder switches on the same type to fill it. The
 * casts there rely on the type matching the holder created for it. Type 0 is a date header, type 1
 * a clinic header, and any other type gets the plain title and description layout. The constructor
 * and setItems copy the given items into the adapter's own list.
 */
package ru.norvolin.medi.prod.view.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Schedule;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ViewHolder> {
    private ArrayList<Schedule> objects = new ArrayList<>();
    private Context mContext;

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textTitle;
        private final TextView textDesc;

        ViewHolder(View parent) {
            super(parent);
            this.textTitle = parent.findViewById(R.id.titleId);
            this.textDesc = parent.findViewById(R.id.descId);
        }
    }

    /**
     * Extends ViewHolder so onCreateViewHolder can return any of the three holders through one
     * signature; onBindViewHolder casts back to the subclass to reach the header view.
     */
    class ViewHolderClinic extends ViewHolder {
        private final TextView textClinic;

        ViewHolderClinic(View parent) {
            super(parent);
            this.textClinic = parent.findViewById(R.id.clinicId);

        }
    }

    class ViewHolderDate extends ViewHolder {
        private final TextView textDate;

        ViewHolderDate(View parent) {
            super(parent);

            this.textDate = parent.findViewById(R.id.dateId);

        }
    }

    public ScheduleAdapter(Context mContext, ArrayList<Schedule> objects) {
        this.mContext = mContext;
        this.objects.addAll(objects);
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type decides both the layout that is inflated and the branch taken in
        // onBindViewHolder.
        return objects.get(position).getType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new ViewHolderDate(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule_date, parent, false));
            case 1:
                return new ViewHolderClinic(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule_clinic, parent, false));
            // Any type other than 0 or 1 uses the plain layout, but onBindViewHolder fills it only
            // for type 2, so other types keep the views as inflated.
            default:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule, parent, false);
                return new ViewHolder(v);

        }
    }

    @Override
    public int getItemCount() {
        // Возвращает количество объектов для отображения.
        return objects.size();
    }

    /**
     * Copies the new items into the owned list and redraws all rows.
     */
    public void setItems(ArrayList<Schedule> objects) {
        this.objects.clear();
        this.objects.addAll(objects);
        notifyDataSetChanged();
    }

    // вызываем, когда отображаем очередной объект
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Schedule schedule = objects.get(position);

        switch (schedule.getType()) {
            case 0:
                // The date is in seconds. Years are compared as formatted strings in the device
                // time zone and default locale. A date in the current year shows as "5 <month>,
                // <weekday>", and one from another year gets ", <year>" appended.
                Date date = new Date(schedule.getDate() * 1000);
                String pattern = "d MMMM, EEEE";
                DateFormat format = new SimpleDateFormat("yyyy");
                String currentYear = format.format(new Date());
                String dateYear = format.format(date);
                if (!currentYear.equals(dateYear))
                    pattern += ", yyyy";
                DateFormat pf = new SimpleDateFormat(pattern);
                ((ViewHolderDate) holder).textDate.setText(pf.format(date));
                break;
            case 1:
                ((ViewHolderClinic) holder).textClinic.setText(schedule.getClinic());
                break;
            case 2:
                holder.textTitle.setText(schedule.getTitle());
                holder.textDesc.setText(schedule.getDesc());
                break;
        }


    }
}
