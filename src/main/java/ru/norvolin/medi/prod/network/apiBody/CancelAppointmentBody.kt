/*
 * Body for cancel_appoint; push_key defaults to SingletoneData's token, read at construction.
 */
package ru.norvolin.medi.prod.network.apiBody

import ru.norvolin.medi.prod.service.SingletoneData

data class CancelAppointmentBody(val appoint_id: Int, val pacient_id: Int, val push_key: String = SingletoneData.getInstance().token) : SessionBody()
