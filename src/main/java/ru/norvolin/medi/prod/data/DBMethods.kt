/*
 * Keeps a local SQLite copy of the app's patients, journal and history entries, reviews,
 * questions, schedules, clinics, areas, nodes and doctors, and turns those rows back into model
 * objects. The fill methods take server response lists, delete the rows they replace, and insert
 * fresh ones through one compiled statement inside a transaction. The get methods query the same
 * tables and build Patient, Journal, Node, Doctor and other objects, often running extra per-row
 * lookups to join related tables. Several reads and writes take the patient from SingletoneData's
 * current patient id, and fillAuth and dBPacient push the patient list back into that singleton.
 * Journal, history and doctor fills translate ids through the site_clinic table, so ids missing
 * from it are stored as 0.
 */
package ru.norvolin.medi.prod.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.ArrayMap
import android.util.SparseArray
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import ru.norvolin.medi.prod.data.constants.QuestionsAnswers
import ru.norvolin.medi.prod.data.model.Area
import ru.norvolin.medi.prod.data.model.AreaNode
import ru.norvolin.medi.prod.data.model.Clinic
import ru.norvolin.medi.prod.data.model.Doctor
import ru.norvolin.medi.prod.data.model.Journal
import ru.norvolin.medi.prod.data.model.Node
import ru.norvolin.medi.prod.data.model.Offline
import ru.norvolin.medi.prod.data.model.Patient
import ru.norvolin.medi.prod.data.model.Question
import ru.norvolin.medi.prod.data.model.Quick
import ru.norvolin.medi.prod.data.model.Review
import ru.norvolin.medi.prod.data.model.Schedule
import ru.norvolin.medi.prod.data.model.Speciality
import ru.norvolin.medi.prod.network.apiBody.ConfirmBody
import ru.norvolin.medi.prod.network.apiBody.ScheduleBody
import ru.norvolin.medi.prod.network.apiResponse.GetAreasResponse
import ru.norvolin.medi.prod.network.apiResponse.GetAuthResponse
import ru.norvolin.medi.prod.network.apiResponse.GetClinicsResponse
import ru.norvolin.medi.prod.network.apiResponse.GetDoctorsResponse
import ru.norvolin.medi.prod.network.apiResponse.GetHistoryResponse
import ru.norvolin.medi.prod.network.apiResponse.GetJournalResponse
import ru.norvolin.medi.prod.network.apiResponse.GetMSiteClinicResponse
import ru.norvolin.medi.prod.network.apiResponse.GetNodesResponse
import ru.norvolin.medi.prod.network.apiResponse.GetQuestionResponse
import ru.norvolin.medi.prod.network.apiResponse.GetReviewResponse
import ru.norvolin.medi.prod.network.apiResponse.GetScheduleResponse
import ru.norvolin.medi.prod.network.apiResponse.TtlData
import ru.norvolin.medi.prod.service.SingletoneData

/**
 * Each instance builds its own DBHelper and fetches the database handle once, at construction.
 * Every method below works through that single handle, including the transactions opened by the
 * fill methods and the plain deletes that run outside them.
 */
class DBMethods(private val mContext: Context) {

    val dbHelper: DBHelper = DBHelper(mContext)
    /**
     * Shared by all methods. The deletes that precede each fill run on this handle outside the
     * fill's transaction, so they take effect on their own before any insert is attempted.
     */
    val db: SQLiteDatabase = dbHelper.readableDatabase
    private val values: ContentValues = ContentValues()

    /**
     * Empties the whole journal table, both upcoming rows (history 0) and history rows (history
     * 1), for every patient. The other tables keep their contents.
     */
    fun clearDB() {
        db.execSQL("delete from journal")
    }

    /**
     * Replaces every stored patient with the given list, then gives that list to SingletoneData
     * and settles the current patient. phone is not written to the table. It only goes into the
     * Patient objects built here, and dBPacient later takes it from preferences instead.
     */
    fun fillAuth(data: List<GetAuthResponse.Data>, phone: String?) {

        // Clears both the patient table and the singleton's list. This happens before the
        // transaction below and outside it, so the old rows are already gone even if an insert
        // then throws.
        removePatients()

        db.beginTransaction()
        // The column order in this statement fixes the bind indexes below: _id is 1 and
        // appointment is 11. Question, review and appointment hold 0/1 notification flags.
        val query = "INSERT INTO patient ( _id, pn_id, first_name, middle_name, region, discount, age, active, question, review, appointment ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        val datas = ArrayList<Patient>()

        for (item in data) {
            // Clearing the bindings before each item keeps the previous item's values out of any
            // slot this row leaves unbound.
            sqLiteStatement.clearBindings()
            sqLiteStatement.bindLong(1, item.id.toLong())
            sqLiteStatement.bindLong(2, item.pnId.toLong())
            sqLiteStatement.bindString(3, item.firstName)
            sqLiteStatement.bindString(4, item.middleName)
            sqLiteStatement.bindLong(5, item.regionId.toLong())
            sqLiteStatement.bindLong(6, item.discount.toLong())
            sqLiteStatement.bindLong(7, item.age.toLong())
            // Flags are stored as 0/1 integers. A null active counts as inactive, because only an
            // explicit true maps to 1.
            val isActive = if (item.active == true) 1 else 0
            sqLiteStatement.bindLong(8, isActive.toLong())
            val notifyQuestion = if (item.getNotifyQuestion()) 1 else 0
            sqLiteStatement.bindLong(9, notifyQuestion.toLong())
            val notifyReview = if (item.getNotifyReview()) 1 else 0
            sqLiteStatement.bindLong(10, notifyReview.toLong())
            val notifyAppointment = if (item.getNotifyAppointment()) 1 else 0
            sqLiteStatement.bindLong(11, notifyAppointment.toLong())
            sqLiteStatement.execute()

            // The in-memory Patient is built from the same 0/1 values compared back to booleans,
            // so it matches the row just written.
            val p = Patient(item.id, item.pnId, phone, item.firstName, item.middleName, item.regionId, item.discount, item.age, isActive == 1, notifyQuestion == 1, notifyReview == 1, notifyAppointment == 1)
            datas.add(p)
        }

        db.setTransactionSuccessful()
        db.endTransaction()

        // The singleton receives the list built in this loop, not a re-read of the table.
        SingletoneData.getInstance().setAllUserses(datas)
        // When appLink is set, setCurrentPatient is called for each active patient in list order
        // before uploadFromCacheCurrentPatientIndex. Without appLink, only
        // uploadFromCacheCurrentPatientIndex is called.
        if (SingletoneData.getInstance().appLink != null) {
            for (i in datas.indices)
                if (datas[i].active) SingletoneData.getInstance().setCurrentPatient(datas[i], mContext)

            SingletoneData.getInstance().uploadFromCacheCurrentPatientIndex()
        } else
            SingletoneData.getInstance().uploadFromCacheCurrentPatientIndex()
    }

    /**
     * Replaces all reviews of one patient. Each review becomes one row, and its reply, if any,
     * goes into the co_* columns of that same row.
     */
    fun fillReviews(data: List<GetReviewResponse.Data>, pacid: Int) {

        removeReviews(pacid)

        db.beginTransaction()
        val query = "INSERT INTO review ( _id, patient_id, text, created_at, co_id, co_text, co_date, with_answer, cni_readon ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        for (item in data) {
            sqLiteStatement.clearBindings()
            sqLiteStatement.bindLong(1, item.id.toLong())
            // patient_id and created_at are bound through bindDouble, so a pacid of 42 is passed
            // as 42.0.
            sqLiteStatement.bindDouble(2, pacid.toDouble())
            sqLiteStatement.bindString(3, item.text)
            sqLiteStatement.bindDouble(4, item.date.toDouble())

            // A review without an answer is stored with with_answer 0, co_id 0, an empty co_text,
            // co_date 0.0 and cni_readon 0. getDBReview checks with_answer to decide whether to
            // emit a reply entry. getUnreadReviewsCount counts only rows with with_answer 1 and
            // cni_readon 0.
            val withAnswer = if (item.answer != null) 1 else 0
            val coid = if (item.answer != null) item.answer!!.co_id else 0
            val cotext = if (item.answer != null) item.answer!!.co_text else ""
            val codate = if (item.answer != null) item.answer!!.co_date.toDouble() else 0.0
            val isRead = if (item.answer != null) item.answer!!.isRead else 0

            sqLiteStatement.bindLong(5, coid.toLong())
            sqLiteStatement.bindString(6, cotext)
            sqLiteStatement.bindDouble(7, codate)
            sqLiteStatement.bindLong(8, withAnswer.toLong())
            sqLiteStatement.bindLong(9, isRead.toLong())
            sqLiteStatement.execute()
        }
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Replaces one patient's questions. Each question becomes a row with answer 0. Its answer,
     * when present, becomes a second row in the same table with answer 1, which getDBQuestions
     * later splits apart by that column.
     */
    fun fillQuestions(data: List<GetQuestionResponse.Data>, pacid: Int) {

        removeQuestions(pacid)

        db.beginTransaction()
        val query = "INSERT INTO question ( _id, patient_id, text, created_at, answer, cni_readon, question_for_answer ) VALUES ( ?, ?, ?, ?, ?, ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        for (item in data) {

            sqLiteStatement.clearBindings()
            sqLiteStatement.bindLong(1, item.id.toLong())
            sqLiteStatement.bindDouble(2, pacid.toDouble())
            sqLiteStatement.bindString(3, item.text)
            sqLiteStatement.bindDouble(4, item.date.toDouble())
            // Question rows always get answer 0, cni_readon 0 and question_for_answer 1. Only
            // answer rows carry a question id in question_for_answer.
            sqLiteStatement.bindLong(5, 0)
            sqLiteStatement.bindLong(6, 0)
            sqLiteStatement.bindLong(7, 1)
            sqLiteStatement.execute()

            // the answer is stored as a separate row that refers to its question
            val answer = item.answer ?: continue
            // The answer row takes co_id as its _id and links back through question_for_answer.
            // For example, question 10 with answer 55 yields the rows (10, answer 0,
            // question_for_answer 1) and (55, answer 1, question_for_answer 10).
            sqLiteStatement.clearBindings()
            sqLiteStatement.bindLong(1, answer.co_id.toLong())
            sqLiteStatement.bindDouble(2, pacid.toDouble())
            sqLiteStatement.bindString(3, answer.co_text)
            sqLiteStatement.bindDouble(4, answer.co_date.toDouble())
            sqLiteStatement.bindLong(5, 1)
            // Only answer rows carry the server's read flag. getUnreadQuestionsCount counts answer
            // rows whose flag is 0.
            sqLiteStatement.bindLong(6, answer.isRead.toLong())
            sqLiteStatement.bindLong(7, item.id.toLong())
            sqLiteStatement.execute()
        }
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Rebuilds one patient's schedule rows from per-day items. The statement is handed to
     * ScheduleBody's fill and fillVacation overloads along with the date and patient id. This
     * method only chooses which overload runs, in what order, and with which sh_order index.
     */
    fun fillSchedule(data: List<GetScheduleResponse.Data>, pacient_id: Int, body: ScheduleBody) {

        removeSchedule(pacient_id)

        db.beginTransaction()
        val query = "INSERT INTO schedule ( sh_date, sh_clinic, sh_title, sh_desc, sh_type, sh_order, pacient_id, is_vacation ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )"
        val sqLiteStatement = db.compileStatement(query)

        for (item in data) {

            val date = item.unixdate

            // A vacation day leads only to the fillVacation call. Its dt_data is not looked at.
            if (item.is_vacation == 1) {
                body.fillVacation(sqLiteStatement, date, pacient_id)
                continue
            }

            // index numbers the entries within one day. The day-level call gets 0, then each
            // non-admin clinic and each cl_data entry takes the next value. One non-admin clinic
            // with two entries gives the orders 0, 1, 2, 3; an admin clinic with two entries gives
            // 0, 1, 2.
            var index = 0
            body.fill(sqLiteStatement, date, 0, pacient_id)
            val dtData = item.dt_data
            if (dtData != null) {
                for (subitem in dtData) {

                    // A missing clinic name is passed as an empty string. Missing titles and
                    // descriptions below are handled the same way.
                    val clinic = subitem.clinic ?: ""
                    val is_admin = subitem.is_admin

                    // A null is_admin counts as non-admin, so only an explicit true suppresses the
                    // clinic-level entry. That clinic's cl_data entries are still added.
                    if (is_admin != true)
                        body.fill(sqLiteStatement, date, clinic, ++index, pacient_id)

                    // A clinic without cl_data moves on to the next clinic of the same day, not to
                    // the next day.
                    val clData = subitem.cl_data ?: continue
                    for (subsubitem in clData) {
                        body.fill(sqLiteStatement, date, clinic, subsubitem.title ?: "", subsubitem.desc ?: "", ++index, pacient_id)
                    }
                }

            }
        }
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Replaces one patient's upcoming journal (history 0) with the server list. Every row is
     * stamped with the response-wide ttl, and begin is stored as epoch seconds parsed from text.
     */
    fun fillJournalOf(data: TtlData, patient_id: Int) {

        // data.data is cast without element checks. A list holding another element type fails only
        // when an item's fields are read in the loop.
        val responses = data.data as List<GetJournalResponse.Data>

        // The old upcoming rows are deleted before the emptiness check, so an empty response
        // leaves the patient with no upcoming entries. History rows of the same patient are not
        // touched.
        db.delete("journal", "history = ? AND patient_id = ?", arrayOf(0.toString(), patient_id.toString()))
        if (responses.isEmpty()) return


        db.beginTransaction()
        // 'begin' is quoted because BEGIN is an SQL keyword. The bind indexes below follow this
        // column list, from _id at 1 to ttl at 19.
        val query = "INSERT INTO journal ( _id, interval, 'begin', doctor_id, clinic_id, node_id, patient_id, history, assessed, cancel, is_request, offline, area_id, msite_id, recommend, is_remote, is_active, is_invite, ttl) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        val dataLenJour = responses.size


        var d: Date
        for (i in 0 until dataLenJour) {

            val items = responses[i]

            sqLiteStatement.clearBindings()
            sqLiteStatement.bindLong(1, items.id.toLong())
            sqLiteStatement.bindLong(2, items.interval.toLong())

            var mil: Long
            try {
                // begin arrives as day.month.year hour:minute:second text and is read as GMT+3,
                // then divided by 1000 into epoch seconds. For example, 10:30:00 there becomes the
                // instant 07:30:00 UTC. Text that fails to parse stores 0.
                val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT+3")
                d = simpleDateFormat.parse(items.begin)
                mil = d.time / 1000
            } catch (e: ParseException) {
                mil = 0
                e.printStackTrace()
            }
            sqLiteStatement.bindLong(3, mil.toInt().toLong())//время сеанса

            sqLiteStatement.bindLong(4, items.doctorId.toLong())//id доктора

            // The server clinicId is looked up in site_clinic, and the msite_id it maps to is what
            // gets stored in clinic_id. With no mapping row the column gets 0.
            val msitid = getDBClinicFromSite(items.clinicId)

            sqLiteStatement.bindLong(5, msitid.toLong())//id клиники
            sqLiteStatement.bindLong(6, items.nodeId.toLong())//id узла

            sqLiteStatement.bindLong(7, patient_id.toLong())
            // Upcoming entries are written with history 0. getDBJournal, getJournalCountFor and
            // removeJournal select them by that value.
            sqLiteStatement.bindLong(8, 0)//завершен ли сеанс
            // assessed starts at 0 for upcoming entries. editAssessed later sets it to 1.
            sqLiteStatement.bindLong(9, 0)
            sqLiteStatement.bindLong(10, items.cancel.toLong())

            sqLiteStatement.bindLong(11, items.isRequest.toLong())

            sqLiteStatement.bindLong(12, 0)//заглушка
            val area_id = items.areaId
            sqLiteStatement.bindLong(13, area_id.toLong())//id спец центра сдесь area_id
            val msite_id = items.msiteId
            sqLiteStatement.bindLong(14, msite_id.toLong())//id спец центра msite_id

            // The recommend column is written empty for upcoming entries. Only fillHistoryFor
            // fills it from the server.
            sqLiteStatement.bindString(15, "")//заглушка

            sqLiteStatement.bindLong(16, items.isRemote.toLong())
            sqLiteStatement.bindLong(17, items.isActive.toLong())

            sqLiteStatement.bindLong(18, items.isInvite.toLong())

            // Every row of this batch gets the same ttl, taken from the wrapper rather than from
            // the item.
            sqLiteStatement.bindLong(19, data.ttl)

            sqLiteStatement.execute()

        }

        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Replaces the area table and the area_spec links. Each item adds one area row and one
     * area_spec row per listed speciality, so area 3 with specialities [7, 9] adds (3, 7) and (3,
     * 9).
     */
    fun fillAllAreas(areasData: List<GetAreasResponse.Data>) {
        // Both tables are emptied before the emptiness check and outside the transaction, so an
        // empty list leaves both tables empty.
        db.delete("area", null, null)
        db.delete("area_spec", null, null)
        if (areasData.isEmpty()) return

        db.beginTransaction()
        val query = "INSERT INTO area ( _id, name ) VALUES ( ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        val query2 = "INSERT INTO area_spec ( area_id, spec_id ) VALUES ( ?, ?)"
        val sqLiteStatement2 = db.compileStatement(query2)

        var itemsData: GetAreasResponse.Data
        for (i in areasData.indices) {

            itemsData = areasData[i]

            sqLiteStatement.clearBindings()
            sqLiteStatement.bindLong(1, itemsData.areaId.toLong())
            sqLiteStatement.bindString(2, itemsData.areaName)
            sqLiteStatement.execute()

            val speciality = itemsData.speciality

            // An area whose speciality list is null or empty still gets its area row, just without
            // links.
            if (speciality != null && speciality.isNotEmpty()) {
                for (y in speciality.indices) {
                    sqLiteStatement2.clearBindings()
                    sqLiteStatement2.bindLong(1, itemsData.areaId.toLong())
                    sqLiteStatement2.bindLong(2, speciality[y].toLong())
                    sqLiteStatement2.execute()
                }
            }

        }
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Replaces the clinic table with one row per item. Longitude and latitude are bound as doubles
     * and read back as floats by getDBClinic and getDBClinicOne.
     */
    fun fillAllSites(clinicsData: List<GetClinicsResponse.Data>) {

        db.delete("clinic", null, null)
        if (clinicsData.isEmpty()) return

        db.beginTransaction()
        val query = "INSERT INTO clinic ( _id, name, longitude, latitude, address ) VALUES ( ?, ?, ?, ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        var item: GetClinicsResponse.Data
        for (i in clinicsData.indices) {
            item = clinicsData[i]
            sqLiteStatement.clearBindings()
            sqLiteStatement.bindLong(1, item.id.toLong())
            sqLiteStatement.bindString(2, item.name)
            sqLiteStatement.bindDouble(3, item.siteLongitude.toDouble())
            sqLiteStatement.bindDouble(4, item.siteLatitude.toDouble())
            sqLiteStatement.bindString(5, item.siteAdr)
            sqLiteStatement.execute()
        }

        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Replaces the node table. up holds the parent node id; getDBNode treats up 0 as top level.
     * nd_orders is the sort key the node queries order by.
     */
    fun fillAllNodes(nodesData: List<GetNodesResponse.Data>) {

        db.delete("node", null, null)
        if (nodesData.isEmpty()) return

        db.beginTransaction()
        val query = "INSERT INTO node ( _id, name, consult, visittype, nd_desc, nd_orders, area, up, is_remote ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        var item: GetNodesResponse.Data
        for (i in nodesData.indices) {
            item = nodesData[i]
            sqLiteStatement.clearBindings()
            sqLiteStatement.bindLong(1, item.nodeId.toLong())
            sqLiteStatement.bindString(2, item.nodeName)
            sqLiteStatement.bindString(3, item.nodeConsult)
            sqLiteStatement.bindLong(4, item.nodeVisittype.toLong())
            sqLiteStatement.bindString(5, item.nodeDesc)
            sqLiteStatement.bindLong(6, item.nodeOrder.toLong())
            sqLiteStatement.bindLong(7, item.nodeArea.toLong())
            sqLiteStatement.bindLong(8, item.nodeUp.toLong())
            sqLiteStatement.bindLong(9, item.isRemote.toLong())
            sqLiteStatement.execute()
        }

        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Replaces the doctor table. Here endTransaction sits in a finally block, so an exception
     * during an insert still ends the transaction. Because setTransactionSuccessful was never
     * reached, the batch is rolled back.
     */
    fun fillAllDoctor(doctorsData: List<GetDoctorsResponse.Data>) {

        db.delete("doctor", null, null)
        if (doctorsData.isEmpty()) return

        db.beginTransaction()
        try {
            val query = "INSERT INTO doctor ( _id, dismiss, first_name, last_name, middle_name, spec_top, spec_name, spec_id, photo, degree ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            val sqLiteStatement = db.compileStatement(query)


            var item: GetDoctorsResponse.Data
            var _id: Int
            var spec_top_list: MutableList<Int>
            for (i in doctorsData.indices) {
                item = doctorsData[i]

                _id = item.id

                sqLiteStatement.clearBindings()
                sqLiteStatement.bindLong(1, _id.toLong())
                sqLiteStatement.bindLong(2, item.dismiss.toLong())
                sqLiteStatement.bindString(3, item.firstName)
                sqLiteStatement.bindString(4, item.lastName)
                sqLiteStatement.bindString(5, item.middleName)

                // spec_top maps each dcTopSpec id through getDBClinicFromSite and stores the
                // list's toString text. Ids that map to 4 and to nothing store "[4, 0]", so real
                // values appear only if site_clinic is filled beforehand.
                spec_top_list = ArrayList()
                if (item.dcTopSpec != null)
                    for (subitem in item.dcTopSpec!!) {
                        spec_top_list.add(getDBClinicFromSite(subitem))
                    }
                sqLiteStatement.bindString(6, spec_top_list.toString())
                sqLiteStatement.bindString(7, item.specialityName)
                // specialityId is asserted non-null. A null throws here, and the finally block
                // then rolls back the whole batch.
                sqLiteStatement.bindLong(8, item.specialityId!!.toLong())

                // Doctors with a positive id get a photo address built from their id. An id of 0
                // or below gets an empty string.
                val photo_url = if (_id > 0) "https://clinic.example/assets/kstaff/200/" + _id + ".jpg" else ""
                sqLiteStatement.bindString(9, photo_url)
                sqLiteStatement.bindString(10, item.degree)
                sqLiteStatement.execute()
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Rebuilds the site_clinic mapping that getDBClinicFromSite reads. Each item adds one
     * (msite_id, clinic_id) row per clinic id, and items with a null or empty clinic list add
     * nothing.
     */
    fun fillSiteClinicConnections(sitesData: List<GetMSiteClinicResponse.Data>) {

        db.delete("site_clinic", null, null)
        if (sitesData.isEmpty()) return

        db.beginTransaction()
        val query = "INSERT INTO site_clinic ( msite_id, clinic_id) VALUES ( ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        var item: GetMSiteClinicResponse.Data
        for (i in sitesData.indices) {
            item = sitesData[i]
            val clinicIds = item.clinicId
            if (clinicIds == null || clinicIds.isEmpty()) continue

            for (y in clinicIds.indices) {
                sqLiteStatement.clearBindings()
                sqLiteStatement.bindLong(1, item.msiteId.toLong())
                sqLiteStatement.bindLong(2, clinicIds[y].toLong())
                sqLiteStatement.execute()
            }
        }
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Replaces one patient's history rows (history 1), in the same way fillJournalOf replaces
     * upcoming rows. It fills assessed and recommend from the server, writes cancel 1, is_request
     * 0 and is_active 0, and does not write msite_id or is_invite.
     */
    fun fillHistoryFor(data: TtlData, patient_id: Int) {

        val responses = data.data as List<GetHistoryResponse.Data>

        // History rows are deleted before the emptiness check, so an empty response clears the
        // patient's history. Upcoming rows are kept.
        db.delete("journal", "history = ? AND patient_id = ?", arrayOf(1.toString(), patient_id.toString()))
        if (responses.isEmpty()) return

        db.beginTransaction()
        val query = "INSERT INTO journal ( _id, interval, 'begin', doctor_id, clinic_id, node_id, patient_id, history, assessed, cancel, is_request, offline, area_id, recommend, is_remote, is_active, ttl) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        val dataLenJour = responses.size

        var d: Date
        for (i in 0 until dataLenJour) {

            val items = responses[i]

            sqLiteStatement.clearBindings()
            sqLiteStatement.bindLong(1, items.id.toLong())
            sqLiteStatement.bindLong(2, items.interval.toLong())

            var mil: Long
            try {
                val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT+3")
                d = simpleDateFormat.parse(items.begin)
                mil = d.time / 1000
            } catch (e: ParseException) {
                mil = 0
                e.printStackTrace()
            }

            // Same GMT+3 parsing as in fillJournalOf. An unparseable begin stores 0, which sorts
            // last in getDBJournal's newest-first history order.
            sqLiteStatement.bindLong(3, mil.toInt().toLong())//время сеанса

            sqLiteStatement.bindLong(4, items.doctorId.toLong())//id доктора

            val msitid = getDBClinicFromSite(items.clinicId)

            sqLiteStatement.bindLong(5, msitid.toLong())//id клиники
            sqLiteStatement.bindLong(6, items.nodeId.toLong())//id узла

            sqLiteStatement.bindLong(7, patient_id.toLong())
            sqLiteStatement.bindLong(8, 1)//завершен ли сеанс
            sqLiteStatement.bindLong(9, items.assessed.toLong())
            // cancel is bound as 1 for every history row, whatever the server item says.
            sqLiteStatement.bindLong(10, 1)
            sqLiteStatement.bindLong(11, 0)
            sqLiteStatement.bindLong(12, 0)//заглушка
            val area_id = items.areaId
            sqLiteStatement.bindLong(13, area_id.toLong())//id спец центра
            sqLiteStatement.bindString(14, items.recommend)
            sqLiteStatement.bindLong(15, items.isRemote.toLong())

            // is_active is stored as 0 for every history row.
            sqLiteStatement.bindLong(16, 0)

            sqLiteStatement.bindLong(17, data.ttl)

            sqLiteStatement.execute()
        }

        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Returns the areas whose ids appear in areasAvailable, ordered by _id. Ids with no area row
     * are simply absent from the result.
     */
    fun getDBArea(areasAvailable: ArrayList<Int>): ArrayList<Area> {
        val datas = ArrayList<Area>()
        val cursor = getCursorFromInClause(areasAvailable, "area", "_id", "_id")
        cursor.use {cursor->
            val column_id = cursor.getColumnIndex("_id")
            val column_name = cursor.getColumnIndex("name")

            while (cursor.moveToNext()) {

                datas.add(
                    Area(
                        cursor.getInt(column_id),
                        cursor.getString(
                            column_name
                        )
                    )
                )
            }



            // Returning from inside use still closes the cursor before the list reaches the
            // caller.
            return datas
        }
    }

    /**
     * Returns every clinic in the order the table yields them, with coordinates read back as
     * floats.
     */
    fun getDBClinic(): ArrayList<Clinic> {

        val datas = ArrayList<Clinic>()

        val columns = arrayOf("_id", "name", "longitude", "latitude", "address")
        val selection: String? = null
        val selectionArgs: Array<String>? = null
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = null
        val limit: String? = null
        datas.clear()
        val cursor = db.query("clinic", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

        cursor.use {cursor->

            val column_id = cursor.getColumnIndex("_id")
            val column_name = cursor.getColumnIndex("name")
            val column_longitude = cursor.getColumnIndex("longitude")
            val column_latitude = cursor.getColumnIndex("latitude")
            val column_adress = cursor.getColumnIndex("address")


            while (cursor.moveToNext()) {

                datas.add(
                    Clinic(
                        cursor.getInt(column_id),
                        cursor.getString(column_name),
                        cursor.getFloat(column_longitude),
                        cursor.getFloat(column_latitude),
                        cursor.getString(column_adress)
                    )
                )
            }



            return datas
        }
    }

    /**
     * Maps a clinic id to its msite_id through site_clinic; the parameter is matched against
     * clinic_id. When several rows share that clinic id, the first row the cursor returns wins. No
     * row gives 0.
     */
    fun getDBClinicFromSite(site: Int): Int {
        val columns = arrayOf("msite_id", "clinic_id")
        val selection = "clinic_id = ?"
        val selectionArgs = arrayOf(site.toString())
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = null
        val limit: String? = null
        val cursor = db.query("site_clinic", columns, selection, selectionArgs, groupBy, having, orderBy, limit)
        cursor.use {cursor->
            val column_msite = cursor.getColumnIndex("msite_id")
            if (cursor.count > 0) {
                cursor.moveToFirst()
                return cursor.getInt(column_msite)
            }
            return 0
        }
    }

    /**
     * Returns the first node with that _id, or null when the table has none.
     */
    fun getDBNodeById(node_id: Int): Node? {

        val arr = getDBNodeByField("_id", node_id.toString())


        return if (arr.size > 0) {
            arr[0]
        } else null
    }

    /**
     * field_name is pasted into the selection text while field_data is bound, so the caller
     * chooses the column. Results are sorted by nd_orders, although that column is not passed to
     * Node.
     */
    fun getDBNodeByField(field_name: String, field_data: String): ArrayList<Node> {


        val datas = ArrayList<Node>()

        val columns = arrayOf("_id", "name", "consult", "visittype", "nd_desc", "nd_orders", "area", "up", "is_remote")
        val selection: String? = "$field_name = ?"
        val selectionArgs = arrayOf(field_data)
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = "nd_orders"
        val limit: String? = null
        datas.clear()
        val cursor = db.query("node", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

        cursor.use {cursor->



            val column_id = cursor.getColumnIndex("_id")
            val column_name = cursor.getColumnIndex("name")
            val column_consult = cursor.getColumnIndex("consult")
            val column_visittype = cursor.getColumnIndex("visittype")
            val column_desc = cursor.getColumnIndex("nd_desc")

            val column_area = cursor.getColumnIndex("area")
            val column_up = cursor.getColumnIndex("up")
            val column_remote = cursor.getColumnIndex("is_remote")

            while (cursor.moveToNext()) {
                datas.add(
                    Node(
                        cursor.getInt(column_id),
                        cursor.getString(column_name),
                        cursor.getInt(column_consult),
                        cursor.getInt(column_visittype),
                        cursor.getString(column_desc),
                        cursor.getInt(column_area),
                        cursor.getInt(column_up),
                        cursor.getInt(column_remote)
                    )
                )
            }



            return datas
        }
    }

    /**
     * Builds a two-level tree. Top-level nodes (up 0) come back ordered by nd_orders, and each
     * receives its direct children through addChild. Grandchildren are not attached.
     */
    fun getDBNode(): ArrayList<Node> {

        val datas = ArrayList<Node>()

        val columns = arrayOf("_id", "name", "consult", "visittype", "nd_desc", "nd_orders", "area", "up", "is_remote")
        val selection: String? = "up = ?"
        val selectionArgs = arrayOf(0.toString())
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = "nd_orders"
        val limit: String? = null
        datas.clear()
        val cursor = db.query("node", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

        cursor.use {cursor->

            val column_id = cursor.getColumnIndex("_id")
            val column_name = cursor.getColumnIndex("name")
            val column_consult = cursor.getColumnIndex("consult")
            val column_visittype = cursor.getColumnIndex("visittype")
            val column_desc = cursor.getColumnIndex("nd_desc")

            val column_area = cursor.getColumnIndex("area")
            val column_up = cursor.getColumnIndex("up")
            val column_remote = cursor.getColumnIndex("is_remote")

            while (cursor.moveToNext()) {
                datas.add(
                    Node(
                        cursor.getInt(column_id),
                        cursor.getString(column_name),
                        cursor.getInt(column_consult),
                        cursor.getInt(column_visittype),
                        cursor.getString(column_desc),
                        cursor.getInt(column_area),
                        cursor.getInt(column_up),
                        cursor.getInt(column_remote)
                    )
                )
            }
        }



        // attach the direct children of every top-level node
        for (i in datas.indices) {

            val node = datas[i]
            val nodeUP = node.id
            val selection2: String?
            val selectionArgs2: Array<String>
            // The extra up != 0 stops a top-level node whose id is 0 from collecting the other
            // top-level nodes as its own children.
            selection2 = "up = ? AND up != ?"
            selectionArgs2 = arrayOf(nodeUP.toString(), 0.toString())
            db.query("node", columns, selection2, selectionArgs2, groupBy, having, orderBy, limit).use {cursor->

            if (cursor.count > 0) {

                while (cursor.moveToNext()) {

                    val column_id = cursor.getColumnIndex("_id")
                    val column_name = cursor.getColumnIndex("name")
                    val column_consult = cursor.getColumnIndex("consult")
                    val column_visittype = cursor.getColumnIndex("visittype")
                    val column_desc = cursor.getColumnIndex("nd_desc")
                    val column_area = cursor.getColumnIndex("area")
                    val column_up = cursor.getColumnIndex("up")
                    val column_remote = cursor.getColumnIndex("is_remote")

                    val child = Node(
                        cursor.getInt(column_id),
                        cursor.getString(column_name),
                        cursor.getInt(column_consult),
                        cursor.getInt(column_visittype),
                        cursor.getString(column_desc),
                        cursor.getInt(column_area),
                        cursor.getInt(column_up),
                        cursor.getInt(column_remote)
                    )
                    node.addChild(child)
                }


            }
            }
        }
        return datas
    }

    /**
     * Returns the doctors whose ids are in the list, ordered by last_name. Unknown ids are left
     * out rather than returned as null.
     */
    fun getDBDoctor(doctorsIds: ArrayList<Int>): ArrayList<Doctor> {


        val datas = ArrayList<Doctor>()
        val cursor = getCursorFromInClause(doctorsIds, "doctor", "_id", "last_name")

        cursor.use {cursor->

            val column_id = cursor.getColumnIndex("_id")
            val column_dismiss = cursor.getColumnIndex("dismiss")
            val column_fn = cursor.getColumnIndex("first_name")
            val column_ln = cursor.getColumnIndex("last_name")
            val column_mn = cursor.getColumnIndex("middle_name")
            val column_ph = cursor.getColumnIndex("photo")
            val column_scn = cursor.getColumnIndex("spec_name")
            val column_s_id = cursor.getColumnIndex("spec_id")
            val column_st = cursor.getColumnIndex("spec_top")
            val column_deg = cursor.getColumnIndex("degree")


            while (cursor.moveToNext()) {

                datas.add(
                    Doctor(
                        cursor.getInt(column_id),
                        cursor.getInt(column_dismiss),
                        cursor.getString(column_fn),
                        cursor.getString(column_ln),
                        cursor.getString(column_mn),
                        cursor.getString(column_ph),
                        cursor.getString(column_st),
                        cursor.getString(column_scn),
                        cursor.getInt(column_s_id),
                        cursor.getString(column_deg)
                    )
                )
            }


            return datas
        }
    }


    /**
     * Builds the IN list from the list's toString. For example, [3, 5, 8] becomes (3, 5, 8),
     * giving "select * from area where _id in (3, 5, 8) ORDER BY _id". All four pieces are
     * inserted as text, not bound. The caller owns the returned cursor and closes it.
     */
    private fun getCursorFromInClause(valuesList: ArrayList<Int>, tableName: String, where_field: String, order_field: String): Cursor {
        val strList = valuesList.toString()
        var inStatement = strList.replace("[", "(")
        inStatement = inStatement.replace("]", ")")

        inStatement = String.format("select * from %s where %s in %s ORDER BY %s", tableName, where_field, inStatement, order_field)
        return db.rawQuery(inStatement, null)
    }

    fun getDBJournalById(journal_id: Int, patient_id: Int): Journal? {
        return getDBJournalHistoryById(journal_id, patient_id, false)
    }


    fun getDBHistoryById(journal_id: Int, patient_id: Int): Journal? {
        return getDBJournalHistoryById(journal_id, patient_id, true)

    }

    /**
     * Loads the patient's whole journal or history list, including the per-row doctor, node and
     * clinic lookups, and then scans it for the id. Returns null when the id is absent.
     */
    fun getDBJournalHistoryById(journal_id: Int, patient_id: Int, ishistory: Boolean): Journal? {

        val journals = getDBJournal(ishistory, patient_id)
        for (item in journals) {
            if (item.id == journal_id)
                return item
        }

        return null
    }

    fun getDBJournal(history: Boolean): ArrayList<Journal> {
        // Uses the current patient id from SingletoneData.
        return getDBJournal(history, SingletoneData.getInstance().currentPatientId)
    }

    /**
     * history true returns the history rows newest first; false returns the upcoming rows oldest
     * first. Each Journal is filled with doctor, node and clinic details looked up per row, so n
     * rows cost 3n extra queries.
     */
    fun getDBJournal(history: Boolean, patient_id: Int): ArrayList<Journal> {

        val history_int: Int
        val order: String
        if (history) {
            history_int = 1
            order = "begin DESC"
        } else {
            history_int = 0
            order = "begin"
        }

        val datas = ArrayList<Journal>()

        val columns = arrayOf("_id", "interval", "begin", "doctor_id", "clinic_id", "node_id", "assessed", "cancel", "is_request", "offline", "area_id", "msite_id", "recommend", "is_remote", "is_active", "is_invite", "ttl")
        var selection: String? = "patient_id = ? AND history = ?"
        var selectionArgs = arrayOf(patient_id.toString(), history_int.toString())
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = order
        val limit: String? = null
        datas.clear()

        val cursor = db.query("journal", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

        cursor.use { cursor ->



            val column_id = cursor.getColumnIndex("_id")
            val column_interval = cursor.getColumnIndex("interval")
            val column_begin = cursor.getColumnIndex("begin")
            val column_assessed = cursor.getColumnIndex("assessed")
            val column_cancel = cursor.getColumnIndex("cancel")
            val column_is_request = cursor.getColumnIndex("is_request")
            val column_offline = cursor.getColumnIndex("offline")
            val column_area = cursor.getColumnIndex("area_id")

            val column_msite = cursor.getColumnIndex("msite_id")
            val column_recommendation = cursor.getColumnIndex("recommend")

            val column_is_remote = cursor.getColumnIndex("is_remote")
            val column_is_active: Int
            if (!history)
                column_is_active = cursor.getColumnIndex("is_active")
            else
                column_is_active = cursor.getColumnIndex("is_active")

            val column_is_invite = cursor.getColumnIndex("is_invite")
            val column_ttl = cursor.getColumnIndex("ttl")


            val column_doctor_id = cursor.getColumnIndex("doctor_id")
            val column_clinic_id = cursor.getColumnIndex("clinic_id")
            val column_node_id = cursor.getColumnIndex("node_id")

            var doctor_item: Doctor?
            var node_item: Node?
            var clinic_item: Clinic?


            while (cursor.moveToNext()) {

                // A doctor missing from the doctor table yields empty strings and zeros instead of
                // failing, so journal rows whose doctors were not filled yet still appear.
                doctor_item = getDBDoctorOne(cursor.getInt(column_doctor_id))
                val lastName = if (doctor_item != null) doctor_item.second_name else ""
                val dismiss = if (doctor_item != null) doctor_item.dismiss else 0
                val fullName = if (doctor_item != null) doctor_item.fullName else ""
                val photo = if (doctor_item != null) doctor_item.photo else ""

                val spec_name = if (doctor_item != null) doctor_item.spec_name else ""
                val spec_id = if (doctor_item != null) doctor_item.spec_id else 0
                val spec_top = if (doctor_item != null) doctor_item.spec_top else ""
                val degree = if (doctor_item != null) doctor_item.degree else ""

                node_item = getDBNodeById(cursor.getInt(column_node_id))
                var node_name = if (node_item != null) node_item.name else ""

                // clinic_id holds the msite_id written by the fill methods, and it is resolved
                // here against the clinic table's _id.
                clinic_item = getDBClinicOne(cursor.getInt(column_clinic_id))
                // A clinic's name is wrapped in « » guillemets. An unknown clinic gives an empty
                // string without them.
                val clinic_name = if (clinic_item != null) "«" + clinic_item.name + "»" else ""


                datas.add(
                    Journal(
                        cursor.getInt(column_id),
                        dismiss,
                        lastName,
                        fullName,
                        cursor.getInt(column_interval),
                        cursor.getInt(column_begin),
                        photo,
                        spec_name,
                        spec_id,
                        spec_top,
                        clinic_name,
                        cursor.getInt(column_assessed),
                        cursor.getInt(column_cancel),
                        cursor.getInt(column_is_request),
                        cursor.getInt(column_doctor_id),
                        cursor.getInt(column_clinic_id),
                        cursor.getInt(column_node_id),
                        node_name,
                        cursor.getInt(column_offline),
                        cursor.getInt(column_area),
                        cursor.getInt(column_msite),
                        cursor.getString(column_recommendation),
                        degree,
                        cursor.getInt(column_is_remote),
                        cursor.getInt(column_is_active),
                        cursor.getInt(column_is_invite),
                        cursor.getLong(column_ttl)
                    )
                )
            }



            return datas
        }
    }

    /**
     * Returns true when the current patient has at least one upcoming row with is_request 1. Such
     * rows come from addJournal or from server items flagged isRequest.
     */
    fun getDBNoSyncJournal(): Boolean {

        val patient_id = SingletoneData.getInstance().currentPatientId
        val columns = arrayOf("_id")
        val selection: String? = "patient_id = ? AND history = 0 AND is_request = 1 "
        val selectionArgs = arrayOf(patient_id.toString())
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = null
        val limit: String? = null
        val cursor = db.query("journal", columns, selection, selectionArgs, groupBy, having, orderBy, limit)
        cursor.use {cursor->
            var hasNoSync = false
            while (cursor.moveToNext()) {
                hasNoSync = true
            }



            return hasNoSync
        }
    }

    /**
     * Deletes the row with that _id whatever its patient or history flag. The id is written into
     * the where clause as text rather than bound.
     */
    fun delDBJournal(booking_id: Int) {
        db.delete("journal", "_id = $booking_id", null)
    }


    /**
     * Each read runs a fresh query over every stored patient, ordered by first and then middle
     * name. The phone saved under KEY_PHONE, or an empty string, is attached to each patient.
     * Thanks to the finally block, the list is handed to SingletoneData even if a row read throws,
     * holding whatever rows were read so far.
     */
    val dBPacient: ArrayList<Patient>
        get() {

            var phone = ""
            val sharedPreferences = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE)
            // getString can return null, and toString turns that into the text "null".
            if (sharedPreferences.contains(KEY_PHONE)) phone = sharedPreferences.getString(KEY_PHONE, "").toString()

            val datas = ArrayList<Patient>()

            val columns = arrayOf("_id", "pn_id", "first_name", "middle_name", "region", "discount", "age", "active", "appointment", "question", "review")
            val selection: String? = null
            val selectionArgs: Array<String>? = null
            val groupBy: String? = null
            val having: String? = null
            val orderBy = "first_name ASC, middle_name ASC"
            val limit: String? = null
            datas.clear()
            val cursor = db.query("patient", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

            cursor.use { cursor->
                try {
                    val column_id = cursor.getColumnIndex("_id")
                    val column_pnid = cursor.getColumnIndex("pn_id")
                    val column_first_name = cursor.getColumnIndex("first_name")
                    val column_second_name = cursor.getColumnIndex("middle_name")
                    val column_region = cursor.getColumnIndex("region")
                    val column_discount = cursor.getColumnIndex("discount")
                    val column_age = cursor.getColumnIndex("age")
                    val column_active = cursor.getColumnIndex("active")
                    val column_appointment = cursor.getColumnIndex("appointment")
                    val column_question = cursor.getColumnIndex("question")
                    val column_review = cursor.getColumnIndex("review")

                    var p: Patient
                    var col_active: Boolean
                    var col_question: Boolean
                    var col_review: Boolean
                    var col_appointment: Boolean
                    while (cursor.moveToNext()) {
                        // Flags were stored as 0/1 by fillAuth and editNotif. Any value other than
                        // 1 reads back as false.
                        col_active = cursor.getInt(column_active) == 1
                        col_question = cursor.getInt(column_question) == 1
                        col_review = cursor.getInt(column_review) == 1
                        col_appointment = cursor.getInt(column_appointment) == 1
                        p = Patient(cursor.getInt(column_id), cursor.getInt(column_pnid), phone, cursor.getString(column_first_name), cursor.getString(column_second_name), cursor.getInt(column_region), cursor.getInt(column_discount), cursor.getInt(column_age), col_active, col_question, col_review, col_appointment)
                        datas.add(p)
                    }


                } finally {
                    SingletoneData.getInstance().setAllUserses(datas)
                }

                return datas
            }
        }

    /**
     * For each given doctor that appears in any journal row, adds one Quick entry carrying the
     * clinic of the first matching row. Doctors with no journal rows are left out, and a null list
     * gives an empty result. The search spans all patients and both upcoming and history rows.
     */
    fun getDBQuick(doctors: ArrayList<Doctor>?): ArrayList<Quick> {
        val datas = ArrayList<Quick>()

        var doctor: Doctor
        var clinic: Clinic?

        var selection: String?
        var selectionArgs: Array<String>
        val columns = arrayOf("clinic_id")
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = null
        val limit: String? = null
        var cursor: Cursor
        if (doctors != null)
            for (i in doctors.indices) {
                doctor = doctors[i]

                selection = "doctor_id = ?"
                selectionArgs = arrayOf(doctor.id.toString())
                cursor = db.query("journal", columns, selection, selectionArgs, groupBy, having, orderBy, limit)
                cursor.use {cursorItem->

                if (cursorItem.count > 0) {
                    cursorItem.moveToFirst()
                    // The stored msite_id is resolved against the clinic table. An unknown id
                    // gives an empty clinic name and clinic id 0 in the Quick entry.
                    clinic = getDBClinicOne(cursorItem.getInt(cursorItem.getColumnIndex("clinic_id")))

                    datas.add(Quick(doctor.id, doctor.fullName, doctor.second_name, doctor.photo, doctor.spec_top, doctor.spec_name, if (clinic != null) clinic!!.name else "", if (clinic != null) clinic!!.id else 0))
                    }
                }

            }
        return datas
    }

    /**
     * Returns the doctor with that _id, or null when there is none. getDBJournal and
     * getDBListDoctor both rely on the null case.
     */
    fun getDBDoctorOne(doctor_id: Int): Doctor? {

        var doctor: Doctor? = null


        val columns = arrayOf("_id", "dismiss", "first_name", "last_name", "middle_name", "photo", "spec_top", "spec_name", "spec_id", "degree")
        val selection: String? = "_id = ?"
        val selectionArgs = arrayOf(doctor_id.toString())
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = null
        val limit: String? = null
        val cursor = db.query("doctor", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

        cursor.use {cursor->

            val column_id = cursor.getColumnIndex("_id")
            val column_dismiss = cursor.getColumnIndex("dismiss")
            val column_first_name = cursor.getColumnIndex("first_name")
            val column_second_name = cursor.getColumnIndex("last_name")
            val column_third_name = cursor.getColumnIndex("middle_name")
            val column_photo = cursor.getColumnIndex("photo")
            val column_spec_top = cursor.getColumnIndex("spec_top")
            val column_spec_name = cursor.getColumnIndex("spec_name")
            val column_spec_id = cursor.getColumnIndex("spec_id")
            val column_degree = cursor.getColumnIndex("degree")

            if (cursor.count > 0) {
                cursor.moveToFirst()
                doctor = Doctor(
                    cursor.getInt(column_id),
                    cursor.getInt(column_dismiss),
                    cursor.getString(column_first_name),
                    cursor.getString(column_second_name),
                    cursor.getString(column_third_name),
                    cursor.getString(column_photo),
                    cursor.getString(column_spec_top),
                    cursor.getString(column_spec_name),
                    cursor.getInt(column_spec_id),
                    cursor.getString(column_degree)
                )
            }



            return doctor
        }
    }

    /**
     * Looks up one clinic by _id and returns null when it is absent. Only the five columns named
     * in the query reach the Clinic.
     */
    fun getDBClinicOne(site: Int): Clinic? {

        var clinic: Clinic? = null

        val columns = arrayOf("_id", "name", "longitude", "latitude", "address")


        val selection = "_id = ?"
        val selectionArgs = arrayOf(site.toString())
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = null
        val limit: String? = null
        val cursor = db.query("clinic", columns, selection, selectionArgs, groupBy, having, orderBy, limit)
        cursor.use {cursor->
            if (cursor.count > 0) {
                val column_id = cursor.getColumnIndex("_id")
                val column_name = cursor.getColumnIndex("name")
                val column_lat = cursor.getColumnIndex("latitude")
                val column_long = cursor.getColumnIndex("longitude")
                val column_adress = cursor.getColumnIndex("address")
                val column_full_adress = cursor.getColumnIndex("siteAdrfull")
                val column_area_name = cursor.getColumnIndex("siteArea")
                val column_area_site = cursor.getColumnIndex("siteCity")
                val column_city_site = cursor.getColumnIndex("siteCityphone")
                val column_phone_site = cursor.getColumnIndex("sitePhone")
                val column_area_data_site = cursor.getColumnIndex("siteAreadata")
                val column_site_site = cursor.getColumnIndex("siteUrl")
                val column_time_site = cursor.getColumnIndex("siteHours")
                val column_persion_site = cursor.getColumnIndex("sitePerson")
                val column_mgr_site = cursor.getColumnIndex("siteMgr")
                val column_mgr_mail_site = cursor.getColumnIndex("siteMgremail")
                val column_props_site = cursor.getColumnIndex("siteProps")
                val column_descr_site = cursor.getColumnIndex("siteDesc")
                val column_addr_note_site = cursor.getColumnIndex("siteNote")
                val column_photo_link_site = cursor.getColumnIndex("sitePic")
                val column_public_site = cursor.getColumnIndex("publicMap")
                val column_rewiew_serv = cursor.getColumnIndex("reviewServ")


                cursor.moveToFirst()
                clinic = Clinic(
                    cursor.getInt(column_id),
                    cursor.getString(column_name),
                    cursor.getFloat(column_long),
                    cursor.getFloat(column_lat),
                    cursor.getString(column_adress)
                )
            }



            return clinic
        }
    }

    /**
     * Keeps positions aligned with the input, with an unknown id giving null at its index. [4, 99]
     * with 99 missing gives [doctor 4, null].
     */
    fun getDBListDoctor(doctorsId: ArrayList<Int>): ArrayList<Doctor?> {
        val doctors = ArrayList<Doctor?>()
        var item: Doctor?
        for (i in doctorsId.indices) {
            item = getDBDoctorOne(doctorsId[i])
            doctors.add(item)
        }
        return doctors
    }

    /**
     * Same alignment as getDBListDoctor. Each unknown clinic id leaves a null at its position.
     */
    fun getDBListClinic(clinicsId: ArrayList<Int>): ArrayList<Clinic?> {
        val clinics = ArrayList<Clinic?>()
        var item: Clinic?
        for (i in clinicsId.indices) {
            item = getDBClinicOne(clinicsId[i])
            clinics.add(item)
        }
        return clinics
    }

    /**
     * Returns the area's name, or an empty string when no area has that id. getDBListNode uses
     * this for each new AreaNode.
     */
    fun getDBAreaName(area_id: Int): String {
        val columns = arrayOf("_id", "name")
        val selection = "_id = ?"
        val selectionArgs = arrayOf(area_id.toString())
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = null
        val limit: String? = null
        val cursor = db.query("area", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

        cursor.use {cursor->

        if (cursor.count > 0) {
            cursor.moveToFirst()
            val column_name = cursor.getColumnIndex("name")
            return cursor.getString(column_name)
        }

        }
        return ""
    }

    /**
     * Returns false as soon as any listed node has up equal to id, meaning id is the parent of a
     * node in the list. Returns true when none is, which includes an empty list.
     */
    private fun getDBChildNode(id: Int, nodes: ArrayList<Int>): Boolean {
        val columns = arrayOf("_id", "up")
        var selection: String?
        var selectionArgs: Array<String>
        var cursor: Cursor
        var columnNodeUp: Int
        for (i in nodes.indices) {
            selection = "_id = ?"
            selectionArgs = arrayOf(nodes[i].toString())
            cursor = db.query("node", columns, selection, selectionArgs, null, null, null, null)

            cursor.use { cursorItem->

                columnNodeUp = cursorItem.getColumnIndex("up")
                if (cursorItem.count > 0) {
                    cursorItem.moveToFirst()
                    if (cursorItem.getInt(columnNodeUp) == id) return false
                }

            }

        }
        return true

    }

    /**
     * Groups the listed nodes by area. Each node whose parent is not in the list becomes a root
     * under an AreaNode for its area, and every node whose parent is in the list is attached to
     * that parent. Nodes 5 (area 2, up 0) and 6 (area 2, up 5) give one AreaNode for area 2
     * holding node 5, which has child 6.
     */
    fun getDBListNode(nodesId: ArrayList<Int>): Array<AreaNode> {
        val nodeArrayMap = ArrayMap<Int, AreaNode>()

        var tempNode: Node
        val nodeSparseArray = SparseArray<Node>()
        val cursor = getCursorFromInClause(nodesId, "node", "_id", "_id")

        cursor.use {cursorItem->

            val columnNodeArea = cursorItem.getColumnIndex("area")
            val columnNodeUp = cursorItem.getColumnIndex("up")
            val columnNodeId = cursorItem.getColumnIndex("_id")
            val columnNodeName = cursorItem.getColumnIndex("name")
            val columnNodeConsult = cursorItem.getColumnIndex("consult")
            val columnNodeVisittype = cursorItem.getColumnIndex("visittype")
            val columnNodeDesc = cursorItem.getColumnIndex("nd_desc")
            val columnAreaArea = cursorItem.getColumnIndex("area")
            val columnRemote = cursorItem.getColumnIndex("is_remote")
            var key: Int
            var v_key: Int
            var v_visittype: Int
            var v_consult: Int
            var v_name: String
            var v_desc: String
            var v_area: Int
            var v_up: Int
            var v_isRemote: Int
            var areaNode: AreaNode?
            while (cursorItem.moveToNext()) {
                key = cursorItem.getInt(columnNodeId)
                v_key = cursorItem.getInt(columnNodeArea)
                v_visittype = cursorItem.getInt(columnNodeVisittype)
                v_name = cursorItem.getString(columnNodeName)
                v_consult = cursorItem.getInt(columnNodeConsult)
                v_desc = cursorItem.getString(columnNodeDesc)
                v_area = cursorItem.getInt(columnAreaArea)
                v_up = cursorItem.getInt(columnNodeUp)
                v_isRemote = cursorItem.getInt(columnRemote)
                tempNode = Node(key, v_name, v_consult, v_visittype, v_desc, v_area, v_up, v_isRemote)

                // Every node is kept here by id so the second pass can find parents, including
                // nodes that did not become roots.
                nodeSparseArray.put(key, tempNode)

                // only nodes whose parent is not in the list are grouped by area
                if (!nodesId.contains(v_up)) {
                    // Each area gets one AreaNode, created on its first root node and named
                    // through a separate getDBAreaName query.
                    if (!nodeArrayMap.containsKey(v_key)) {
                        areaNode = AreaNode(v_key, getDBAreaName(v_key))
                        nodeArrayMap[v_key] = areaNode
                    }
                    nodeArrayMap[v_key]?.addNode(tempNode)
                }
            }
        }


        var child: Node?
        var parent: Node?
        for (i in 0 until nodeSparseArray.size()) {
            child = nodeSparseArray.valueAt(i)
            // Parents outside the list are not in the SparseArray, so get returns null and such a
            // node is not attached to anything beyond its area group.
            parent = nodeSparseArray.get(child.parentId)
            parent?.addChild(child)

        }

        return nodeArrayMap.values.toTypedArray()
    }

    /**
     * Flattens the current patient's reviews, newest first, into one list. Each review is followed
     * by its reply when with_answer is 1, and the last constructor argument is false for the
     * review and true for the reply.
     */
    fun getDBReview(): ArrayList<Review> {
        val datas = ArrayList<Review>()

        val patient_id = SingletoneData.getInstance().currentPatientId
        val columns = arrayOf("_id", "text", "created_at", "co_id", "co_text", "co_date", "with_answer")
        val selection: String? = "patient_id = ?"
        val selectionArgs = arrayOf(patient_id.toString())
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = "created_at DESC"
        val limit: String? = null
        datas.clear()
        val cursor = db.query("review", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

        cursor.use {cursorItem->
            val column_id = cursorItem.getColumnIndex("_id")
            val column_text = cursorItem.getColumnIndex("text")
            val column_created_at = cursorItem.getColumnIndex("created_at")
            val column_answer_id = cursorItem.getColumnIndex("co_id")
            val column_answer_text = cursorItem.getColumnIndex("co_text")
            val column_answer_created_at = cursorItem.getColumnIndex("co_date")
            val column_answer_isset = cursorItem.getColumnIndex("with_answer")
            while (cursorItem.moveToNext()) {
                datas.add(
                    Review(
                        cursorItem.getInt(column_id),
                        cursorItem.getString(column_text),
                        cursorItem.getLong(column_created_at), false
                    )
                )
                if (cursorItem.getInt(column_answer_isset) == 1) {
                    datas.add(
                        Review(
                            cursorItem.getInt(column_answer_id),
                            cursorItem.getString(column_answer_text),
                            cursorItem.getLong(column_answer_created_at),
                            true
                        )
                    )
                }
            }



            return datas
        }
    }

    /**
     * Returns the current patient's question rows and answer rows as two SparseArrays keyed by
     * _id, questions first.
     */
    fun getDBQuestion(): QuestionsAnswers {
        val sp_q: SparseArray<Question>
        val sp_a: SparseArray<Question>
        val patient_id = SingletoneData.getInstance().currentPatientId
        sp_q = getDBQuestions(true, patient_id)
        sp_a = getDBQuestions(false, patient_id)
        return QuestionsAnswers(sp_q, sp_a)
    }

    /**
     * isQuestion only picks the fixed clause, answer = 0 or answer = 1; patient_id is the one
     * bound value. An answer links to its question through question_for_answer, as fillQuestions
     * wrote it.
     */
    private fun getDBQuestions(isQuestion: Boolean, patient_id: Int): SparseArray<Question> {
        val groupBy: String?
        val having: String?
        val orderBy: String?
        val limit: String?
        val datas = SparseArray<Question>()
        val answer = if (isQuestion) " = 0" else " = 1"
        var selection: String?
        var selectionArgs: Array<String>
        var cursor: Cursor
        var id: Int
        selection = "patient_id = ? AND answer$answer"
        selectionArgs = arrayOf(patient_id.toString())
        groupBy = null
        having = null
        orderBy = null
        limit = null
        cursor = db.query("question", null, selection, selectionArgs, groupBy, having, orderBy, limit)


        cursor.use {cursorItem->


        val column_id = cursorItem.getColumnIndex("_id")
        val column_text = cursorItem.getColumnIndex("text")
        val column_created_at = cursorItem.getColumnIndex("created_at")
        val column_answer = cursorItem.getColumnIndex("answer")
        val column_isRead = cursorItem.getColumnIndex("cni_readon")
        val column_for_answer = cursorItem.getColumnIndex("question_for_answer")

        var q: Question
        var col_ans: Boolean
        var col_isRead: Boolean
        while (cursorItem.moveToNext()) {

            id = cursorItem.getInt(column_id)
            col_ans = cursorItem.getInt(column_answer) == 1
            col_isRead = cursorItem.getInt(column_isRead) == 1

            q = Question(id, cursorItem.getString(column_text), cursorItem.getLong(column_created_at), col_ans, col_isRead)
            q.question_for_answer = cursorItem.getInt(column_for_answer)
            // put overwrites an earlier entry with the same _id, so each id appears once per
            // array.
            datas.put(id, q)
        }

        }
        return datas
    }

    /**
     * The count comes from the cursor's row count. Only reviews with a reply that is still unread
     * are included.
     */
    fun getUnreadReviewsCount(patient_id: Int): Int {
        var reviews = 0
        var selection: String?
        var selectionArgs: Array<String>

        selection = "patient_id = ? AND with_answer = 1 AND cni_readon = 0"
        selectionArgs = arrayOf(patient_id.toString())
        val cursor = db.query("review", arrayOf("with_answer"), selection, selectionArgs, null, null, null, null)


        cursor.use {cursorItem->

            reviews = cursorItem.count
        }
        return reviews
    }

    /**
     * Only answer rows are counted, so unread questions without answers are left out.
     */
    fun getUnreadQuestionsCount(patient_id: Int): Int {
        var quest = 0
        var selection: String?
        var selectionArgs: Array<String>

        selection = "patient_id = ? AND answer = 1 AND cni_readon = 0"
        selectionArgs = arrayOf(patient_id.toString())
        val cursor = db.query("question", arrayOf("answer"), selection, selectionArgs, null, null, null, null)

        cursor.use {cursorItem->

            quest = cursorItem.count
        }
        return quest
    }

    /**
     * Groups the doctors' specialities by area. The speciality ids form an IN list, area_spec is
     * joined to area, and each matching pair adds a Speciality named after the first doctor seen
     * with that id.
     */
    fun getSpeciality(doctors: ArrayList<Doctor>): SparseArray<Area> {


        var doctorTemp: Doctor?
        val specialities_name = SparseArray<String>()
        val areaSparseArray = SparseArray<Area>()
        val specList = ArrayList<String>()
        for (i in doctors.indices) {
            doctorTemp = doctors[i] ?: continue
            specList.add(doctorTemp.spec_id.toString())
            // Only the first doctor with a given spec_id sets its name, so later doctors with
            // another spelling for the same id are ignored.
            if (specialities_name.indexOfKey(doctorTemp.spec_id) < 0)
                specialities_name.put(doctorTemp.spec_id, doctorTemp.spec_name)

        }

        // The list is built as " ," + ids + ")" and its first two characters are then replaced by
        // "(". [7, 9] becomes " ,7,9)" and then "(7,9)", while an empty list gives "()".
        val result = " ," + TextUtils.join(",", specList.toTypedArray()) + ")"
        val lastCondition = "(" + result.substring(2)

        val selectQuery = "SELECT  * FROM area_spec ts, area ta WHERE ts.area_id = ta._id AND ts.spec_id in " + lastCondition

        var area_id: Int
        var name: String
        var spec_id: Int
        db.rawQuery(selectQuery, null).use {cursor->

            val column_spec_id = cursor.getColumnIndex("spec_id")
            val column_area_id = cursor.getColumnIndex("area_id")
            val column_name = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) {

                spec_id = cursor.getInt(column_spec_id)
                area_id = cursor.getInt(column_area_id)
                name = cursor.getString(column_name)
                val spec = Speciality(spec_id, specialities_name.get(spec_id))
                if (areaSparseArray.indexOfKey(area_id) < 0) {
                    areaSparseArray.put(area_id, Area(area_id, name, ArrayList()))
                }
                // The get here cannot miss, because the area was put just above whenever it was
                // absent.
                areaSparseArray.get(area_id).addSpeciality(spec)
            }
        }


        return areaSparseArray
    }

    /**
     * Collects the distinct area ids of the journals and keeps only those present in the area
     * table. The result comes back in ascending id order.
     */
    fun getAreasFromJournal(journals: ArrayList<Journal>): ArrayList<Int> {

        val areas = ArrayList<Int>()
        val area_tempList = ArrayList<Int>()
        for (i in journals.indices) {

            val area = journals[i].areaId

            if (!area_tempList.contains(area))
                area_tempList.add(area)

        }
        val cursor = getCursorFromInClause(area_tempList, "area", "_id", "_id")


        cursor.use {cursorItem->

            val column_id = cursorItem.getColumnIndex("_id")
            while (cursorItem.moveToNext()) {
                val area_id = cursorItem.getInt(column_id)
                if (!areas.contains(area_id))
                    areas.add(area_id)
            }

        }
        return areas
    }

    /**
     * Returns the speciality ids linked to one area through area_spec, in table order.
     */
    fun getSpecialityFromArea(id_area: Int): ArrayList<Int> {

        val datas = ArrayList<Int>()

        val columns = arrayOf("area_id", "spec_id")
        val selection = "area_id = ?"
        val selectionArgs = arrayOf(id_area.toString())
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = null
        val limit: String? = null
        datas.clear()
        val cursor = db.query("area_spec", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

        cursor.use { cursorItem->

            val column_spec_id = cursorItem.getColumnIndex("spec_id")
            while (cursorItem.moveToNext()) {
                datas.add(cursorItem.getInt(column_spec_id))
            }


            return datas
        }
    }

    // start of the following day; returns the first upcoming appointment from then on, or 0
    fun getCurAppJournal(): Long {
        // Tomorrow's timestamp is formatted to a date and parsed back using the device's default
        // time zone, which cuts it to local midnight. At 15:00 local time, the cutoff becomes
        // 00:00 of the next day.
        val formatter = SimpleDateFormat("yyyy-MM-dd")


        var nowdate = Date().time + 60 * 60 * 24 * 1000
        val nowdatestr = formatter.format(Date(nowdate))


        if (nowdatestr != "") {

            try {
                val d = formatter.parse(nowdatestr)
                nowdate = d.time
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        // The cutoff is turned into seconds to match the begin column, which the fill methods
        // store as epoch seconds.
        nowdate = if (nowdate > 0) nowdate / 1000 else 0
        var current_appointment: Long = 0

        if (nowdate > 0) {

            val columns = arrayOf("history", "begin")
            // Covers every patient's upcoming rows, not only the current patient's, and takes the
            // earliest begin at or after the cutoff.
            val selection = "history = ? AND begin >= ?"
            val selectionArgs = arrayOf(0.toString(), nowdate.toString())
            val groupBy: String? = null
            val having: String? = null
            val orderBy: String? = "begin"
            val limit: String? = null

            val cursor = db.query("journal", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

            cursor.use {cursorItem->

                val column_begin: Int
                column_begin = cursorItem.getColumnIndex("begin")
                if (cursorItem.count > 0) {
                    cursorItem.moveToFirst()
                    current_appointment = cursorItem.getInt(column_begin).toLong()
                }



                return current_appointment
            }
        }
        return current_appointment

    }

    /**
     * Marks one journal row as assessed. A journal_id of 0 is ignored.
     */
    fun editAssessed(journal_id: Int) {

        val values = ContentValues()
        values.put("assessed", 1)

        if (journal_id != 0)
            db.update("journal", values, "_id = ?", arrayOf(journal_id.toString()))

    }

    /**
     * Copies the current patient's three notification flags from SingletoneData into its row as
     * 0/1, and skips the row update when the patient id is 0. The appointment flag is written to
     * preferences under "appoint" in either case.
     */
    fun editNotif() {
        val patient = SingletoneData.getInstance().currentPatient
        val values = ContentValues()
        values.put("question", if (patient.question) 1 else 0)
        values.put("review", if (patient.review) 1 else 0)
        values.put("appointment", if (patient.appointment) 1 else 0)

        if (patient.id != 0)
            db.update("patient", values, "_id = ?", arrayOf(patient.id.toString()))
        mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("appoint", patient.appointment).apply()
    }

    /**
     * Inserts one upcoming booking with is_request 1, so getDBNoSyncJournal reports it. interval
     * is (timeEnd - time) / 60, so 36000 and 37800 give 30. begin is body.time as given.
     */
    fun addJournal(body: ConfirmBody, journal_id: Int) {
        val valuesJournal = ContentValues()

        val interval = (body.timeEnd - body.time) / 60

        db.beginTransaction()
        val query = "INSERT INTO journal ( _id, interval, 'begin', doctor_id, clinic_id, node_id, patient_id, history, assessed, cancel, is_request, offline, area_id, recommend) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        sqLiteStatement.clearBindings()
        sqLiteStatement.bindLong(1, journal_id.toLong())
        sqLiteStatement.bindLong(2, interval)

        val date = body.time
        sqLiteStatement.bindLong(3, date)//время сеанса

        // doctor_id and clinic_id are bound as the body's strings, and clinic_id skips the
        // site_clinic translation the fill methods apply.
        sqLiteStatement.bindString(4, body.doctor_id)//id доктора

        sqLiteStatement.bindString(5, body.clinic_id)
        sqLiteStatement.bindLong(6, body.node_id.toLong())
        sqLiteStatement.bindLong(7, body.pacient_id.toLong())
        sqLiteStatement.bindLong(8, 0)
        sqLiteStatement.bindLong(9, 0)
        sqLiteStatement.bindLong(10, 0)

        sqLiteStatement.bindLong(11, 1)

        sqLiteStatement.bindLong(12, 0)//заглушка
        // area_id is stored as 0, and ttl, msite_id, is_remote, is_active and is_invite are not
        // written by this insert.
        sqLiteStatement.bindLong(13, 0)//id спец центра
        sqLiteStatement.bindString(14, "")
        sqLiteStatement.execute()

        db.setTransactionSuccessful()
        db.endTransaction()

    }

    /**
     * Queues one Offline record, and a null argument is ignored. _id is not bound here;
     * getOfflineDB reads it back and deleteOfflineDB deletes by it.
     */
    fun addOfflineDB(offline: Offline?) {
        val valuesOffline = ContentValues()

        if (offline == null) return

        db.beginTransaction()
        val query = "INSERT INTO offline ( type, patient_id, city_id, notify, text, area_id, node_id, clinic_id, doctor_id, date, time) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        val sqLiteStatement = db.compileStatement(query)

        sqLiteStatement.clearBindings()
        sqLiteStatement.bindLong(1, offline.type.toLong())
        sqLiteStatement.bindLong(2, offline.pacient_id.toLong())
        sqLiteStatement.bindLong(3, offline.city_id.toLong())
        sqLiteStatement.bindLong(4, offline.notify.toLong())

        sqLiteStatement.bindString(5, offline.message)
        sqLiteStatement.bindLong(6, offline.area_id.toLong())
        sqLiteStatement.bindLong(7, offline.node_id.toLong())

        sqLiteStatement.bindString(8, offline.clinic_id)
        sqLiteStatement.bindString(9, offline.doctor_id)
        sqLiteStatement.bindString(10, offline.date)
        sqLiteStatement.bindLong(11, offline.time.toLong())
        sqLiteStatement.execute()

        db.setTransactionSuccessful()
        db.endTransaction()

    }

    /**
     * Returns every queued offline record, including its _id, in the order the table yields them.
     */
    fun getOfflineDB(): ArrayList<Offline> {
        val datas = ArrayList<Offline>()

        val columns = arrayOf("_id", "type", "patient_id", "city_id", "notify", "text", "area_id", "node_id", "clinic_id", "doctor_id", "date", "time")
        val selection: String? = null
        val selectionArgs: Array<String>? = null
        val groupBy: String? = null
        val having: String? = null
        val orderBy: String? = null
        val limit: String? = null
        val cursor = db.query("offline", columns, selection, selectionArgs, groupBy, having, orderBy, limit)

        cursor.use {cursorItem->

            datas.clear()
            val column_id = cursorItem.getColumnIndex("_id")
            val column_type = cursorItem.getColumnIndex("type")
            val column_patient = cursorItem.getColumnIndex("patient_id")
            val column_city = cursorItem.getColumnIndex("city_id")
            val column_notify = cursorItem.getColumnIndex("notify")
            val column_text = cursorItem.getColumnIndex("text")
            val column_area = cursorItem.getColumnIndex("area_id")
            val column_node = cursorItem.getColumnIndex("node_id")
            val column_clinic = cursorItem.getColumnIndex("clinic_id")
            val column_doctor = cursorItem.getColumnIndex("doctor_id")
            val column_date = cursorItem.getColumnIndex("date")
            val column_time = cursorItem.getColumnIndex("time")



            while (cursorItem.moveToNext()) {
                datas.add(
                    Offline(
                        cursorItem.getInt(column_id),
                        cursorItem.getInt(column_type),
                        cursorItem.getInt(column_patient),
                        cursorItem.getInt(column_city),
                        cursorItem.getInt(column_notify),
                        cursorItem.getString(column_text),
                        cursorItem.getInt(column_area),
                        cursorItem.getInt(column_node),
                        cursorItem.getString(column_clinic),
                        cursorItem.getString(column_doctor),
                        cursorItem.getString(column_date),
                        cursorItem.getInt(column_time)
                    )
                )
            }



            return datas
        }
    }

    /**
     * Removes one queued record by _id. An id of 0 is ignored.
     */
    fun deleteOfflineDB(offline_id: Int) {
        if (offline_id != 0)
            db.delete("offline", "_id = ?", arrayOf(offline_id.toString()))
    }

    /**
     * Clears the table and the singleton's patient list together, so the two stay in step.
     * fillAuth relies on this before inserting.
     */
    fun removePatients() {
        db.delete("patient", null, null)
        SingletoneData.getInstance().removePatients()
    }


    fun removeQuestions(currentPatientId: Int) {
        db.delete("question", "patient_id = ?", arrayOf(currentPatientId.toString()))
    }

    fun removeReviews(currentPatientId: Int) {
        db.delete("review", "patient_id = ?", arrayOf(currentPatientId.toString()))
    }

    /**
     * The schedule table's patient column is pacient_id, not patient_id as in the other tables.
     */
    fun removeSchedule(currentPatientId: Int) {
        db.delete("schedule", "pacient_id = ?", arrayOf(currentPatientId.toString()))
    }

    fun removeAllSchedule() {
        db.delete("schedule", null, null)
    }

    /**
     * Deletes upcoming rows (history 0) for every patient and keeps all history rows.
     */
    fun removeJournal() {
        db.delete("journal", "history = ?", arrayOf(0.toString()))
    }

    fun removeAllJournal() {
        db.delete("journal", null, null)
    }

    /**
     * The city is stored in the patient's region column.
     */
    fun updatePatientCity(city_id: Int, patient_id: Int) {
        val values = ContentValues()
        values.put("region", city_id)
        db.update("patient", values, "_id = ?", arrayOf(patient_id.toString()))
    }

    /**
     * Sets cni_readon on all of the patient's question rows, answers included.
     * getUnreadQuestionsCount then returns 0 for that patient.
     */
    fun setQuestionsRead(patient_id: Int) {
        val values = ContentValues()
        values.put("cni_readon", 1)
        db.update("question", values, "patient_id = ?", arrayOf(patient_id.toString()))
    }

    /**
     * Sets cni_readon on every review row of the patient, so getUnreadReviewsCount then returns 0
     * for that patient.
     */
    fun setReviewsRead(patient_id: Int) {
        val values = ContentValues()
        values.put("cni_readon", 1)
        db.update("review", values, "patient_id = ?", arrayOf(patient_id.toString()))
    }

    /**
     * The count methods below open a cursor over the matching rows and return its row count.
     */
    fun getSitesCount(): Int {
        val cursor = db.query("clinic", null, null, null, null, null, null)

        cursor.use {cursorItem->
            return cursorItem.count
        }
    }

    fun getNodesCount(): Int {
        val cursor = db.query("node", null, null, null, null, null, null)
        cursor.use {cursorItem->
            return cursorItem.count
        }
    }

    fun getAreasCount(): Int {
        val cursor = db.query("area", null, null, null, null, null, "_id")
        cursor.use {cursorItem->
            return cursorItem.count
        }
    }

    fun getDoctorsCount(): Int {
        val cursor = db.query("doctor", null, null, null, null, null, null)
        cursor.use {cursorItem->
            return cursorItem.count
        }
    }


    fun getSiteClinicsCount(): Int {
        val cursor = db.query("site_clinic", null, null, null, null, null, null)
        cursor.use {cursorItem->
            return cursorItem.count
        }
    }

    /**
     * Counts one patient's history rows (history 1).
     */
    fun getHistoryCountFor(patientId: Int): Int {
        val cursor = db.query("journal", null, "history = ? AND patient_id = ?", arrayOf(1.toString(), patientId.toString()), null, null, null, null)

        cursor.use {cursorItem->
            return cursorItem.count
        }
    }

    /**
     * Counts one patient's upcoming rows (history 0).
     */
    fun getJournalCountFor(patientId: Int): Int {
        val cursor = db.query("journal", null, "history = ? AND patient_id = ?", arrayOf(0.toString(), patientId.toString()), null, null, null, null)

        cursor.use {cursorItem->
            return cursorItem.count
        }
    }

    /**
     * Returns the current patient's non-vacation schedule rows, ordered by sh_date ascending.
     */
    fun getDBSchedule(): ArrayList<Schedule> {
        val patient_id = SingletoneData.getInstance().currentPatientId
        return getDBBaseSchedule("pacient_id = ? AND is_vacation = ?", arrayOf(patient_id.toString(), 0.toString()), " ASC")
    }

    /**
     * Returns rows in the window [date, date + 86400 s). Calendar adds 86400 seconds rather than
     * one calendar day, so the window always spans 24 hours.
     */
    fun getScheduleSlDate(date: Date): ArrayList<Schedule> {
        val patient_id = SingletoneData.getInstance().currentPatientId
        val startDate = date.time / 1000
        val endDate = Calendar.getInstance()
        endDate.time = date
        endDate.add(Calendar.SECOND, 24 * 60 * 60)
        return getDBBaseSchedule("pacient_id = ? AND sh_date >= ? AND sh_date < ? AND is_vacation = ?", arrayOf(patient_id.toString(), startDate.toString(), (endDate.time.time / 1000).toString(), 0.toString()), " ASC")
    }

    /**
     * Keeps only sh_type 0 rows and turns their seconds into Dates, so 86400 becomes one day after
     * the epoch. is_vacation is passed as the text "0" or "1".
     */
    fun getScheduleCalendar(is_vacation: String): ArrayList<Date> {
        val patient_id = SingletoneData.getInstance().currentPatientId
        val all = getDBBaseSchedule("pacient_id = ? AND is_vacation = ? AND sh_type = ?", arrayOf(patient_id.toString(), is_vacation, 0.toString()), " ASC")
        val dates = ArrayList<Date>()
        for (schedule in all) {
            val date = schedule.date
            dates.add(Date(date * 1000))
        }
        return dates

    }

    fun getScheduleClDates(): ArrayList<Date> {
        return getScheduleCalendar(0.toString())
    }

    fun getScheduleClVacations(): ArrayList<Date> {
        return getScheduleCalendar(1.toString())
    }

    /**
     * orderBy is appended directly to sh_date, so callers pass " ASC" with its leading space to
     * get "sh_date ASC". The _id column is selected but not given to Schedule.
     */
    fun getDBBaseSchedule(fields: String?, params: Array<String>?, orderBy: String): ArrayList<Schedule> {
        val groupBy: String? = null
        val having: String? = null
        val limit: String? = null

        val datas = ArrayList<Schedule>()
        val columns = arrayOf("_id",
                "sh_clinic",
                "sh_date",
                "sh_desc",
                "is_vacation",
                "sh_order",
                "pacient_id",
                "sh_title",
                "sh_type")

        datas.clear()
        val cursor = db.query("schedule", columns, fields, params, groupBy, having, "sh_date$orderBy", limit)
        cursor.use { cursorItem ->

            val column_id = cursorItem.getColumnIndex("_id")
            val column_clinic = cursorItem.getColumnIndex("sh_clinic")
            val column_date = cursorItem.getColumnIndex("sh_date")
            val column_desc = cursorItem.getColumnIndex("sh_desc")
            val column_vacation = cursorItem.getColumnIndex("is_vacation")
            val column_order = cursorItem.getColumnIndex("sh_order")
            val column_pacient_id = cursorItem.getColumnIndex("pacient_id")
            val column_title = cursorItem.getColumnIndex("sh_title")
            val column_type = cursorItem.getColumnIndex("sh_type")

            while (cursorItem.moveToNext()) {
                datas.add(
                        Schedule(
                                cursorItem.getString(column_clinic),
                                cursorItem.getLong(column_date),
                                cursorItem.getString(column_desc),
                                cursorItem.getInt(column_vacation),
                                cursorItem.getInt(column_order),
                                cursorItem.getInt(column_pacient_id),
                                cursorItem.getString(column_title),
                                cursorItem.getInt(column_type)
                        )
                )
            }


        }
        return datas
    }

    fun closeDB() {
    }


    companion object {
        /**
         * Preferences key that dBPacient reads the phone from.
         */
        const val KEY_PHONE = "login"
    }
}
