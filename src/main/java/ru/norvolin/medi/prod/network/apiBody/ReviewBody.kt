/*
 * Holds review text with patient, city and publicate values, plus the captured session.
 */
package ru.norvolin.medi.prod.network.apiBody

class ReviewBody constructor(val pacient_id: Int, val city_id: Int, val publicate: Int, val text: String) : SessionBody()
