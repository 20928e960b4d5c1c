package ru.norvolin.medi.prod.network.apiResponse

open class ParentApiResponse {
    private var error: List<Int>? = null

    /**
     * True when the error list is absent or empty.
     */
    open fun hasIncorrectResponse(): Boolean {
        return error == null || error!!.isEmpty()
    }

    /**
     * Returns 0 when there is no error list; an empty list makes get(0) throw.
     */
    fun getError(): Int {
        return error?.get(0) ?: 0
    }
}
