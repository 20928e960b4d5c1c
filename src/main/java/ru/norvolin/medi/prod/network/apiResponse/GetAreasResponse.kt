/*
 * Response listing areas, each with an id, a name and a list of speciality ids; area_id and
 * area_name map through SerializedName.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetAreasResponse : ParentApiResponse() {
    var data: List<Data>? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Data {

        @SerializedName("area_id")
        var areaId: Int = 0
            private set

        @SerializedName("area_name")
        var areaName: String? = null
            private set

        var speciality: List<Int>? = null
            private set

    }
}
