/*
 * Reports whether requesting a restore code succeeded. A present, well-formed body with the
 * no-error code calls onSuccess, and any other code goes to onFail unchanged.
 */
package ru.norvolin.medi.prod.network

import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.norvolin.medi.prod.network.api.ResultCodes
import ru.norvolin.medi.prod.network.apiResponse.GetRestoreCodeResponse

class RestoreCodeCallback(private val onComplete: JSONMethods.OnCompleteVoid) : Callback<GetRestoreCodeResponse> {
    override fun onResponse(call: Call<GetRestoreCodeResponse>, response: Response<GetRestoreCodeResponse>) {
        if(response.body() != null && !response.body()!!.hasIncorrectResponse())
            when (response.body()!!.getError()) {
                ResultCodes.CODE_ERROR_NO_ERROR -> onComplete.onSuccess()
                else -> onComplete.onFail(response.body()!!.getError())
            }
    }

    override fun onFailure(call: Call<GetRestoreCodeResponse>, t: Throwable) {
        Log.d("TEST", "!getRestoreCode!" + t)
        // Transport failures are logged and then reported with code 7, while RestoreCallback uses
        // 1.
        onComplete.onFail(7)
    }
}
