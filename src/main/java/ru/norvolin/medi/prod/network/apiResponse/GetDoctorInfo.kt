/*
 * Holds one doctor's details, with clinic ids read from the clinics_id key; hasIncorrectResponse
 * fails when data is absent or the inherited check fails.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetDoctorInfo: ParentApiResponse() {
    var data: Data? = null
    private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Data {
        @SerializedName("clinics_id")
        var clinicsId: List<Int>? = null
        private set
        var degree: String? = null
        private set
        /**
         * With no SerializedName, Gson reads this from a key spelled has_childs.
         */
        var has_childs: List<Int>? = null
        private set
        var nodes: List<Int>? = null
        private set
        var resume: String? = null
        private set
    }
}
