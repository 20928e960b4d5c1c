/*
 * Holds a parsed list of node records with numeric ids and optional texts; hasIncorrectResponse is
 * true when the list is absent or the inherited error check fails.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetNodesResponse : ParentApiResponse() {
    inner class Data {
        @SerializedName("node_id")
        var nodeId: Int = 0

        @SerializedName("node_order")
        var nodeOrder: Int = 0

        @SerializedName("node_area")
        var nodeArea: Int = 0

        @SerializedName("node_name")
        var nodeName: String? = null

        /**
         * Reads of nodeDesc never return null: an absent or null node_desc comes back as an empty
         * string.
         */
        @SerializedName("node_desc")
        var nodeDesc: String? = null
            get() = field ?: ""

        @SerializedName("node_consult")
        var nodeConsult: String? = null

        /**
         * Private setter: outside code can read this flag but not change it.
         */
        @SerializedName("is_remote")
        var isRemote: Int = 0
            private set

        @SerializedName("visittype")
        var nodeVisittype: Int = 0

        @SerializedName("node_up")
        var nodeUp: Int = 0
    }

    var data: List<Data>? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }
}
