/*
 * Models a three-level schedule: each day holds dt_data entries, and each entry holds cl_data
 * items with an id, title and desc. The fields are vals, so their values come only from the JSON
 * parser; a missing data list or an absent or empty error array marks the response incorrect.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetScheduleResponse : ParentApiResponse() {
    inner class ClData {
        @SerializedName("id")
        val id: Int? = null

        @SerializedName("title")
        val title: String? = null

        @SerializedName("desc")
        val desc: String? = null
    }

    inner class DtData {
        @SerializedName("clinic")
        val clinic: String? = null

        @SerializedName("cl_id")
        val cl_id: Int? = null

        @SerializedName("is_admin")
        val is_admin: Boolean? = null

        @SerializedName("unixdate")
        val unixdate: Long = 0

        @SerializedName("cl_data")
        val cl_data: List<ClData>? = null
    }

    inner class Data {
        @SerializedName("date")
        val date: String? = null

        @SerializedName("is_vacation")
        val is_vacation: Int? = null

        /**
         * Days and dt_data entries each carry their own unixdate, which is 0 when the JSON omits
         * it.
         */
        @SerializedName("unixdate")
        val unixdate: Long = 0

        @SerializedName("dt_data")
        val dt_data: List<DtData>? = null
    }

    @SerializedName("data")
    val data: List<Data>? = null

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }
}
