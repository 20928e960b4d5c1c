/*
 * Body shared by get_questions and get_reviews, holding only pacient_id.
 */
package ru.norvolin.medi.prod.network.apiBody

data class ChatsBody(val pacient_id: Int) : SessionBody()
