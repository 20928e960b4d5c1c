/*
 * Holds journal records, each with area, clinic, doctor, node and msite ids, a begin string and
 * several integer flags, plus a ttl number. Only a missing data list, not ttl, fails
 * hasIncorrectResponse.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetJournalResponse: ParentApiResponse() {
    var data: List<Data>? = null
    private set
    var ttl = 0
    private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Data {
        @SerializedName("area_id")
        var areaId: Int = 0
        private set
        var begin: String? = null
        private set
        /**
         * The property cancel is filled from is_cancelable, so a search for the JSON key will not
         * find it by name.
         */
        @SerializedName("is_cancelable")
        var cancel: Int = 0
        private set
        @SerializedName("clinic_id")
        var clinicId: Int = 0
        private set
        @SerializedName("doctor_id")
        var doctorId: Int = 0
        private set
        /**
         * id and interval have public setters; all other fields here are read-only outside the
         * class.
         */
        var id: Int = 0
        var interval: Int = 0
        @SerializedName("is_active")
        var isActive: Int = 0
        private set
        @SerializedName("is_invite")
        var isInvite: Int = 0
        private set
        @SerializedName("is_remote")
        var isRemote: Int = 0
        private set
        @SerializedName("is_request")
        var isRequest: Int = 0
        private set
        @SerializedName("msite_id")
        var msiteId: Int = 0
        private set
        @SerializedName("node_id")
        var nodeId: Int = 0
        private set
    }
}
