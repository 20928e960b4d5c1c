/*
 * Numeric patient, city and age values, with area, node, clinic and doctor ids as strings.
 */
package ru.norvolin.medi.prod.network.apiBody

class DataBody(val patient_id: Int, val city_id: Int, val age: Int, val area_id: String, val node_id: String, val clinic_id: String, val doctor_id: String) : SessionBody()
