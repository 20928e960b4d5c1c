/*
 * Holds a nullable phone and code; push_key defaults to SingletoneData's getToken(), read at
 * construction.
 */
package ru.norvolin.medi.prod.network.apiBody

import ru.norvolin.medi.prod.service.SingletoneData

class RestoreCodeBody internal constructor(val phone: String?, val code: String?, val push_key: String = SingletoneData.getInstance().getToken()) : SessionBody()
