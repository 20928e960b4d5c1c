/*
 * Holds the user_id reply as Gson fills it; the reply counts as incorrect when data is absent or
 * the base check fails.
 */
package ru.norvolin.medi.prod.network.apiResponse

import com.google.gson.annotations.SerializedName

class GetUserRegResponse : ParentApiResponse() {
    private var data: Data? = null

    fun getData(): Data? {
        return data
    }

    override fun hasIncorrectResponse(): Boolean {
        // Data being null fails the check even when the base check passes, so a reply that passes
        // always has data.
        return data == null || super.hasIncorrectResponse()
    }

    inner class Data {
        @SerializedName("user_id")
        private var userId: String? = null

        fun getUserId(): String? {
            return userId
        }
    }
}
