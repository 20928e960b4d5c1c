/*
 * Login body; push_key is read from SingletoneData once, at construction.
 */
package ru.norvolin.medi.prod.network.apiBody

import ru.norvolin.medi.prod.service.SingletoneData

class AuthBody(val phone: String, val password: String, val launchKey: String?) {
    private val push_key: String = SingletoneData.getInstance().token
}
