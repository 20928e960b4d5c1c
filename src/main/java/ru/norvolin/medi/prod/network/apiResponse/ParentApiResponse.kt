package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

open class ParentApiResponse {
    @SerializedName("error")
    private var errorList: List<Int>? = null

    /**
     * The same code as getError(), for the callers that read it as a property.
     */
    val error: Int
        @JvmName("errorCode") get() = getError()

    /**
     * True when the error list is absent or empty.
     */
    open fun hasIncorrectResponse(): Boolean {
        return errorList == null || errorList!!.isEmpty()
    }

    /**
     * Returns 0 when there is no error list; an empty list makes get(0) throw.
     */
    fun getError(): Int {
        return errorList?.get(0) ?: 0
    }
}
