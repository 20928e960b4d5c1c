/*
 * Logs the push-registration result for debugging and reports it to no caller.
 */
package ru.norvolin.medi.prod.network

import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.norvolin.medi.prod.network.apiResponse.GetUserRegResponse

class RegPushCallback : Callback<GetUserRegResponse> {
    override fun onResponse(call: Call<GetUserRegResponse>, response: Response<GetUserRegResponse>) {
        // Logs the error code and the returned user id only when the body exists and is well
        // formed. Any other reply is dropped without a log line.
        if(response.body() != null && !response.body()!!.hasIncorrectResponse())
            Log.d("TEST", "#setRegPush# " + response.body()?.getError() + " " + response.body()?.getData()?.getUserId())
    }
    override fun onFailure(call: Call<GetUserRegResponse>, t: Throwable) {
        Log.d("TEST", "!setRegPush!" + t)
    }
}
