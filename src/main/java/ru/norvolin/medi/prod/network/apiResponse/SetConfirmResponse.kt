/*
 * Data is one object with an id rather than a list; a null object means the response is incorrect.
 */
package ru.norvolin.medi.prod.network.apiResponse

class SetConfirmResponse : ParentApiResponse() {
    inner class Data {
        val id = 0
    }

    var data: Data? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }
}
