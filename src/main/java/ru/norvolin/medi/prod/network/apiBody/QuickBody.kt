/*
 * Carries patient and city ids together with the session taken at construction.
 */
package ru.norvolin.medi.prod.network.apiBody

class QuickBody(val pacient_id: Int, val city_id: Int) : SessionBody()
