/*
 * Shows a flat list of speciality rows mixed with section headers, each supplied as a
 * SpecialityListItem. The item's isHeader() picks the view type, and the view type picks the
 * layout. Binding writes the title and, for non-header rows only, shows or hides a checkmark from
 * isSelected(). Selection lives in the item objects through SetSelectable; the adapter only reads
 * it, so whoever changes a selection must also ask the adapter to redraw. The constructor copies
 * the given entries into the adapter's own list, so later changes to the caller's list are not
 * shown.
 */
package ru.norvolin.medi.prod.view.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Speciality;

public class SpecialitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The common contract for every row: headers report no speciality and are never selected,
     * while the other rows may carry a Speciality or null.
     */
    public interface SpecialityListItem{
      boolean isHeader();
      boolean isSelected();
      String getTitle();
      Speciality getSpeciality();
    }
    /**
     * Kept apart from SpecialityListItem so that only rows which can really be ticked
     * (ItemSpeciality and ItemAllSpec) expose a setter; ItemSpecHeader does not implement it.
     */
    public interface SetSelectable{
        void setSelected(boolean value);
    }

    private static final int SPEC_TYPE_HEADER = 0;
    private static final int SPEC_TYPE_ITEM = 1;

    /**
     * Owned by the adapter; filled only once, by the constructor.
     */
    private ArrayList<SpecialityListItem> specialityItems = new ArrayList<>();

    /**
     * A row backed by a Speciality; its title comes from the speciality's getSpecName() and it
     * starts unticked.
     */
    public static class ItemSpeciality implements SpecialityListItem, SetSelectable{
        private Speciality speciality;
        private boolean selected = false;

        public ItemSpeciality(Speciality speciality) {
            this.speciality = speciality;
        }
        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        @Override
        public String getTitle() {
            return speciality.getSpecName();
        }

        @Override
        public Speciality getSpeciality() {
            return speciality;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * A section title row: isHeader() is true, so onBindViewHolder never touches its checkmark.
     */
    public static class ItemSpecHeader implements SpecialityListItem{
        private String title;

        public ItemSpecHeader(String title) {
            this.title = title;
        }

        @Override
        public boolean isHeader() {
            return true;
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public Speciality getSpeciality() {
            return null;
        }

    }

    /**
     * A row with a title but no Speciality; unlike ItemSpeciality it starts ticked, so its
     * checkmark is visible on the first bind.
     */
    public static class ItemAllSpec implements SpecialityListItem,SetSelectable{
        private boolean selected = true;
        private String title;

        public ItemAllSpec(String title) {
            this.title = title;
        }

        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public Speciality getSpeciality() {
            return null;
        }

        @Override
        public void setSelected(boolean value) {
            selected = value;
        }
    }

    /**
     * The entries are copied into the adapter's own list instead of keeping the caller's
     * reference.
     */
    public SpecialitiesAdapter(ArrayList<SpecialityListItem> data) {
        specialityItems.clear();
        specialityItems.addAll(data);
    }


    @Override
    public int getItemViewType(int position) {
        // Example: an ItemSpecHeader gives SPEC_TYPE_HEADER (0), while ItemSpeciality and
        // ItemAllSpec both give SPEC_TYPE_ITEM (1).
        if(!specialityItems.get(position).isHeader()){
            return SPEC_TYPE_ITEM;
        }else {
            return SPEC_TYPE_HEADER;
        }
    }

    @Override
    public int getItemCount() {
        return specialityItems.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view;

        switch (viewType){
            case SPEC_TYPE_HEADER:
                // Both layouts are wrapped in the same holder type, so each must contain
                // R.id.textSpin; R.id.imageSpin is only used for non-header rows.
                view = LayoutInflater.from(context).inflate(R.layout.item_spinner_main, parent, false);
                return new SpecItemViewHolder(view);
            default:
                view = LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false);
                return new SpecItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SpecialityListItem singleItem = specialityItems.get(position);
        // The cast holds because onCreateViewHolder returns a SpecItemViewHolder for every view
        // type.
        SpecItemViewHolder specItemViewHolder = (SpecItemViewHolder) holder;
        specItemViewHolder.textTitle.setText(singleItem.getTitle());
        // Headers skip this block, so their checkmark view, if the layout has one, is left
        // unchanged.
        if (!singleItem.isHeader()){
            // GONE rather than INVISIBLE, so an unticked row does not keep space for the
            // checkmark.
            int visible = singleItem.isSelected()?View.VISIBLE:View.GONE;
            specItemViewHolder.checkmark.setVisibility(visible);
        }
    }

    class SpecItemViewHolder extends RecyclerView.ViewHolder{
        private View checkmark;
        private TextView textTitle;

        SpecItemViewHolder(View itemView) {
            super(itemView);
            textTitle = (TextView) itemView.findViewById(R.id.textSpin);
            checkmark = itemView.findViewById(R.id.imageSpin);
        }
    }

}
