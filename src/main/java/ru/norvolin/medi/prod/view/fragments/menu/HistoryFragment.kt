/*
 * Shows the current patient's visit journal as a list grouped under year headers, with two
 * dropdown filters: visit scope (all visits or one per doctor) and area. Journals come from the
 * local database through dbMethods; jsonMethods.getHistoryFor fetches from the server and reports
 * back through onSuccess or onFail, which reload the database copy and reapply the filters. The
 * fields journals, usedAreas, numVisit and numArea are shared state that filterSpec reads to
 * rebuild the adapter rows. onCreateView must run first, because it creates the adapter and the
 * dropdown rows that every later refresh writes into.
 */
package ru.norvolin.medi.prod.view.fragments.menu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.jvm.JvmStatic
import ru.norvolin.medi.prod.R
import ru.norvolin.medi.prod.data.model.Area
import ru.norvolin.medi.prod.data.model.Journal
import ru.norvolin.medi.prod.network.JSONMethods
import ru.norvolin.medi.prod.service.NavigationManager
import ru.norvolin.medi.prod.service.SingletoneData
import ru.norvolin.medi.prod.view.Adapters.HistoryAdapter
import ru.norvolin.medi.prod.view.BaseMethods
import ru.norvolin.medi.prod.view.fragments.ParentFragment

/**
 * Implements UpdatedFragment to react to user and connectivity changes, and
 * JSONMethods.OnCompleteInt to receive the outcome of the history download.
 */
class HistoryFragment : ParentFragment(), UpdatedFragment, JSONMethods.OnCompleteInt {

    var navigationManager: NavigationManager? = null

    //layout
    var relSpecialty: RelativeLayout? = null
    var relVisit: RelativeLayout? = null
    var linSpecialty: LinearLayout? = null
    var linVisit: LinearLayout? = null
    var textSpecialty: TextView? = null //spinner
    var textVisit: TextView? = null //spinner
    var imageGroupSpec: ImageView? = null
    var imageGroupVisit: ImageView? = null

    var dataVisitTitles: List<String>? = null

    var historyVisitAdapter: HistoryAdapter? = null

    var usedAreas: MutableList<Area>? = null

    private var swipeRefresh: SwipeRefreshLayout? = null

    /**
     * Row views of the two dropdowns, kept so a click can move the check mark. Each array is
     * indexed like its source list: layerSpecialty like usedAreas, layerVisit like
     * dataVisitTitles.
     */
    var layerSpecialty: Array<View?> = arrayOfNulls(0)
    var layerVisit: Array<View?> = arrayOfNulls(0)

    var journals: ArrayList<Journal>? = ArrayList()
    /**
     * numArea indexes usedAreas, whose entry 0 is the synthetic "all areas" item. numVisit indexes
     * dataVisitTitles and is compared with the VISIT_TYPE constants.
     */
    private var numArea = AREA_TYPE_ALL
    private var numVisit = VISIT_TYPE_LAST

    /**
     * Only passed to the adapter's constructor; later row updates go through
     * historyVisitAdapter.updateList.
     */
    private var journalItems = ArrayList<HistoryAdapter.HistoryAdapterItem>()

    companion object {
        const val VISIT_TYPE_ALL: Int = 0 // показывает все
        const val VISIT_TYPE_LAST: Int = 1 // показывает последние посещение

        const val AREA_TYPE_ALL: Int = 0 // показывает все
        @JvmStatic
        fun newInstance(): HistoryFragment {
            return HistoryFragment()
        }
    }

    /**
     * Runs on every start, not just the first. With a connection it shows the spinner and requests
     * the history with the flag false; the spinner is cleared later by onSuccess through
     * updateList, or by onFail.
     */
    override fun onStart() {
        super.onStart()
        if (BaseMethods.hasConnection(activity as Context?)) {
            swipeRefresh?.isRefreshing = true
            val currentPatient = SingletoneData.getInstance().currentPatient

            jsonMethods.getHistoryFor(currentPatient.id, false, this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_history, container, false)

        navigationManager = NavigationManager(mContext)

        relSpecialty = layout.findViewById(R.id.relSpecialty)
        relVisit = layout.findViewById(R.id.relVisit)
        linSpecialty = layout.findViewById(R.id.linSpecialty)
        linVisit = layout.findViewById(R.id.linVisit)
        textSpecialty = layout.findViewById(R.id.textSpecialty)
        textVisit = layout.findViewById(R.id.textVisit)
        imageGroupSpec = layout.findViewById(R.id.imageGroupSpec)
        imageGroupVisit = layout.findViewById(R.id.imageGroupVisit)
        swipeRefresh = layout.findViewById(R.id.history_swiperefresh)

        // Pull-to-refresh requests the history again, this time with the flag true.
        swipeRefresh?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                uploadFromServer()
            }
        })

        // The string array order must match the VISIT_TYPE constants. Because numVisit starts at
        // VISIT_TYPE_LAST (1), the array needs at least two entries for the get below.
        dataVisitTitles = listOf(*mContext.resources.getStringArray(R.array.visit))

        if ((dataVisitTitles?.size ?: 0) > 0) {
            textVisit?.text = dataVisitTitles?.get(numVisit)

            layerVisit = arrayOfNulls(dataVisitTitles?.size ?: 0)
            for (i in dataVisitTitles?.indices ?: emptyList<Int>()) {
                layerVisit[i] = inflater.inflate(R.layout.item_spinner, null)
                val title = layerVisit[i]!!.findViewById<View>(R.id.textSpin) as TextView
                title.text = dataVisitTitles?.get(i)
                if (i == numVisit)
                    layerVisit[i]!!.findViewById<View>(R.id.imageSpin).visibility = View.VISIBLE
                // The tag stores the row index so the shared click handler can tell which option
                // was chosen.
                layerVisit[i]!!.tag = i
                linVisit?.addView(layerVisit[i])
                layerVisit[i]!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        textVisit?.text = dataVisitTitles?.get(view.tag as Int)
                        linVisit?.visibility = View.GONE
                        // Clears every check mark first, then shows only the chosen one, so the
                        // list behaves like a single-choice control.
                        for (row in layerVisit) {
                            row?.findViewById<View>(R.id.imageSpin)?.visibility = View.GONE
                        }
                        layerVisit[view.tag as Int]?.findViewById<View>(R.id.imageSpin)?.visibility = View.VISIBLE
                        imageGroupVisit?.setImageResource(R.drawable.ic_arrow_down_blue)

                        numVisit = view.tag as Int
                        filterSpec()
                    }
                })
            }
        }

        // Tapping the header toggles the area list and flips its arrow icon; the visit header
        // below works the same way.
        relSpecialty?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (linSpecialty?.visibility == View.VISIBLE) {
                    linSpecialty?.visibility = View.GONE
                    imageGroupSpec?.setImageResource(R.drawable.ic_arrow_down_blue)
                } else {
                    linSpecialty?.visibility = View.VISIBLE
                    imageGroupSpec?.setImageResource(R.drawable.ic_arrow_up_blue)
                }
            }
        })

        relVisit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (linVisit?.visibility == View.VISIBLE) {
                    linVisit?.visibility = View.GONE
                    imageGroupVisit?.setImageResource(R.drawable.ic_arrow_down_blue)
                } else {
                    linVisit?.visibility = View.VISIBLE
                    imageGroupVisit?.setImageResource(R.drawable.ic_arrow_up_blue)
                }
            }
        })

        // Failures reported by the adapter go through this fragment's onFail, so they also stop
        // the refresh spinner.
        historyVisitAdapter = HistoryAdapter(mContext, journalItems, object : HistoryAdapter.OnCompleteBase {
            override fun onFail(error: Int) {
                this@HistoryFragment.onFail(error)
            }
        })
        val recyclerViewLayoutManager = LinearLayoutManager(mContext)
        val rvList = layout.findViewById<RecyclerView>(R.id.rvList)
        rvList.layoutManager = recyclerViewLayoutManager
        val itemAnimator = DefaultItemAnimator()
        rvList.itemAnimator = itemAnimator
        rvList.adapter = historyVisitAdapter

        // Order matters here. updateList loads journals, filterSpec turns them into adapter rows,
        // and updateAreasFilter then builds the area choices from those same journals.
        updateList()
        filterSpec()
        updateAreasFilter()

        return layout
    }

    /**
     * Without a connection no callback will ever arrive, so the spinner has to be stopped here or
     * it would keep spinning.
     */
    private fun uploadFromServer() {
        if (!BaseMethods.hasConnection(activity as Context?)) {
            swipeRefresh?.isRefreshing = false
            return
        }
        swipeRefresh?.isRefreshing = true

        val currentPatientId = SingletoneData.getInstance().currentPatient.id
        jsonMethods.getHistoryFor(currentPatientId, true, this)
    }

    /**
     * Replaces journals with the database copy (the argument is true) and clears the refresh
     * spinner; the filtered rows are pushed by the filterSpec call that follows in each caller.
     */
    private fun updateList() {
        journals = dbMethods.getDBJournal(true)
        val journals = journals ?: ArrayList()
        journalItems = getJournalItems(journals)
        historyVisitAdapter?.notifyDataSetChanged()
        swipeRefresh?.isRefreshing = false
    }

    /**
     * Inserts a year header before the first journal and again each time the year differs from the
     * previous journal's. For example, years A, A, B give [header A, j1, j2, header B, j3]. A year
     * that comes back later after a different one gets a second header, so the input is expected
     * to be ordered by year. Empty input gives an empty list.
     */
    private fun getJournalItems(journals: ArrayList<Journal>): ArrayList<HistoryAdapter.HistoryAdapterItem> {
        val result = ArrayList<HistoryAdapter.HistoryAdapterItem>()
        if (journals.isEmpty())
            return result

        val firstJournal = journals[0]
        var prevYear = firstJournal.year

        val firstYearJournal = HistoryAdapter.HistoryAdapterItem(firstJournal.yearStr)
        result.add(firstYearJournal)

        for (journal in journals) {
            if (journal.year != prevYear) {
                prevYear = journal.year
                val yearJournal = HistoryAdapter.HistoryAdapterItem(journal.yearStr)
                result.add(yearJournal)
            }

            val item = HistoryAdapter.HistoryAdapterItem(journal)
            result.add(item)
        }

        return result
    }

    private fun updateAreasFilter() {
        // Reads the chosen area's id before usedAreas is replaced. On the first call usedAreas is
        // null, so the id is null, the lookup finds nothing, and numArea becomes AREA_TYPE_ALL.
        val selectedAreaId = usedAreas?.getOrNull(numArea)?.id
        usedAreas = getAreas(journals).toMutableList()
        // Prepends the "all areas" item with id 0 so that index 0 lines up with AREA_TYPE_ALL. The
        // areas taken from the journals start at index 1.
        usedAreas?.add(0, Area(0, mContext.resources.getString(R.string.fragment_history_visit_spin_spec)))
        // The rebuilt list may be shorter or ordered differently, so the chosen area is found again
        // by its id; one no longer there falls back to all areas.
        numArea = maxOf(AREA_TYPE_ALL, usedAreas?.indexOfFirst { it.id == selectedAreaId } ?: AREA_TYPE_ALL)

        // The old rows are removed so that repeated calls, such as after a user change, do not
        // stack duplicate options.
        linSpecialty?.removeAllViews()

        val usedAreas = this.usedAreas ?: return
        if (usedAreas.size <= 0)
            return

        textSpecialty?.text = usedAreas[numArea].name
        layerSpecialty = arrayOfNulls(usedAreas.size)

        for (i in usedAreas.indices) {
            layerSpecialty[i] = layoutInflater.inflate(R.layout.item_spinner, null)
            val area = usedAreas[i]
            (layerSpecialty[i]?.findViewById<View>(R.id.textSpin) as TextView).text = area.name
            if (i == numArea)
                layerSpecialty[i]?.findViewById<View>(R.id.imageSpin)?.visibility = View.VISIBLE

            // Unlike the visit rows, the tag here holds the Area itself; the click handler finds
            // its position again with indexOf on the current usedAreas.
            layerSpecialty[i]?.tag = area
            linSpecialty?.addView(layerSpecialty[i])

            layerSpecialty[i]?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val area = view.tag as Area
                    numArea = this@HistoryFragment.usedAreas?.indexOf(area) ?: AREA_TYPE_ALL
                    textSpecialty?.text = area.name
                    linSpecialty?.visibility = View.GONE

                    for (row in layerSpecialty) {
                        row?.findViewById<View>(R.id.imageSpin)?.visibility = View.GONE
                    }

                    layerSpecialty[numArea]?.findViewById<View>(R.id.imageSpin)?.visibility = View.VISIBLE

                    imageGroupSpec?.setImageResource(R.drawable.ic_arrow_down_blue)

                    filterSpec()
                }
            })
        }
    }

    /**
     * Two steps: it collects the area ids used by the journals, then loads those area records from
     * the database. A null list is treated as empty.
     */
    private fun getAreas(journals: ArrayList<Journal>?) : List<Area> {
        val journals = journals ?: ArrayList()
        val areasId = dbMethods.getAreasFromJournal(journals)
        return dbMethods.getDBArea(areasId)
    }

    /**
     * Filtering runs in two stages, visit scope first and area second, and the result is regrouped
     * by year. When there are no journals it returns early, so the adapter keeps whatever rows it
     * showed before.
     */
    private fun filterSpec() {
        val filteredVisits = ArrayList<Journal>()
        val filteredByAreaVisits = ArrayList<Journal>()
        val journals = journals

        if (journals == null || journals.isEmpty())
            return

        // The VISIT_TYPE_LAST branch keeps the first journal per doctorId in the order
        // getDBJournal returned them. For example, doctors 5, 7, 5 keep the first and second
        // entries only.
        if (numVisit == VISIT_TYPE_ALL) {
            filteredVisits.addAll(journals)

        } else {
            // keep only the first visit to each doctor
            val usedDoctorId = ArrayList<Int>()
            for (visit in journals) {
                val doctorId = visit.doctorId
                if (!usedDoctorId.contains(doctorId)) {
                    usedDoctorId.add(doctorId)
                    filteredVisits.add(visit)
                }
            }
        }

        if (numArea == AREA_TYPE_ALL) {
            filteredByAreaVisits.addAll(filteredVisits)

        } else {
            // Any nonzero numArea points past the synthetic entry to a real area. For example,
            // numArea 2 selects usedAreas[2] and keeps visits whose areaId equals that area's id.
            val selectedAreaId = usedAreas?.get(numArea)?.id

            for (visit in filteredVisits) {
                val journalAreaId = visit.areaId
                if (selectedAreaId != null && journalAreaId == selectedAreaId) {
                    filteredByAreaVisits.add(visit)
                }
            }
        }
        historyVisitAdapter?.updateList(getJournalItems(filteredByAreaVisits))
    }

    /**
     * After a user switch it resets the area choice and reloads journals, then shows them
     * unfiltered. It then rebuilds the area options and reapplies the filters; numVisit is kept,
     * not reset.
     */
    override fun didChangedUser() {
        numArea = AREA_TYPE_ALL
        journals?.clear()
        journals = dbMethods.getDBJournal(true)
        historyVisitAdapter?.updateList(getJournalItems(journals?: ArrayList()))
        updateAreasFilter()
        filterSpec()
    }

    /**
     * Connectivity changes do nothing here. Reloading happens in onStart and through
     * pull-to-refresh.
     */
    override fun didConnectedToInternet() {

    }

    override fun didDisconnectedFromInternet() {

    }

    /**
     * The id argument is ignored. Any successful download reloads journals from the database and
     * clears the spinner.
     */
    override fun onSuccess(id: Int) {
        updateList()
        // The adapter keeps its own rows, so the fetched visits reach it through the filters.
        filterSpec()
    }

    /**
     * The base class handles the error code first, then the spinner is stopped, since updateList
     * is not called on failure.
     */
    override fun onFail(code: Int) {
        super.onFail(code)
        swipeRefresh?.isRefreshing = false
    }

}
