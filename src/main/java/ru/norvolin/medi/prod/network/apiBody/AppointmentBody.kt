/*
 * Body for check_appointment: pacient_id and doctor_id, extending SessionBody.
 */
package ru.norvolin.medi.prod.network.apiBody

data class AppointmentBody(val pacient_id: Int, val doctor_id: Int) : SessionBody()
