/*
 * Maps the restore reply onto OnCompleteVoid. The no-error code means success, and any other
 * server code is passed to onFail as it is.
 */
package ru.norvolin.medi.prod.network

import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.norvolin.medi.prod.network.api.ResultCodes
import ru.norvolin.medi.prod.network.apiResponse.GetRestoreResponse

class RestoreCallback(private val onComplete: JSONMethods.OnCompleteVoid) : Callback<GetRestoreResponse> {
    override fun onResponse(call: Call<GetRestoreResponse>, response: Response<GetRestoreResponse>) {
        if(response.body() != null && !response.body()!!.hasIncorrectResponse())
            when (response.body()!!.getError()) {
                ResultCodes.CODE_ERROR_NO_ERROR -> onComplete.onSuccess()
                else -> onComplete.onFail(response.body()!!.getError())
            }
    }

    override fun onFailure(call: Call<GetRestoreResponse>, t: Throwable) {
        // A transport failure is reported as code 1 before the throwable is written to the debug
        // log.
        onComplete.onFail(1)
        Log.d("TEST", "!getRestore!" + t)
    }
}
