/*
 * Carries city_id and age as Int but clinic_id and doctor_id as String.
 */
package ru.norvolin.medi.prod.network.apiBody

data class AreaBody(val city_id: Int, val age: Int, val clinic_id: String, val doctor_id: String) : SessionBody()
