/*
 * Authentication response with session identifiers and a version string at top level, plus a list
 * of records in data. Gson fills fields by reflection, so it sets the private setters and the
 * private notification fields from the JSON. Each record's notification settings arrive as
 * nullable integers and are exposed as booleans.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetAuthResponse : ParentApiResponse() {
    var session: String? = null
        private set
    var PHPSESSID: String? = null
        private set
    var ics: String? = null
        private set
    var aid: String? = null
        private set
    var version: String? = null
        private set
    var data: List<Data>? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Data {

        var id: Int = 0

        @SerializedName("first_name")
        var firstName: String? = null

        @SerializedName("middle_name")
        var middleName: String? = null

        var active: Boolean? = null

        var discount: Int = 0

        @SerializedName("notify_question")
        private var notifyQuestion: Int? = null

        @SerializedName("notify_review")
        private var notifyReview: Int? = null

        @SerializedName("notify_appointment")
        private var notifyAppointment: Int? = null

        @SerializedName("pn_id")
        var pnId: Int = 0

        @SerializedName("region_id")
        var regionId: Int = 0

        var age: Int = 0

        fun getNotifyQuestion(): Boolean {
            // Only the value 1 gives true; null, 0 or any other number gives false, so
            // notify_question 2 reads as false.
            return notifyQuestion != null && notifyQuestion == 1
        }

        fun getNotifyReview(): Boolean {
            return notifyReview != null && notifyReview == 1
        }

        fun getNotifyAppointment(): Boolean {
            return notifyAppointment != null && notifyAppointment == 1
        }
    }
}
