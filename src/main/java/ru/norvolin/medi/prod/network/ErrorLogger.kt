/*
 * Volley error listener that only writes the error's text to the info log.
 */
package ru.norvolin.medi.prod.network

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

internal object ErrorLogger : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        Log.i("error", error.toString())
    }
}
