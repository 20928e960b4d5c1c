/*
 * Puts an "any clinic" row in front of the clinic list. Position 0 uses the item_clinic_main
 * layout, and each later position shows objects[position - 1] in an item_clinic row.
 * getItemViewType marks rows as type 0 or 1, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder dispatches on the holder's type. The leading row selects clinic id -1 through
 * MakeAppointmentManager. Clinic rows behave as in ClinicAdapter: the link calls startMap, and the
 * row selects its clinic's id.
 */
package ru.norvolin.medi.prod.view.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.data.model.Clinic
import ru.norvolin.medi.prod.service.MakeAppointmentManager
import ru.norvolin.medi.prod.service.NavigationManager

class ClinicWithAnyAdapter(context: Context, clinics: ArrayList<Clinic>, startMap: (Clinic) -> Unit) : ClinicAdapter(context, clinics, startMap) {

    // One extra row at position 0 for the "any clinic" item
    override fun getItemCount() = objects.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        mNavigationManager = NavigationManager(mContext)
        when (viewType) {
            0 -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_clinic_main, parent, false)
                return ViewHolderMain(v)
            }
            1 -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_clinic, parent, false)
                return ViewHolderList(v)
            }
        }
        // A viewType other than 0 or 1 falls back to a clinic row.
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_clinic, parent, false)
        return ViewHolderList(v)
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0)
            return 0

        return 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            0 -> {
                bindMain(holder as ViewHolderMain)
            }

            1 -> {
                // Shifts by one for the leading row, so adapter position 1 binds objects[0] and
                // position 3 binds objects[2].
                bindList(holder as ViewHolderList, position - 1)
            }
        }
    }

    /**
     * This inner class and ViewHolderList below are separate types from the same-named ones in
     * ClinicAdapter. The casts in onCreateViewHolder and onBindViewHolder and the bind functions
     * below therefore use these, not the base ones.
     */
    inner class ViewHolderMain(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val relAnyDoctor = itemView.findViewById(R.id.relAnyDoctor) as RelativeLayout
    }

    fun bindMain(holder: ViewHolderMain) {
        holder.relAnyDoctor.setOnClickListener {
            MakeAppointmentManager.m().selectClinicId(-1)
        }
    }

    /**
     * Not an override, since it takes this class's ViewHolderList. It receives the list index
     * rather than the adapter position, and that index is also what the tag stores.
     */
    fun bindList(holder: ViewHolderList, position: Int) {
        val clinic = objects[position]
        if(clinic.name != "")
            holder.textClinic.text = clinic.name
        else
            holder.textClinic.text = ""

        if(clinic.address != "")
            holder.addressClinic.text = clinic.address
        else
            holder.addressClinic.text = ""

        holder.linkClinic.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startMap(clinic)
            }
        })

        holder.linClinic.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                MakeAppointmentManager.m().selectClinicId(clinic.id)
            }
        })

        holder.linClinic.tag = position
    }

    /**
     * With an empty list the adapter still shows the leading row, because the count is the list
     * size plus one.
     */
    override fun updateList(objects: ArrayList<Clinic>) {
        this.objects = objects
        notifyDataSetChanged()
    }

    inner class ViewHolderList(itemView : View) : RecyclerView.ViewHolder(itemView) {
        val textClinic = itemView.findViewById(R.id.textClinic) as TextView
        val addressClinic = itemView.findViewById(R.id.addressClinic) as TextView

        val linkClinic = itemView.findViewById(R.id.linkClinic) as TextView

        val linClinic = itemView.findViewById(R.id.linClinic) as ConstraintLayout
    }
}
