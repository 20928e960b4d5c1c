/*
 * Shows a list of clinics in a RecyclerView, one item_clinic row per Clinic in objects.
 * onCreateViewHolder inflates the row, and onBindViewHolder hands it to bindList. bindList fills
 * in the name and address and sets up two taps: the link text passes the clinic to the startMap
 * callback, and the row itself selects the clinic's id through MakeAppointmentManager. updateList
 * swaps in a new list and redraws every row.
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

open class ClinicAdapter(var mContext: Context, var objects: ArrayList<Clinic>, val startMap: (Clinic) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rebuilt from mContext on each onCreateViewHolder call, so reading it before the first row
     * has been created throws.
     */
    lateinit var mNavigationManager: NavigationManager

    override fun getItemCount() = objects.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        mNavigationManager = NavigationManager(mContext)

        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_clinic, parent, false)
        return ViewHolderList(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder here only builds ViewHolderList, and the
        // adapter position is the same as the index into objects.
        bindList(holder as ViewHolderList, position)
    }

    inner class ViewHolderMain(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val relAnyDoctor = itemView.findViewById(R.id.relAnyDoctor) as RelativeLayout
    }

    fun bindMain(holder: ViewHolderMain) {
        holder.relAnyDoctor.setOnClickListener {
            // Selects -1 in place of a real clinic id.
            MakeAppointmentManager.m().selectClinicId(-1)
        }
    }

    fun bindList(holder: ViewHolderList, position: Int) {
        val clinic = objects[position]
        // An empty name or address is set too, so a recycled row keeps no text of the clinic it
        // showed before.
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

        // The tag is the index into objects of the clinic this row shows.
        holder.linClinic.tag = position
    }
    open fun updateList(objects: ArrayList<Clinic>) {
        // The adapter keeps the passed list itself rather than a copy, so later changes to that
        // list appear only after another notify call.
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
