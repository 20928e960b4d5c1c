/*
 * Holds a list of date strings; a missing list marks the reply incorrect.
 */
package ru.norvolin.medi.prod.network.apiResponse

class GetFreeDateResponse: ParentApiResponse() {
    var data: List<String>? = null
    private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }
}
