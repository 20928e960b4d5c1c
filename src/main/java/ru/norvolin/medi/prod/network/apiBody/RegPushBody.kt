/*
 * Holds Android and iOS push values, a user id and a group id, all mutable.
 */
package ru.norvolin.medi.prod.network.apiBody

class RegPushBody internal constructor(var push_android: String, var push_ios: String, var user_id: String, var group_id: Int) : SessionBody()
