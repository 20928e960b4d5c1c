/*
 * Body for assess_quality: a journal_id with three integer marks, extending SessionBody.
 */
package ru.norvolin.medi.prod.network.apiBody

data class AssessQualityBody(val journal_id: Int,
                             val treat_mark: Int,
                             val service_mark: Int,
                             val service_callback: Int) : SessionBody()
