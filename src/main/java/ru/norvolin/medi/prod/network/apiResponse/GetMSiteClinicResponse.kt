/*
 * Maps each msite id to its list of clinic ids; the reply is incorrect when the data list is
 * absent or the inherited check fails.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetMSiteClinicResponse: ParentApiResponse() {
    var data: List<Data>? = null
    private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Data {
        @SerializedName("clinic_id")
        var clinicId: List<Int>? = null
        private set
        @SerializedName("msite_id")
        var msiteId = 0
        private set
    }

}
