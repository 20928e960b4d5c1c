/*
 * Shows a conversation of questions as chat bubbles: doctor answers in one bubble, patient
 * messages in another, and patient messages over 1500 characters in a separate long-message
 * container. onBindViewHolder picks one of the three views for each item and hides the other two,
 * then builds a time label from created_at in GMT+3. Messages from the current year show the
 * weekday in the label, and older ones show the year instead. firstUpperCase capitalizes the
 * label's first letter. The constructor and setItems copy the given items into the adapter's own
 * list.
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
import java.util.TimeZone;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Question;

public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.ViewHolder> {
    /**
     * The adapter's own list; items are copied in, so changes to the caller's list do not affect
     * the rows until setItems.
     */
    private ArrayList<Question> objects = new ArrayList<>();
    private Context mContext;
    /**
     * Looked up with Calendar.DAY_OF_WEEK minus one and with Calendar.MONTH, so seven weekday
     * names starting with Sunday and twelve month names are expected.
     */
    List<String> dayOfWeek, monthOfYear;

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textTime, textMessDoc, textMessPat;

        private final View textLongMessPatContainer;
        private final TextView textLongMessPat;

        ViewHolder(View parent) {
            super(parent);
            this.textTime = parent.findViewById(R.id.textTime);
            this.textMessDoc = parent.findViewById(R.id.textMessDoc);
            this.textMessPat = parent.findViewById(R.id.textMessPat);
            this.textLongMessPatContainer = parent.findViewById(R.id.textLongMessPatContainer);
            this.textLongMessPat = parent.findViewById(R.id.textLongMessPat);
        }
    }

    public QuestionAdapter(Context mContext, ArrayList<Question> objects) {
        this.mContext = mContext;
        this.objects.addAll(objects);
        this.dayOfWeek = Arrays.asList(mContext.getResources().getStringArray(R.array.dayOfWeek));
        this.monthOfYear = Arrays.asList(mContext.getResources().getStringArray(R.array.monthOfYear));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Question question = objects.get(position);

        // Each branch shows one view and hides the other two, so a recycled row never shows two
        // bubbles at once.
        if (question.getAnswer()) {
            holder.textMessDoc.setText(question.getText());
            holder.textMessDoc.setVisibility(View.VISIBLE);
            holder.textMessPat.setVisibility(View.GONE);
            holder.textLongMessPatContainer.setVisibility(View.GONE);
        } else {
            // Длинное сообщение ( в холдере другое отображение )
            if (question.getText().length() > 1500) {
                holder.textLongMessPat.setText(question.getText());
                holder.textLongMessPatContainer.setVisibility(View.VISIBLE);
                holder.textMessDoc.setVisibility(View.GONE);
                holder.textMessPat.setVisibility(View.GONE);
            } else {
                holder.textMessPat.setText(question.getText());
                holder.textMessPat.setVisibility(View.VISIBLE);
                holder.textMessDoc.setVisibility(View.GONE);
                holder.textLongMessPatContainer.setVisibility(View.GONE);
            }
        }
        // created_at is in seconds, and only values of zero or more set the label.
        if (question.getCreated_at() > -1) {
            Date date = new Date(question.getCreated_at()*1000);
            Calendar calendar = Calendar.getInstance();
            // The current year must be read before setTime overwrites it.
            int yearNow = calendar.get(Calendar.YEAR);
            calendar.setTime(date);
            // Switching the zone after setTime keeps the instant and recomputes the fields in
            // GMT+3. The year, day and time below are therefore read in that zone, while yearNow
            // comes from the device zone.
            calendar.setTimeZone(TimeZone.getTimeZone("GMT+3"));

            String yearText = "";
            String dayOfWeekText = "";

            int year = calendar.get(Calendar.YEAR);
            //если год не совпадает текущим
            if(year != yearNow ){
                // For another year the label becomes "5 <month> <year> г., 09:07". For the current
                // year it becomes "<Weekday>, 5 <month>, 09:07", with the weekday lowercased here
                // and its first letter raised again by firstUpperCase.
                yearText =  String.format(" %02d г.",calendar.get(Calendar.YEAR));
            } else {
                dayOfWeekText = String.format("%s, ",dayOfWeek.get(calendar.get(Calendar.DAY_OF_WEEK) - 1).toLowerCase());
            }

            holder.textTime.setText(firstUpperCase ( dayOfWeekText + calendar.get(Calendar.DAY_OF_MONTH) + " "
                    + monthOfYear.get(calendar.get(Calendar.MONTH)) + yearText + ", "
                    + String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))) );
        }
    }
    /**
     * Returns an empty string for null or empty input and otherwise upper-cases only the first
     * character, leaving the rest as is.
     */
    private String firstUpperCase(String word){
        if(word == null || word.isEmpty()) return "";
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    /**
     * Copies the new items into the owned list and redraws all rows.
     */
    public void setItems(ArrayList<Question> objects) {
        this.objects.clear();
        this.objects.addAll(objects);
        notifyDataSetChanged();
    }
}
