/*
 * Volley string request that sends the app version name as the User-Agent header.
 */
package ru.norvolin.medi.prod.network

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.HashMap

class VersionedStringRequest(private val finalVersionName: String?, private val method: Int, private val url: String, val responseListener : Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, responseListener, errorListener){

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String?> {
        val headers = HashMap<String, String?>()
        headers["User-Agent"] = finalVersionName
        return headers
    }
}
