/*
 * Volley string listener that writes each response body to the info log.
 */
package ru.norvolin.medi.prod.network

import android.util.Log

import com.android.volley.Response

internal object LoggingResponseListener : Response.Listener<String> {

    override fun onResponse(response: String) {
        Log.i("response", response)
    }
}
