/*
 * Holds a phone and a push_key, which defaults to SingletoneData's getToken(), evaluated anew at
 * each construction.
 */
package ru.norvolin.medi.prod.network.apiBody

import ru.norvolin.medi.prod.service.SingletoneData

data class RestoreBody (
	val phone: String,
	val push_key: String = SingletoneData.getInstance().getToken()
) : SessionBody()
