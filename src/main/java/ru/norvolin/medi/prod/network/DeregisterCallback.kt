/*
 * Turns the deregistration reply into a JSONMethods.OnCompleteVoid result, with success only when
 * a body is present, well formed and carries the no-error code.
 */
package ru.norvolin.medi.prod.network

import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.norvolin.medi.prod.network.api.ResultCodes
import ru.norvolin.medi.prod.network.apiResponse.DeregisterResponse

class DeregisterCallback(private val onComplete: JSONMethods.OnCompleteVoid) : Callback<DeregisterResponse> {
    override fun onResponse(call: Call<DeregisterResponse>, response: Response<DeregisterResponse>) {
        // The null check comes first so the later !! calls cannot throw. A malformed body counts
        // as the generic fault, while a server error code is passed on unchanged.
        when {
            response.body() == null -> onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
            response.body()!!.hasIncorrectResponse() -> onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
            response.body()!!.getError() != ResultCodes.CODE_ERROR_NO_ERROR -> onComplete.onFail(response.body()!!.getError())
            else -> onComplete.onSuccess()
        }
    }

    /**
     * Transport failures are logged and reported as code 2.
     */
    override fun onFailure(call: Call<DeregisterResponse>, t: Throwable) {
        Log.e("ERROR", t.message ?: "")
        onComplete.onFail(ResultCodes.CODE_ERROR_ANY_FAULT)
    }
}
