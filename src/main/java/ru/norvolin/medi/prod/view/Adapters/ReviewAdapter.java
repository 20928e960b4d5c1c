/*
 * Shows reviews as chat bubbles, doctor answers in one view and patient reviews in the other, each
 * with a date label built from created_at. The adapter holds the caller's list by reference, in
 * both the constructor and setItems. The weekday and month name arrays loaded from resources feed
 * the label, and firstUpperCase capitalizes its first letter.
 */
package ru.norvolin.medi.prod.view.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Review;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder> {
    private ArrayList<Review> objects;
    private Context mContext;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one and by Calendar.MONTH, so seven weekday names
     * starting with Sunday and twelve month names are expected.
     */
    List<String> dayOfWeek, monthOfYear;

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textTime, textMessDoc, textMessPat;

        ViewHolder(View parent) {
            super(parent);
            this.textTime = parent.findViewById(R.id.textTime);
            this.textMessDoc = parent.findViewById(R.id.textMessDoc);
            this.textMessPat = parent.findViewById(R.id.textMessPat);
        }
    }

    public ReviewAdapter(Context mContext, ArrayList<Review> objects) {
        this.mContext = mContext;
        this.objects = objects;
        this.dayOfWeek = Arrays.asList(mContext.getResources().getStringArray(R.array.dayOfWeek));
        this.monthOfYear = Arrays.asList(mContext.getResources().getStringArray(R.array.monthOfYear));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_review, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Review review = objects.get(position);

        // Each branch shows one bubble and hides the other, so a recycled row shows only the
        // current review's side.
        if (review.getIsAnswer()) {
            holder.textMessDoc.setText(review.getText());
            holder.textMessDoc.setVisibility(View.VISIBLE);
            holder.textMessPat.setVisibility(View.GONE);
        } else {
            holder.textMessPat.setText(review.getText());
            holder.textMessPat.setVisibility(View.VISIBLE);
            holder.textMessDoc.setVisibility(View.GONE);
        }
        // The timestamp is in seconds, and a negative value leaves textTime empty. Unlike the
        // other adapters, this one uses the device time zone.
        if (review.getCreated_at() > -1) {
            Date date = new Date(review.getCreated_at() * 1000);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // The label always includes the year, e.g. "<weekday>, 5 <month> <year> ・ 09:07", and
            // firstUpperCase then raises the weekday's first letter.
            String text = dayOfWeek.get(calendar.get(Calendar.DAY_OF_WEEK) - 1) + ", " + calendar.get(Calendar.DAY_OF_MONTH) + " " +
                    monthOfYear.get(calendar.get(Calendar.MONTH)) + " " + calendar.get(Calendar.YEAR)
                    + " ・ " + String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            holder.textTime.setText(firstUpperCase(text));
        } else {
            holder.textTime.setText("");
        }
    }

    /**
     * Returns an empty string for null or empty input and otherwise upper-cases only the first
     * character.
     */
    public String firstUpperCase(String word) {
        if (word == null || word.isEmpty()) return "";
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    /**
     * Keeps the new list by reference instead of copying it, then redraws every row.
     */
    public void setItems(ArrayList<Review> objects) {
        this.objects = objects;
        notifyDataSetChanged();
    }
}
