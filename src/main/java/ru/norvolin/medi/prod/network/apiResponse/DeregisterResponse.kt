/*
 * Deregistration response that counts as correct only when its string list is present.
 */
package ru.norvolin.medi.prod.network.apiResponse

class DeregisterResponse : ParentApiResponse() {
    var data: List<String>? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }
}
