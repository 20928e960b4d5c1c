/*
 * Body for set_city, pairing pacient_id with city_id on a SessionBody.
 */
package ru.norvolin.medi.prod.network.apiBody

class CityBody(val pacient_id: Int, val city_id: Int) : SessionBody()
