/*
 * Holds patient, area, node, clinic, doctor, date, time range and message values, and inherits the
 * session field from SessionBody.
 */
package ru.norvolin.medi.prod.network.apiBody

import ru.norvolin.medi.prod.service.SingletoneData

class ConfirmBody internal constructor(var pacient_id: Int, var area_id: Int, var node_id: Int, var clinic_id: String, var doctor_id: String, var date: String,
									   var time: Long, val timeEnd: Long, var message: String) : SessionBody() {

	/**
	 * Read once from SingletoneData's getToken() when the object is built; it is not a constructor
	 * parameter.
	 */
	private val push_key: String = SingletoneData.getInstance().getToken()
}
