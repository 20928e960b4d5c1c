/*
 * Agreement text response that counts as incorrect when data is missing or the parent check fails.
 */
package ru.norvolin.medi.prod.network.apiResponse

class AgreementResponse : ParentApiResponse() {

    var data: Data? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Data {
        var agreement: String? = null
    }

}
