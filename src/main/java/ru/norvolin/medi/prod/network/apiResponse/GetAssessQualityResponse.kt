/*
 * Response carrying an integer list, rejected when the list is missing or the parent check fails.
 */
package ru.norvolin.medi.prod.network.apiResponse

class GetAssessQualityResponse : ParentApiResponse() {


    var data: List<Int>? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

}
