/*
 * Holds a reply of integer ids in data, plus an optional Extension with id lists and begin/end
 * interval strings.
 */
package ru.norvolin.medi.prod.network.apiResponse

class GetDataResponse: ParentApiResponse() {
    var data: List<Int>? = null
    private set
    var extension: Extension? = null
    private set

    /**
     * Only data is required; a null extension does not make the reply incorrect.
     */
    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    inner class Extension {
        var areas: List<Int>? = null
        private set
        var nodes: List<Int>? = null
        private set
        var clinics: List<Int>? = null
        private set
        var doctors: List<Int>? = null
        private set
        var intervals: List<Intervals>? = null
        private set
    }
    inner class Intervals {
        var begin: String? = null
        var end: String? = null
    }

}
