/*
 * Body for call: pacient_id, phone, time, and node, clinic and doctor ids.
 */
package ru.norvolin.medi.prod.network.apiBody

class CallBody(val pacient_id: Int, val phone: String, val time: String, val node_id: Int, val clinic_id: Int, val doctor_id: Int) : SessionBody()
