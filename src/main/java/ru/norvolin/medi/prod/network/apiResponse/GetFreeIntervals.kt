/*
 * Holds a list of begin/end string pairs; the reply is incorrect when that list is absent.
 */
package ru.norvolin.medi.prod.network.apiResponse

class GetFreeIntervals: ParentApiResponse() {
    var data: List<Intervals>? = null
    private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Intervals {
        var begin: String? = null
        var end: String? = null
    }
}
