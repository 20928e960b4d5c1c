/*
 * Parses a list of reviews whose optional answer is a MediAnswer; the response counts as valid
 * only when data is present and the error array is non-empty.
 */
package ru.norvolin.medi.prod.network.apiResponse

class GetReviewResponse : ParentApiResponse() {
    inner class MediAnswer {
        val co_id = 0
        val html: Boolean? = null
        val co_text: String? = null
        val co_date: Long = 0
        val co_sent: String? = null
        val co_pubsubj = 0
        val cni_readon: String? = null

        /**
         * Collapses cni_readon into a flag: null or empty gives 0, and any other text, for example
         * "a", gives 1.
         */
        val isRead: Int
            get() = if (cni_readon == null || cni_readon.isEmpty()) {
                0
            } else {
                1
            }
    }

    inner class Data {
        val id = 0

        val text: String? = null
        val date: Long = 0
        val answer: MediAnswer? = null
    }

    var data: List<Data>? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }
}
