/*
 * Base class whose session field is read from SingletoneData once, whenever a subclass instance is
 * built.
 */
package ru.norvolin.medi.prod.network.apiBody

import ru.norvolin.medi.prod.service.SingletoneData

@Suppress("PRIVATE_IN_OPEN")
open class SessionBody {
	private val session: String? = SingletoneData.getInstance().getSession()
}
