/*
 * Same clinic list and map behaviour as its parent, but shown through a different adapter.
 */
package ru.norvolin.medi.prod.view.fragments.appointment

import android.content.Context

import ru.norvolin.medi.prod.data.model.Clinic
import ru.norvolin.medi.prod.view.Adapters.ClinicWithAnyAdapter

class ClinicWithAnyFragment: ClinicFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Must follow super.onAttach, which loads clinics, and replaces the adapter built there.
        clinicAdapter = ClinicWithAnyAdapter(mContext, clinics, fun(clinic: Clinic){startMap(clinic)})
    }

}
