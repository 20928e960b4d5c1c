/*
 * Carries a list of integers and is flagged incorrect when the list is missing or the error array
 * is missing or empty.
 */
package ru.norvolin.medi.prod.network.apiResponse

class GetRestoreCodeResponse : ParentApiResponse() {
    var data: List<Int>? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }
}
