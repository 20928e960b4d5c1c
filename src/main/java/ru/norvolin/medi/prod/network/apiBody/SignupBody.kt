/*
 * Signup body holding a phone number and a push key that defaults to the shared current token.
 */
package ru.norvolin.medi.prod.network.apiBody

import ru.norvolin.medi.prod.service.SingletoneData

class SignupBody(val phone:String,
                 val push_key: String = SingletoneData.getInstance().token):SessionBody()
