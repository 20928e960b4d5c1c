/*
 * Holds a list of questions, each with an id, text, date and an optional answer shaped like
 * GetReviewResponse.MediAnswer; missing data counts as incorrect.
 */
package ru.norvolin.medi.prod.network.apiResponse

class GetQuestionResponse : ParentApiResponse() {
    inner class Data {
        var id = 0
            private set

        val text: String? = null
        val date: Long = 0
        val answer: GetReviewResponse.MediAnswer? = null
    }

    var data: List<Data>? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }
}
