/*
 * Shows a list of clinics loaded from the local database, optionally narrowed to the ids passed in
 * arguments, and opens a map for the clinic the user taps. onAttach loads the list and builds the
 * adapter with a click callback into startMap. onCreateView then filters that same list object in
 * place and wires it into the RecyclerView, so onAttach must run first.
 */
package ru.norvolin.medi.prod.view.fragments.appointment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.data.model.Clinic
import ru.norvolin.medi.prod.network.apiResponse.UserData
import ru.norvolin.medi.prod.service.NavigationManager
import ru.norvolin.medi.prod.service.SingletoneData
import ru.norvolin.medi.prod.view.Adapters.ClinicAdapter
import ru.norvolin.medi.prod.view.Adapters.DividerItemDecorationDoctor
import ru.norvolin.medi.prod.view.fragments.ParentFragment

open class ClinicFragment: ParentFragment() {

    /**
     * The adapter and subclasses, which build their own adapter over it, use this list; it is
     * reassigned on each attach.
     */
    @JvmField
    var clinics = ArrayList<Clinic>()
    lateinit var clinicAdapter: ClinicAdapter
    var rv: RecyclerView? = null
    var currentClinic: Clinic? = null
    var userData: UserData? = null


    /**
     * Runs at construction, so userData holds the singleton's value at that moment, not at display
     * time.
     */
    init {
        userData = SingletoneData.getInstance().userData
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        clinics = dbMethods.getDBClinic()
        clinicAdapter = ClinicAdapter(mContext, clinics, fun(clinic: Clinic){startMap(clinic)})
    }

//    ---------- ---------- ---------- Основное ---------- ---------- ----------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_clinic, container, false)
        rv = view.findViewById(R.id.rvList)


        val args = arguments
        var listIds: ArrayList<Int>? = ArrayList<Int>()
        if (args != null) listIds = args.getIntegerArrayList("idClinic")


        // A missing or empty "idClinic" keeps every clinic. Otherwise database order is kept: ids
        // 1,2,3 with listIds [3,1] leave clinics 1 and 3.
        if ((listIds != null) && (listIds.size > 0)) {
            val buffer = ArrayList<Clinic>()
            // Copying first lets the list be cleared and refilled while keeping the same instance
            // that was handed to the adapter.
            buffer.addAll(clinics)
            clinics.clear()
            val count = buffer.size
            for (i in 0 until count ) if( (listIds.contains(buffer[i].id)) ) clinics.add( buffer[i] );
        }

        val llm: RecyclerView.LayoutManager = LinearLayoutManager(mContext)
        if (rv != null) rv!!.layoutManager = llm

        val itemAnimator = DefaultItemAnimator()
        if (rv != null) rv!!.itemAnimator = itemAnimator

        if (rv != null) rv!!.addItemDecoration(DividerItemDecorationDoctor(activity, mContext.resources.getDimension(R.dimen.base_padding_margin_1dp)))

        if (rv != null) rv!!.adapter = clinicAdapter

        return view

    }



//    ---------- ---------- ---------- Методы ---------- ---------- ----------

    protected fun startMap(it: Clinic) {
        // Stored before navigating; missing coordinates fall back to 0.0f.
        currentClinic = it

        val navigationManager = NavigationManager(requireContext())
        navigationManager.startMap(currentClinic?.name, currentClinic?.address, currentClinic?.latitude?: 0.0f, currentClinic?.longitude?: 0.0f)
    }

}
