/*
 * Shows the details of one booked visit, passed in the fragment arguments as a Journal under
 * "key_journal", and lets the user open the doctor's info, see the clinic on a map, start a
 * consultation call or cancel the visit. onCreateView binds the views, fills them from the
 * journal, looks up the clinic and node records through dbMethods and builds the date range text.
 * The click listeners read journal, clinic, appointId and currentPatientId only when clicked, so
 * they work even though they are attached before the journal is loaded. The connectivity callbacks
 * and onViewCreated all call onlineOffline, which decides whether the cancel row is shown.
 * Cancelling asks for confirmation in a dialog and then sends the request through jsonMethods.
 */
package ru.norvolin.medi.prod.view.fragments.menu

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.squareup.picasso.Picasso
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.data.model.Clinic
import ru.norvolin.medi.prod.data.model.Journal
import ru.norvolin.medi.prod.data.model.Node
import ru.norvolin.medi.prod.network.JSONMethods
import ru.norvolin.medi.prod.network.apiBody.CancelAppointmentBody
import ru.norvolin.medi.prod.service.NavigationManager
import ru.norvolin.medi.prod.service.SingletoneData
import ru.norvolin.medi.prod.service.tools.RoundedImageView
import ru.norvolin.medi.prod.view.Dialogs.DialogRate
import ru.norvolin.medi.prod.view.fragments.ParentFragment

open class VisitFragment : ParentFragment(), UpdatedFragment {

    var linCancelRecept: LinearLayout? = null
    var ivInfo: ImageView? = null
    var vgPayment: LinearLayout? = null
    var vgInfo: LinearLayout? = null
    var linStar: LinearLayout? = null
    var textSpec: TextView? = null
    var textName: TextView? = null
    var textSecondName: TextView? = null
    var textDate: TextView? = null
    var textNode: TextView? = null
    var textNodeTitle: TextView? = null
    var textClinic: TextView? = null
    /**
     * Loaded only when the journal has a positive clinicId; while it is null, tapping the clinic
     * name does nothing.
     */
    private var clinic: Clinic? = null
    var imagePhoto: RoundedImageView? = null
    var consultationBlock: FrameLayout? = null
    var fragmentMainInfoBeforeReception: TextView? = null
    var butConsultation: Button? = null
    var dlgRate: DialogRate? = null

    /**
     * Set once in onCreateView from the arguments; null means no visit was passed, and most of the
     * screen then stays unfilled.
     */
    var journal: Journal? = null

    var mNavigationManager: NavigationManager? = null

    /**
     * Zero means no appointment id is known, and a confirmed cancel then sends no request.
     */
    private var appointId: Int = 0
    /**
     * Read once from SingletoneData when the view is created and sent with the cancel request.
     */
    private var currentPatientId: Int = 0

    /**
     * Both lists are filled from string resources each time the date text is built, and are
     * indexed by Calendar field values.
     */
    var dayOfWeek: List<String>? = null
    var monthOfYear: List<String>? = null

    override fun didConnectedToInternet() {
        onlineOffline()
    }

    override fun didDisconnectedFromInternet() {
        onlineOffline()
    }

    /**
     * Nothing on this screen depends on the active user, so a user change is ignored.
     */
    override fun didChangedUser() {

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val v = inflater.inflate(R.layout.fragment_visit, container, false)

        // Services must exist first, because later steps use mNavigationManager and
        // currentPatientId.
        setupServices()
        setupView(v)
        // Listeners are attached before the journal is read; they look up journal and clinic only
        // when tapped.
        setupListeners()

        try {
            // A missing argument or a value of another type throws here, and the catch below shows
            // the message as an alert instead of crashing.
            journal = arguments?.getSerializable("key_journal") as Journal?

            if (
            journal != null) {
                fillViewFromJournal()
                // Elvis binds tighter than the comparison, so this is (clinicId ?: 0) > 0, and a
                // null clinicId skips the database lookup.
                if (journal?.clinicId ?: 0 > 0) {
                    clinic = journal?.clinicId?.let { dbMethods.getDBClinicOne(it) }
                }
            }
        } catch (e: Exception) {
            showAlert(e.message, getString(R.string.common_text_ok))
        }

        return v
    }

    private fun fillViewFromJournal() {

        // A journal without an id leaves appointId at 0, which disables the cancel request later.
        appointId = journal?.id ?: 0

        val nameForVisit = journal?.nameForVisit
        val secondNameForVisit = journal?.secondNameForVisit
        val specNameForVisit = journal?.specNameForVisit

        // The consultation block is shown only for remote visits (isRemote == 1).
        val showInfo = if (journal?.isRemote == 1) View.VISIBLE else View.GONE

        val clinicForVisit = journal?.clinicForVisit
        // The star row is hidden only when top is known to be empty; a null top still shows it.
        val star = if (journal?.top?.isEmpty() == true) View.GONE else View.VISIBLE

        val imageForVisit = journal?.imageForVisit
        val date_time = parseJournalForCalendar()

        // The info icon opens the same doctor screen as a tap on the photo, keyed by the journal's
        // doctorId.
        ivInfo?.setOnClickListener {
            val bundle = Bundle()
            journal?.let { bundle.putInt("KEY_DOCTOR_ID", it.doctorId) }
            mNavigationManager?.startInfoDoctor(mContext.getResources().getString(R.string.fragment_doctor_info), bundle)
        }

        textName?.text = nameForVisit
        textSecondName?.text = secondNameForVisit
        textSpec?.text = specNameForVisit
        consultationBlock?.visibility = showInfo
        textClinic?.text = clinicForVisit
        linStar?.visibility = star
        Picasso.with(mContext).load(imageForVisit).into(imagePhoto)
        textDate?.text = date_time
        val nodeName: String? = journal?.nodeName
        if (
        nodeName != null && nodeName.isEmpty()) {
            vgPayment?.visibility = View.GONE
            textNode?.visibility = View.GONE
            textNodeTitle?.visibility = View.GONE
        } else {
            vgPayment?.visibility = View.GONE
            textNode?.visibility = View.VISIBLE
            textNode?.text = journal?.nodeName
            textNodeTitle?.visibility = View.VISIBLE
            textNodeTitle?.text = journal?.nodeName
        }

        butConsultation?.setOnClickListener {
            val bundle = Bundle()
            // The whole journal is passed on so the call screen can find the visit; "history"
            // false marks it as a current visit.
            bundle.putSerializable("key_journal", journal as Serializable?)
            bundle.putBoolean("history", false)
            mNavigationManager?.startVoxCallVisit(bundle)
        }

        setupNodes()
    }

    private fun setupNodes() {

        // Nodes are matched by their _id column against the journal's nodeId as text; only the
        // first match is used.
        @Suppress("UNCHECKED_CAST")
        val nodesList = dbMethods.getDBNodeByField("_id", journal?.nodeId.toString()) as List<Node>
        if (nodesList.size > 0) {
            val nodeDesc = nodesList[0].desc
            if (
            nodeDesc.isEmpty()) {
                hideNodesInfo()
            } else {
                vgInfo?.visibility = View.VISIBLE
                // The description is treated as HTML, and LinkMovementMethod makes any links in it
                // tappable.
                fragmentMainInfoBeforeReception?.text = Html.fromHtml(nodeDesc)
                fragmentMainInfoBeforeReception?.movementMethod = LinkMovementMethod.getInstance()
            }
        } else {
            hideNodesInfo()
        }
    }

    private fun hideNodesInfo() {
        vgInfo?.visibility = View.GONE
    }


    /**
     * Builds text like "day month, weekday, HH:mm - HH:mm", or returns an empty string when begin
     * is not positive or the interval is below zero.
     */
    private fun parseJournalForCalendar(): String? {

        val beginJournal = journal?.begin
        val intervalJournal = journal?.interval

        var date_time: String? = ""
        dayOfWeek = mContext.getResources().getStringArray(R.array.dayOfWeek).toList()
        monthOfYear = mContext.getResources().getStringArray(R.array.monthOfYear).toList()

        val begin = beginJournal ?: 0
        // A null interval counts as 0 and passes this check, which gives an end time equal to the
        // start.
        if (begin > 0 && intervalJournal ?: 0 > -1) {

            // begin is stored in seconds
            val date = Date((journal?.begin ?: 0) * 1000L)
            val calEnd = Calendar.getInstance()

            calEnd.time = date
            // Setting the zone after the time keeps the instant, so every field below is read in
            // GMT+3 whatever the device zone is.
            calEnd.timeZone = TimeZone.getTimeZone("GMT+3")

            var msk = ""
            // The suffix is added only to remote visits, after the end time.
            if (journal?.isRemote == 1) msk = "мск"

            // MONTH is zero-based and DAY_OF_WEEK runs 1..7 from Sunday, so the weekday array must
            // start with Sunday; Calendar.SUNDAY gives index 0.
            date_time = calEnd.get(Calendar.DAY_OF_MONTH).toString() + " " + monthOfYear?.get(calEnd.get(Calendar.MONTH)) +
                    ", " + dayOfWeek?.get(calEnd.get(Calendar.DAY_OF_WEEK) - 1) +
                    ", " + String.format("%02d:%02d", calEnd.get(Calendar.HOUR_OF_DAY), calEnd.get(Calendar.MINUTE))

            // The interval is added as minutes, for example a 09:30 start with interval 45 gives
            // the end time 10:15, and a 23:30 start with 60 rolls over to 00:30.
            journal?.let {calEnd.add(Calendar.MINUTE, it.interval)}
            date_time += " - " +
                    String.format("%02d:%02d %s", calEnd.get(Calendar.HOUR_OF_DAY), calEnd.get(Calendar.MINUTE), msk)
        }

        return date_time
    }

    private fun setupListeners() {

        // Nothing happens until the clinic record has loaded; then the map opens with its name,
        // address and coordinates.
        textClinic?.setOnClickListener(View.OnClickListener {
            clinic?.let {
                mNavigationManager?.startMap(
                    it.name,
                    it.address,
                    it.latitude,
                    it.longitude
                )
            }
        })

        imagePhoto?.setOnClickListener {
            val bundle = Bundle()
            journal?.let { bundle.putInt("KEY_DOCTOR_ID", it.doctorId) }
            mNavigationManager?.startInfoDoctor(mContext.getResources().getString(R.string.fragment_doctor_info), bundle)
        }


        linCancelRecept?.setOnClickListener(View.OnClickListener { showCancelAlert() })
    }

    /**
     * Runs before the views are bound and before the journal is read.
     */
    private fun setupServices() {
        dlgRate = DialogRate()
        mNavigationManager = NavigationManager(mContext)
        val singletoneData = SingletoneData.getInstance()
        currentPatientId = singletoneData.getCurrentPatientId()
    }

    /**
     * Each cast fails with an exception if the layout lacks the id or has a view of another type.
     */
    private fun setupView(v: View) {
        linCancelRecept = v.findViewById<View>(R.id.linCancelRecept) as LinearLayout
        vgPayment = v.findViewById<View>(R.id.vgPayment) as LinearLayout
        vgInfo = v.findViewById<View>(R.id.vgInfo) as LinearLayout
        textSpec = v.findViewById<View>(R.id.textSpec) as TextView
        textName = v.findViewById<View>(R.id.textName) as TextView
        ivInfo = v.findViewById<View>(R.id.ivInfo) as ImageView
        textSecondName = v.findViewById<View>(R.id.textSecondName) as TextView
        textDate = v.findViewById<View>(R.id.textDate) as TextView
        textClinic = v.findViewById<View>(R.id.textClinic) as TextView
        textNode = v.findViewById<View>(R.id.textNode) as TextView
        textNodeTitle = v.findViewById<View>(R.id.textNodeTitle) as TextView
        imagePhoto = v.findViewById<View>(R.id.imagePhoto) as RoundedImageView
        linStar = v.findViewById<View>(R.id.linStar) as LinearLayout
        consultationBlock = v.findViewById(R.id.consultationBlock)
        fragmentMainInfoBeforeReception = v.findViewById<View>(R.id.fragmentMainInfoBeforeReception) as TextView
        butConsultation = v.findViewById<View>(R.id.butConsultation) as Button
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onlineOffline()
    }

    /**
     * With no journal nothing changes; online, the cancel row is shown but disabled when the
     * journal's cancel flag is 0; offline, it is hidden.
     */
    open fun onlineOffline() {
        if (
        journal == null) {
        } else if (isOnline()) {
            linCancelRecept?.visibility = View.VISIBLE
            linCancelRecept?.isEnabled=  journal?.cancel != 0
        } else {
            linCancelRecept?.visibility = View.GONE
        }
    }

    @Suppress("DEPRECATION")
    fun showCancelAlert() {
        // setCancelable(false) means the dialog can be closed only with its two buttons.
        val ab = AlertDialog.Builder(mContext)
        ab.setMessage(resources.getString(R.string.fragment_visit_alert_text_cancel)).setCancelable(false)

            .setNegativeButton(resources.getString(R.string.fragment_visit_alert_text_cancel_cancel)){dialog, _ ->
                //  Action for 'NO' Button
                dialog.cancel()
            }

            .setPositiveButton(resources.getString(R.string.fragment_visit_alert_text_cancel_ok)){dialog, _ ->
                dialog.cancel()
                // Connectivity is checked again at confirm time; if offline, onlineOffline hides
                // the cancel row and no request is sent.
                if (
                isOnline()) {
                    if (appointId != 0) {
                        jsonMethods.setCancelAppointment(CancelAppointmentBody(appointId, currentPatientId), object: JSONMethods.OnCompleteVoid {
                            // Success has no handling here, so the screen keeps showing the visit
                            // after a successful cancel.
                            override fun onSuccess() {
                            }

                            override fun onFail(errorCode: Int) {
                                // Failures go to this fragment's onFail, which defers to
                                // ParentFragment.
                                this@VisitFragment.onFail(errorCode)
                            }
                        })
                    }
                } else {
                    onlineOffline()
                }

            }

        val alert = ab.create()
        alert.show()
        // The dialog creates its buttons only when shown, so the colours are set after show().
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.colorDarkishBlue))
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.colorDarkishBlue))
    }

    override fun onFail(errorCode: Int) {
        super.onFail(errorCode)
    }

    companion object {
        @JvmStatic
        fun newInstance() = VisitFragment()
    }
}
