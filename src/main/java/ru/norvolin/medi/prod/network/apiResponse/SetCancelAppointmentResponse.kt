/*
 * Unlike the integer responses, data here is a list of strings; null data marks the response
 * incorrect.
 */
package ru.norvolin.medi.prod.network.apiResponse

class SetCancelAppointmentResponse : ParentApiResponse() {
    var data: List<String>? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }
}
