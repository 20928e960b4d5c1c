/*
 * Writes one schedule row per call through an SQLiteStatement the caller supplies. Each public
 * variant fixes a type code and a vacation flag, then fillSchedule binds eight parameters in a
 * fixed order and executes. The statement must therefore already be compiled with eight
 * placeholders in the order date, clinic, title, desc, type, order, patient, vacation.
 */
package ru.norvolin.medi.prod.network.apiBody

import android.database.sqlite.SQLiteStatement

class ScheduleBody internal constructor(private val pacient_id: Int) : SessionBody() {

    /**
     * A vacation row binds type 0, order 0, is_vacation 1 and empty clinic, title and description.
     */
    fun fillVacation(stmt: SQLiteStatement, date: Long, patient_id: Int) {
        fillSchedule(stmt, date, "", "", "", 0, 0, patient_id, 1)
    }

    fun fill(stmt: SQLiteStatement, date: Long, order: Int, patient_id: Int) {
        fillSchedule(stmt, date, "", "", "", 0, order, patient_id, 0)
    }

    /**
     * A clinic-only row binds type 1, with title and description left as empty strings.
     */
    fun fill(stmt: SQLiteStatement, date: Long, clinic: String, order: Int, patient_id: Int) {
        fillSchedule(stmt, date, clinic, "", "", 1, order, patient_id, 0)
    }

    fun fill(
        stmt: SQLiteStatement,
        date: Long,
        clinic: String,
        title: String,
        desc: String,
        order: Int,
        patient_id: Int
    ) {
        // A full row carrying a title and a description binds type 2.
        fillSchedule(stmt, date, clinic, title, desc, 2, order, patient_id, 0)
    }

    private fun fillSchedule(
        stmt: SQLiteStatement,
        date: Long,
        clinic: String,
        title: String,
        desc: String,
        type: Int,
        order: Int,
        pacient_id: Int,
        is_vacation: Int
    ) {

        // Clearing first drops any values still bound from an earlier use of the same statement.
        stmt.clearBindings()
        stmt.bindLong(1, date)
        stmt.bindString(2, clinic)
        stmt.bindString(3, title)
        stmt.bindString(4, desc)
        stmt.bindLong(5, type.toLong())
        stmt.bindLong(6, order.toLong())
        stmt.bindLong(7, pacient_id.toLong())
        stmt.bindLong(8, is_vacation.toLong())

        stmt.execute()

    }
}
