/*
 * Data has no fields, so only whether the list and the error array exist decides validity.
 */
package ru.norvolin.medi.prod.network.apiResponse

class LogoutResponse : ParentApiResponse() {
    inner class Data
    var data: List<Data>? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }
}
