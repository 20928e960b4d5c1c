/*
 * Holds records, each with area, clinic, doctor and node ids, a begin string and a recommend text,
 * plus a ttl number.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetHistoryResponse: ParentApiResponse() {
    var data: List<Data>? = null
    private set
    /**
     * Stays 0 when absent, and hasIncorrectResponse never looks at it.
     */
    var ttl = 0
    private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Data {
        @SerializedName("area_id")
        var areaId: Int = 0
        private set
        /**
         * assessed, id and interval have public setters, so other code may update them after
         * parsing; the remaining fields are read-only outside.
         */
        var assessed: Int = 0
        @SerializedName("clinic_id")
        var clinicId: Int = 0
        private set
        @SerializedName("doctor_id")
        var doctorId: Int = 0
        private set
        var id: Int = 0
        var interval: Int = 0
        @SerializedName("is_remote")
        var isRemote: Int = 0
        private set
        @SerializedName("node_id")
        var nodeId: Int = 0
        private set
        var recommend: String? = null
        private set
        var begin: String? = null
        private set
    }
}
