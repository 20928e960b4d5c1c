/*
 * Shows a searchable list of doctors, read from the local database by the ids in the "idDoctor"
 * argument, for making an appointment. The "KEY_WAY" mode picks one of two setups. WAY_DOCTOR
 * builds a speciality filter grouped by area and uses the adapter's SORT view type. Any other mode
 * puts a null "no doctor" row at the head of the list and hides the filter header. The search
 * watcher and the speciality tap handler each store their criterion in a field and call
 * updateFilteredDoctors, which rebuilds filteredDoctors from allDoctors with both criteria and
 * pushes it to the adapter. toggleSpecFilterVisibility swaps the doctor list for the speciality
 * list, and noResult swaps the doctor list for the empty-state text.
 */
package ru.norvolin.medi.prod.view.fragments.appointment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Area;
import ru.norvolin.medi.prod.data.model.Doctor;
import ru.norvolin.medi.prod.data.model.Speciality;
import ru.norvolin.medi.prod.network.apiResponse.UserData;
import ru.norvolin.medi.prod.service.MakeAppointmentManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.Activity.ParentActivity;
import ru.norvolin.medi.prod.view.Adapters.DoctorsAdapter;
import ru.norvolin.medi.prod.view.Adapters.RecyclerItemClickListener;
import ru.norvolin.medi.prod.view.Adapters.SpecialitiesAdapter;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

public class DoctorFragment extends ParentFragment {
    private DoctorsAdapter doctorsAdapter;
    private UserData.AppointmentMode appointmentMode;

    UserData userData = SingletoneData.getInstance().getUserData();

    private ImageView imageSearchCancel;
    public EditText editSearch;
    private TextView textNoResult;
    private RecyclerView rvDoctors;

    private View relSpecialtyFilterHeader; //заголовок фильтра (название специальности и стрелка раскрытия фильтра)
    private TextView textSelectedSpecialty;
    private ImageView imgSpecHeaderArrow;
    private RecyclerView rvSpecialitiesList;
    /**
     * Flat list behind the speciality filter: an "all specialities" item first, then for each area
     * a header followed by its specialities. Tap positions from the speciality RecyclerView index
     * straight into this list, so its order must match the adapter's.
     */
    ArrayList<SpecialitiesAdapter.SpecialityListItem> specItems = new ArrayList<>();

    /**
     * filteredDoctors is what the adapter shows after each update; allDoctors is the unfiltered
     * source and, outside WAY_DOCTOR mode, also holds the leading null row.
     */
    ArrayList<Doctor> filteredDoctors = new ArrayList<>();
    ArrayList<Doctor> allDoctors = new ArrayList<>();
    /**
     * 0 means no speciality filter; a tap sets it to the chosen speciality's id, or back to 0 for
     * the "all" item.
     */
    private int specialityIdForFilter = 0;
    /**
     * Lower-cased search text; the empty string passes every doctor because contains("") is true.
     */
    private String docFilterText = "";

    public static DoctorFragment newInstance() {
        return new DoctorFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_doctor, container, false);

        // Resets the doctor id held by the shared appointment manager before the new list is
        // built.
        MakeAppointmentManager.m().clearDoctorId();
        Bundle args = getArguments();
        // The fragment must be created with arguments holding "idDoctor" and "KEY_WAY";
        // getArguments() is used here without a null check.
        ArrayList<Integer> idDoctor =  args.getIntegerArrayList("idDoctor");
        appointmentMode = (UserData.AppointmentMode) args.get("KEY_WAY");

        // Has to run before anything below, because the filter setup, the adapter wiring and
        // noResult all use the view fields it fills.
        initViews(view);

        allDoctors = dbMethods.getDBDoctor(idDoctor);
        if (appointmentMode == UserData.AppointmentMode.WAY_DOCTOR) {
            // Listeners go on first; configureSpecFilter then fills specItems, which the tap
            // handler reads when it fires.
            configureSpecFilterListeners(); // обработчики событий фильтра специальность
            configureSpecFilter(); // настройка фильтра специальность

            // интерфейс с подсказками для сортировки
            doctorsAdapter = new DoctorsAdapter(mContext, allDoctors, DoctorsAdapter.TYPESVIEW.SORT, new DoctorsAdapter.OnCompleteBase() {
                @Override
                public void onFail(int errorCode) {
                    DoctorFragment.this.onFail(errorCode);
                }
            });
            // Top padding with clipToPadding off moves the first doctor down, but rows can still
            // scroll through the padded band.
            int topMargin = (int) mContext.getResources().getDimension(R.dimen.frag_doctor_block_top_margin);
            rvDoctors.setPadding(0, topMargin, 0, 0);
            rvDoctors.setClipToPadding(false);
        } else {
            // The null entry at index 0 is the "no doctor" row; updateFilteredDoctors adds it back
            // on every rebuild and never filters it.
            allDoctors.add(0, null); // фикт док для вывода "без врача"

            doctorsAdapter = new DoctorsAdapter(mContext, allDoctors, DoctorsAdapter.TYPESVIEW.ANY, new DoctorsAdapter.OnCompleteBase() {
                @Override
                public void onFail(int errorCode) {
                    DoctorFragment.this.onFail(errorCode);
                }
            });

            relSpecialtyFilterHeader.setVisibility(View.GONE);
        }

        // The adapter was given allDoctors itself; from the first updateList call on, it works
        // from filteredDoctors.
        filteredDoctors.addAll(allDoctors);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        rvDoctors.setLayoutManager(mLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        rvDoctors.setItemAnimator(itemAnimator);
        rvDoctors.setAdapter(doctorsAdapter);

        // setText("") fires the text watcher, which re-filters with empty text and hides this
        // button again.
        imageSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageSearchCancel.setVisibility(View.GONE);
                editSearch.setText("");
                docFilterText = "";
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
                }
            }
        });

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Lower-cased with the default locale, the same as the name in
                // updateFilteredDoctors, so matching ignores case.
                docFilterText = editable.toString().toLowerCase(Locale.getDefault());
                updateFilteredDoctors(); //доктора

                if (editable.length() > 0) {
                    imageSearchCancel.setVisibility(View.VISIBLE);
                } else {
                    imageSearchCancel.setVisibility(View.GONE);
                }
            }
        });

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the search action is consumed, and it just hides the keyboard; filtering
                // has already happened in the watcher.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    ParentActivity.hideSoftKeyboard(getActivity()); //скрыть клавиатуру
                    return true;
                }
                return false;
            }
        });

        // Outside WAY_DOCTOR mode, allDoctors always holds the null row, so this is never true
        // there; the list shows at least the "no doctor" row.
        noResult(allDoctors.isEmpty());
        return view;
    }

    //Обновление списка врачей
    private void updateFilteredDoctors() {
        // Rebuilt from scratch on each call, so both criteria are always applied together to the
        // full list.
        filteredDoctors.clear();

        // Counts the rows that are always present. If nothing else is added, the size equals
        // startIndex and the empty state shows. Example: in "any" mode a search matching nobody
        // leaves [null], size 1 == startIndex 1, so noResult(true).
        int startIndex = 0;

        if (appointmentMode != UserData.AppointmentMode.WAY_DOCTOR) {
            filteredDoctors.add(null);
            startIndex++;
        }

        for (Doctor doctor : allDoctors) {
            //Пустой элемент "без врача" не фильтруется
            if (null == doctor) continue;

            // Name in "second first middle" order; the search is a substring match anywhere in it,
            // so "van" matches a doctor whose second name is "Ivanov".
            String fio = String.format("%s %s %s",
                    doctor.getSecond_name(),
                    doctor.getFirst_name(),
                    doctor.getMiddle_name());

            // A doctor is added only if it passes the speciality check and its name contains the
            // search text.
            boolean passDoctor = true;

            // фильтр по специализации
            if (specialityIdForFilter != 0
                    && specialityIdForFilter != doctor.getSpec_id()) {
                passDoctor = false;
            }

            // фильтр по фио
            if (passDoctor && fio.toLowerCase(Locale.getDefault()).contains(docFilterText)) {
                filteredDoctors.add(doctor);
            }
        }

        // перерисовка списка врачей
        doctorsAdapter.updateList(filteredDoctors);
        // Compares against startIndex rather than checking isEmpty, so the lone "no doctor" row
        // still counts as no result.
        noResult(filteredDoctors.size() == startIndex);
    }

    /**
     * Настройка фильтра спецэиальность
     */
    private void configureSpecFilter() {

        // With no doctors, no items or adapter are set, and the header keeps the text from its
        // layout.
        if(allDoctors == null || allDoctors.isEmpty()){
            return;
        }

        // Загрузка специальностей
        SparseArray<Area> specReferences = dbMethods.getSpeciality(allDoctors);

        // создание списка для отображения фильтра специальностей
        String allSpecTitle = mContext.getResources().getString(R.string.fragment_doctor_filter_spec);
        // Added first, so position 0 of the filter list is always the "all specialities" item.
        specItems.add(new SpecialitiesAdapter.ItemAllSpec(allSpecTitle)); // специальность по-умолчанию (все специальности)

        // Walks the SparseArray by index; its keys are kept in ascending order, so areas appear in
        // ascending key order.
        for (int i = 0; i < specReferences.size(); i++) {

            Area area = specReferences.get(specReferences.keyAt(i));
            specItems.add(new SpecialitiesAdapter.ItemSpecHeader(area.getName())); // заголовок раздела

            // Sorts the area's own speciality list in place by name, using String.compareTo:
            // case-sensitive, code-unit order.
            Collections.sort(area.getSpecialities(), new Comparator<Speciality>() {
                @Override
                public int compare(Speciality speciality, Speciality t1) {
                    return speciality.getSpecName().compareTo(t1.getSpecName());
                }
            });

            for (Speciality spec : area.getSpecialities()) {
                specItems.add(new SpecialitiesAdapter.ItemSpeciality(spec)); // специальность
            }
        }

        // установка заголовка фильтра
        textSelectedSpecialty.setText(allSpecTitle);
        // If any item is already marked selected, the first one's title replaces the "all" title
        // set just above.
        for (SpecialitiesAdapter.SpecialityListItem item : specItems) {
            if (item.isSelected()) {
                String title = item.getTitle();
                textSelectedSpecialty.setText(title);
                break;
            }
        }

        // Создание recyclerView фильтра специальностей
        SpecialitiesAdapter adapter = new SpecialitiesAdapter(specItems);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

        // The list stays hidden until the header is tapped, which is handled by
        // toggleSpecFilterVisibility.
        rvSpecialitiesList.setAdapter(adapter);
        rvSpecialitiesList.setLayoutManager(layoutManager);
        rvSpecialitiesList.setItemAnimator(itemAnimator);
    }

    /**
     * Обработчики событий для фильтра специальностей
     */
    private void configureSpecFilterListeners() {
        // клик по заголовку фильтра
        relSpecialtyFilterHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSpecFilterVisibility();
            }
        });

        // обработчик тапа по списку специальностей
        rvSpecialitiesList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), rvSpecialitiesList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // снятие выделения с текущей специальности
                for(SpecialitiesAdapter.SpecialityListItem item : specItems) {
                    // This runs before the header check, so a tap on an area header also clears
                    // every selection while the current filter id is kept.
                    if (item instanceof SpecialitiesAdapter.SetSelectable) {
                        SpecialitiesAdapter.SetSelectable setSelectableItem = (SpecialitiesAdapter.SetSelectable) item;
                        setSelectableItem.setSelected(false);
                    }
                }

                // выделение выбранной специальности
                SpecialitiesAdapter.SpecialityListItem item = specItems.get(position);
                // Headers are not choices; only the "all" item and speciality items change the
                // filter.
                if (!item.isHeader()) {
                    Speciality spec = item.getSpeciality();
                    // The "all" item has no speciality, which gives 0 and turns the speciality
                    // filter off.
                    specialityIdForFilter = (null != spec) ? spec.getId() : 0;
                    textSelectedSpecialty.setText(item.getTitle());
                    // Closes the list first; its noResult call uses the old filtered list, and
                    // updateFilteredDoctors then sets the empty state for the new one.
                    toggleSpecFilterVisibility();
                    updateFilteredDoctors();

                    if (item instanceof SpecialitiesAdapter.SetSelectable) {
                        SpecialitiesAdapter.SetSelectable setSelectableItem = (SpecialitiesAdapter.SetSelectable) item;
                        setSelectableItem.setSelected(true);
                    }
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
    }

    /**
     * Показать / скрыть фильтр специальностей
     */
    private void toggleSpecFilterVisibility() {
        // Exactly one of the two lists is visible at a time. The empty-state check below runs only
        // when the doctor list is back in view.
        if (rvSpecialitiesList.getVisibility() == View.GONE) {
            rvDoctors.setVisibility(View.GONE);
            rvSpecialitiesList.setVisibility(View.VISIBLE);
            imgSpecHeaderArrow.setImageResource(R.drawable.ic_arrow_up_black);
        } else {
            rvDoctors.setVisibility(View.VISIBLE);
            rvSpecialitiesList.setVisibility(View.GONE);
            imgSpecHeaderArrow.setImageResource(R.drawable.ic_arrow_down_black);
        }

        // отображение блока "нет данных"
        if (rvSpecialitiesList.getVisibility() == View.GONE) noResult(filteredDoctors.isEmpty());
    }

    /**
     * Binds every view field used by the rest of the fragment; it must run before any of them is
     * touched.
     */
    private void initViews(View view) {
        editSearch = view.findViewById(R.id.editSearch);
        imageSearchCancel = view.findViewById(R.id.imageSearchCancel);
        rvDoctors = view.findViewById(R.id.rvList);

        rvSpecialitiesList = view.findViewById(R.id.rvSpecialityList);
        relSpecialtyFilterHeader = view.findViewById(R.id.relSpecialtyFilterHeader);
        textSelectedSpecialty = view.findViewById(R.id.textSelectedSpecialty);
        imgSpecHeaderArrow = view.findViewById(R.id.imgSpecHeaderArrow);
        textNoResult = view.findViewById(R.id.textNoResult);
    }

    //скрыть блоки
    public void noResult(Boolean no) {
        // Shows either the doctor list or the "no result" text, never both.
        if (no) {
            rvDoctors.setVisibility(View.GONE);
            textNoResult.setVisibility(View.VISIBLE);
        } else {
            rvDoctors.setVisibility(View.VISIBLE);
            textNoResult.setVisibility(View.GONE);
        }
    }
}
