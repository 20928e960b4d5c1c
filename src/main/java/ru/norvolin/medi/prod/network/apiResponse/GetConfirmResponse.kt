/*
 * Holds a confirmation reply's clinic and doctor ids; hasIncorrectResponse fails when data is
 * absent or the inherited check fails.
 */
package ru.norvolin.medi.prod.network.apiResponse

class GetConfirmResponse: ParentApiResponse() {
    var data: Data? = null
    private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Data {
        var clinic_id = 0
        private set
        var doctor_id = 0
        private set
    }
}
