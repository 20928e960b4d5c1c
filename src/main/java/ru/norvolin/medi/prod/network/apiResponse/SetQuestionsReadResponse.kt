/*
 * Carries no data, so validity rests only on the error array.
 */
package ru.norvolin.medi.prod.network.apiResponse

class SetQuestionsReadResponse : ParentApiResponse() {
    override fun hasIncorrectResponse(): Boolean {
        return super.hasIncorrectResponse()
    }
}
