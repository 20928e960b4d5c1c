/*
 * Holds question text with patient, city and notify values, all of them nullable.
 */
package ru.norvolin.medi.prod.network.apiBody

class QuestionBody constructor(val pacient_id: Int?, val city_id: Int?, val notify: Int?, val text: String?) : SessionBody()
