/*
 * Holds phone, current and new password; data-class equality ignores the inherited session.
 */
package ru.norvolin.medi.prod.network.apiBody

data class PassBody (
	val phone: String,
	val auth_password: String,
	val new_password: String
) : SessionBody()
