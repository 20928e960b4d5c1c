/*
 * Holds a list of doctor records mapped from snake_case keys through SerializedName; the reply is
 * incorrect when the list is absent or the inherited check fails.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetDoctorsResponse: ParentApiResponse() {
    var data: List<Data>? = null
    private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Data {
        @SerializedName("dc_top_spec")
        var dcTopSpec: List<Int>? = null
        private set
        @SerializedName("degree")
        var degree: String? = null
        private set
        @SerializedName("dismiss")
        var dismiss: Int = 0
        private set
        @SerializedName("first_name")
        var firstName: String? = null
        private set
        /**
         * Unlike the other fields, id has a public setter, so code outside this class can change
         * it after parsing.
         */
        var id = 0
        @SerializedName("last_name")
        var lastName: String? = null
        private set
        @SerializedName("middle_name")
        var middleName: String? = null
        private set
        @SerializedName("speciality_id")
        var specialityId: Int = 0
        private set
        @SerializedName("speciality_name")
        var specialityName: String? = null
        private set
    }

}
