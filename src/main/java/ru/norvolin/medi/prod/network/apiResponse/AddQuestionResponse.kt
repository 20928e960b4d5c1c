package ru.norvolin.medi.prod.network.apiResponse

/**
 * The reply carries nothing the app reads, so only the base error-list check decides.
 */
class AddQuestionResponse : ParentApiResponse()
