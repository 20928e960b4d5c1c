/*
 * Maps the signup reply to OnCompleteVoid. The no-error code means success, and other server codes
 * are forwarded.
 */
package ru.norvolin.medi.prod.network

import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.norvolin.medi.prod.network.api.ResultCodes
import ru.norvolin.medi.prod.network.apiResponse.GetSignupResponse

class SignupCallback(private val onComplete: JSONMethods.OnCompleteVoid) : Callback<GetSignupResponse> {
    override fun onResponse(call: Call<GetSignupResponse>, response: Response<GetSignupResponse>) {
        // A missing body, a malformed body and a transport failure all report the same code 7.
        // Checking for null first keeps the !! calls from throwing.
        when {
            response.body() == null -> onComplete.onFail(7)
            response.body()!!.hasIncorrectResponse() -> onComplete.onFail(7)
            else -> when (response.body()!!.getError()) {
                ResultCodes.CODE_ERROR_NO_ERROR -> onComplete.onSuccess()
                else -> onComplete.onFail(response.body()!!.getError())
            }
        }
    }

    override fun onFailure(call: Call<GetSignupResponse>, t: Throwable) {
        Log.d("TEST", "!getSignup!" + t)
        onComplete.onFail(7)
    }
}
