/*
 * The forget flag defaults to 1; the session value comes from SessionBody.
 */
package ru.norvolin.medi.prod.network.apiBody

data class LogoutBody (
	val forget: Int = 1
) : SessionBody()
