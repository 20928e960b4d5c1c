/*
 * Shows the current patient's journal list with pull-to-refresh and a button that opens the note
 * screen. Server calls (getJournalOf in onStart and didChangedUser, getJournal on refresh) only
 * report success; constructJournaFromCache then reads the local cache and pushes the rows into the
 * adapter. updateMakeAppointmentVisibility switches between an online state (button and empty-list
 * text) and an offline state (offline texts plus cached rows). The connectivity callbacks just
 * call it. onStart touches views found in onCreateView, so it relies on that having run first.
 */
package ru.norvolin.medi.prod.view.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ru.norvolin.medi.prod.R;
import ru.norvolin.medi.prod.data.model.Journal;
import ru.norvolin.medi.prod.network.JSONMethods;
import ru.norvolin.medi.prod.service.NavigationManager;
import ru.norvolin.medi.prod.service.SingletoneData;
import ru.norvolin.medi.prod.view.Adapters.JournalAdapter;
import ru.norvolin.medi.prod.view.BaseMethods;
import ru.norvolin.medi.prod.view.fragments.ParentFragment;

/**
 * Implements OnCompleteInt so the fragment itself receives the getJournalOf results in onSuccess
 * and onFail.
 */
public class JournalFragment extends ParentFragment implements UpdatedFragment, JSONMethods.OnCompleteInt {

    NavigationManager navigationManager;

    TextView textMakeRecept; // Текст кнопки "Оставить заявку"
    ImageView imageMakeRecept; // Иконка кнопки "Оставить заявку"
    LinearLayout linMakeRecept; // Кнопка "Оставить заявку"
    TextView textNoJournal;
    TextView textNoJournalOffline; // Текст информация об отсутсвии журнала именьений
    TextView textNoJournalOfflineTel; // Текст информация об отсутсвии журнала именьений

    private RecyclerView mRecyclerView;
    JournalAdapter journalAdapter;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * The adapter starts with this empty list. constructJournaFromCache later replaces the field
     * and passes the new list through setItems.
     */
    ArrayList<Journal> journals = new ArrayList<>();

    // Каждый раз при открытие окно мы проверяем наличие подключение
    @Override
    public void onStart() {
        super.onStart();

        // The button disables itself on click before navigating, so it is re-enabled here each
        // time the screen starts.
        linMakeRecept.setEnabled(true);
        // Проверяем подлюключение
        if (BaseMethods.hasConnection(getActivity())) {
            swipeRefresh.setRefreshing(true);
            jsonMethods.getJournalOf(SingletoneData.getInstance().getCurrentPatientId(), false, this);
        }
        updateMakeAppointmentVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_journal, container, false);
        navigationManager = new NavigationManager(mContext);

        textMakeRecept = v.findViewById(R.id.textMakeRecept);
        imageMakeRecept = v.findViewById(R.id.imageMakeRecept);

        textNoJournal = v.findViewById(R.id.textNoJournal);

        swipeRefresh = v.findViewById(R.id.journal_swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                uploadFromServer();
            }
        });

        textNoJournalOffline = v.findViewById(R.id.textNoJournalOffline);
        textNoJournalOfflineTel = v.findViewById(R.id.textNoJournalOfflineTel);

        mRecyclerView = v.findViewById(R.id.rvList);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        mRecyclerView.setItemAnimator(itemAnimator);

        // Errors reported by the adapter go through the fragment's onFail, which delegates to the
        // parent.
        journalAdapter = new JournalAdapter(mContext, journals, new JournalAdapter.OnCompleteBase() {
            @Override
            public void onFail(int errCode) {
                JournalFragment.this.onFail(errCode);
            }
        });
        mRecyclerView.setAdapter(journalAdapter);

        // Кнопка оставить заявку
        linMakeRecept = v.findViewById(R.id.linMakeRecept);
        linMakeRecept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeated taps while the note screen opens; onStart turns it
                // back on.
                linMakeRecept.setEnabled(false);
                navigationManager.startNote();

            }
        });

        return v;
    }


    private void uploadFromServer() {
        // Если не было подключения сразу же выходим
        if (!(BaseMethods.hasConnection(mContext))) {
            // When offline, this shows the offline texts, redraws from the cache and stops the
            // spinner.
            updateMakeAppointmentVisibility();
            return;
        }

        swipeRefresh.setRefreshing(true);
        // On success the list is re-read from the cache, which also stops the spinner.
        jsonMethods.getJournal(true, new JSONMethods.OnCompleteVoid() {
            @Override
            public void onSuccess() {
                constructJournaFromCache();
            }

            @Override
            public void onFail(int errCode) {
                // The error is passed to the parent first. The visibility refresh then also turns
                // the spinner off.
                JournalFragment.this.onFail(errCode);
                updateMakeAppointmentVisibility();
            }
        });
    }

    /** Делаем отображение кнопки */
    private void updateMakeAppointmentVisibility() {
        // Если есть подключение то говорим что кнопка видима
        if (BaseMethods.hasConnection(getActivity())) {
            // The empty-list text depends on the journals list currently held, which only changes
            // when the cache is reread.
            linMakeRecept.setVisibility(View.VISIBLE);
            if (journals.size() == 0) {
                textNoJournal.setVisibility(View.VISIBLE);
            } else {
                textNoJournal.setVisibility(View.GONE);
            }
            textNoJournalOffline.setVisibility(View.GONE);
            textNoJournalOfflineTel.setVisibility(View.GONE);
        } else {
            // Скрываем кнопку
            linMakeRecept.setVisibility(View.GONE);
            // Скрываем текст об отсутствии записей
            textNoJournal.setVisibility(View.GONE);
            // Показываем Нет данных, подключитесь к интернету
            textNoJournalOffline.setVisibility(View.VISIBLE);
            textNoJournalOfflineTel.setVisibility(View.VISIBLE);
            // Пытаемся вывести данные с кэша
            constructJournaFromCache();
        }
        // Runs in both branches, so any refresh spinner is stopped whenever visibility is
        // recomputed.
        swipeRefresh.setRefreshing(false);
    }


    @Override
    public void didChangedUser() {
        if (BaseMethods.hasConnection(getActivity())) {
            swipeRefresh.setRefreshing(true);
            // The result arrives in onSuccess or onFail below, like the request made in onStart.
            jsonMethods.getJournalOf(SingletoneData.getInstance().getCurrentPatientId(), true, this);
        } else {
            // Без подключения данные берём с кэша
            constructJournaFromCache();
        }
    }

    private void constructJournaFromCache() {
        // Reads the cached journal from the database and replaces the field.
        journals = dbMethods.getDBJournal(false);
        // Вставляем данные в список
        if (journals.size() == 0) {
            // Записей нет
            mRecyclerView.setVisibility(View.GONE);
            // With no entries the swipe container is hidden too, so pull-to-refresh stays
            // unavailable until a later reload finds data. The empty-list texts are not changed
            // here.
            swipeRefresh.setVisibility(View.GONE);
        } else {
            swipeRefresh.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // Скрываем что нет
            textNoJournal.setVisibility(View.GONE);
            textNoJournalOffline.setVisibility(View.GONE);
            textNoJournalOfflineTel.setVisibility(View.GONE);
            // Обновляем список
            journalAdapter.setItems(journals);
        }

        // Stops the spinner whether or not entries were found.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void didConnectedToInternet() {
        updateMakeAppointmentVisibility();
    }

    @Override
    public void didDisconnectedFromInternet() {
        updateMakeAppointmentVisibility();
    }

    @Override
    public void onSuccess(int countJournal) {
        // The count is not used; the list is always rebuilt from the cache.
        constructJournaFromCache();
    }

    @Override
    public void onFail(int errCode) {
        super.onFail(errCode);
    }

}
