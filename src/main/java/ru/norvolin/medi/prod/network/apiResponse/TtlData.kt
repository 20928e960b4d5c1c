/*
 * Pairs any payload with a ttl number, which defaults to 0.
 */
package ru.norvolin.medi.prod.network.apiResponse

data class TtlData(val ttl: Long = 0, val data: Any?)
