package ru.norvolin.medi.prod.view.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.FreeIntervals;
import ru.norvolin.medi.prod.data.model.Intervals;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.BaseMethods;

public class TimeAdapter extends RecyclerView.Adapter<TimeAdapter.ViewHolder> {


    private Context mContext;
    /**
     * The slots on screen, one row each, in adapter-position order.
     */
    private ArrayList<FreeIntervals> objects;
    /**
     * All intervals; a slot finds its own through its getNum() index.
     */
    private ArrayList<Intervals> intervals;
    private NavigationManager mNavigationManager;
    /**
     * Row drawn as active; set from the constructor and replaced on every tap.
     */
    private int pos;

    /**
     * Fetched once when the adapter is built; clicks write begin and end into this same instance.
     */
    private UserData userData = SingletoneData.getInstance().getUserData();

    public TimeAdapter(Context context, ArrayList<FreeIntervals> freeInterval, ArrayList<Intervals> intervals, int pos) {
        this.mContext = context;
        this.objects = freeInterval;
        this.intervals = intervals;
        this.pos = pos;
    }

    public TimeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_time, parent, false);
        // Created here because onCreateViewHolder runs before any click can happen; each new
        // holder replaces the field with a fresh instance.
        mNavigationManager = new NavigationManager(mContext);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final FreeIntervals freeIntervals = objects.get(position);
        holder.textTime.setText(freeIntervals.getTime());
        // The position is stored as a tag so the click handler reads the tapped row from the view
        // itself.
        holder.textTime.setTag(position);

        holder.textTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps are ignored entirely: no highlight, no data change and no
                // navigation.
                if(!BaseMethods.hasConnection(mContext)) return;
                pos = (int) v.getTag();
                // Calls notifyDataSetChanged with the same lists, so every visible row rebinds
                // against the new pos and the old highlight is cleared.
                updateList(objects,intervals);
                // Example: a slot whose getNum() is 3 stores intervals.get(3)'s begin and end,
                // whatever its row position is.
                userData.setBegin(intervals.get(freeIntervals.getNum()).getBegin());
                userData.setEnd(intervals.get(freeIntervals.getNum()).getEnd());
                Log.d("TEST", "1#"+intervals.get(freeIntervals.getNum()).getBegin());
                // Applied directly as well because the rebind requested above happens later.
                v.setBackgroundResource(R.drawable.st_time_style_active);
                ((TextView) v).setTextColor(mContext.getResources().getColor(R.color.colorDarkishBlue));
                mNavigationManager.startRequestConfirm();

                SingletoneData.getInstance().setTimePosition(position);

            }
        });


        // Example: with pos 2, only row 2 gets the active style; -1 matches no row because
        // positions start at 0. Both branches set the background and the color, so a recycled view
        // never keeps another row's highlight.
        if(pos!=-1 && pos == position){
            holder.textTime.setBackgroundResource(R.drawable.st_time_style_active);
            holder.textTime.setTextColor(mContext.getResources().getColor(R.color.colorDarkishBlue));
        } else {
            holder.textTime.setBackgroundResource(R.drawable.st_time_style);
            holder.textTime.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
        }


    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView textTime;

        ViewHolder(View itemView) {
            super(itemView);
            textTime = (TextView) itemView.findViewById(R.id.textTime);

        }
    }

    /**
     * Swaps in the given lists by reference and redraws every row.
     */
    public void updateList(ArrayList<FreeIntervals> freeIntervals, ArrayList<Intervals> intervalsAll) {
        objects = freeIntervals;
        intervals = intervalsAll;
        notifyDataSetChanged();
    }

}
