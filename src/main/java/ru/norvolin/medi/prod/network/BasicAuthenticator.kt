/*
 * OkHttp authenticator that answers a challenged response by repeating its request with a Basic
 * Authorization header built from the stored user name and password.
 */
package ru.norvolin.medi.prod.network

import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class BasicAuthenticator(
        private val userName: String,
        private val password: String
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request {
        val credential = Credentials.basic(userName, password)
        return response.request.newBuilder().header("Authorization", credential).build()
    }
}
