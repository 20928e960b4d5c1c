/*
 * Carries city, age and doctor id, plus the session captured by SessionBody.
 */
package ru.norvolin.medi.prod.network.apiBody

class DoctorInfoBody(val city_id: Int, val age: Int, val doctor_id: Int) : SessionBody()
