package ru.norvolin.medi.prod.network

import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.norvolin.medi.prod.network.apiResponse.DeregisterResponse

class DeregisterCallback(private val onComplete: JSONMethods.OnCompleteVoid) : Callback<DeregisterResponse> {
    override fun onResponse(call: Call<DeregisterResponse>, response: Response<DeregisterResponse>) {
        when {
            // A missing body and an incorrect body are reported with the same code, 2.
            response.body() == null -> onComplete.onFail(2)
            response.body()!!.hasIncorrectResponse() -> onComplete.onFail(2)
            else -> onComplete.onSuccess()
        }
    }

    /**
     * Transport failures are only logged, so onComplete receives neither onSuccess nor onFail
     * here.
     */
    override fun onFailure(call: Call<DeregisterResponse>, t: Throwable) {
        Log.e("ERROR", t.message ?: "")
    }
}
