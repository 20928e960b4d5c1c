/*
 * Holds mutable appointment choices, mostly nullable ids, dates and a message, plus a mode that is
 * set only through setWay.
 */
package ru.norvolin.medi.prod.network.apiResponse

import java.util.Date

class UserData(
        var area_id: Int?,
        var node_id: Int?,
        var clinic_id: Int?,
        var doctor_id: Int?,
        var date: String?,
        var begin: Date?,
        var end: Date?,
        var message: String?) : Cloneable {
    var journal_id = 0

    enum class AppointmentMode {
        WAY_DOCTOR, WAY_CLINIC, WAY_AREA, WAY_INFO, WAY_CONFIRM, WAY_DATE, WAY_TIME, WAY_NONE,
        WAY_INVITE
    }

    private var way: AppointmentMode? = null
    var extension: GetDataResponse.Extension? = null

    var nodeIdForExpand = 0
    private var openGroup = 0

    fun setWay(way: AppointmentMode?) {
        this.way = way
    }

    /**
     * Object.clone makes a shallow copy, so begin, end and extension stay shared with the
     * original; the result is typed Any and must be cast.
     */
    public override fun clone(): Any {
        var o: Any
        try {
            o = super.clone()
        } catch (e: CloneNotSupportedException) {
            o = Unit
        }
        return o
    }
}
