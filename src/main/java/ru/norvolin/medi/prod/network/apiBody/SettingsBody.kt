/*
 * Builds a request body that carries a patient's three notification flags as 0/1 integers along
 * with the current and previous push tokens. Each construction also stores the current token as
 * the old one, so building a body changes shared state.
 */
package ru.norvolin.medi.prod.network.apiBody

import android.util.Log
import ru.norvolin.medi.prod.service.SingletoneData

class SettingsBody(
    val pacient_id: Int,
    val notify_question: Int,
    val notify_review: Int,
    val notify_appointment: Int
) : SessionBody() {
    private val push_key: String = SingletoneData.getInstance().token
    /**
     * This is read during property initialization, before the init block overwrites oldToken, so
     * it still holds the value stored by the previous construction.
     */
    private val push_key_old: String = SingletoneData.getInstance().oldToken

    init {
        // The current token becomes the "old" one for the next request
        SingletoneData.getInstance().oldToken = push_key

        Log.i("Tag", "")
    }

    companion object {

        @JvmStatic
        val settingsBody: SettingsBody
            get() {
                val patient = SingletoneData.getInstance().currentPatient
                // true maps to 1 and false to 0; for example, questions enabled gives
                // notify_question = 1.
                val question = if (patient.getQuestion()) 1 else 0
                val review = if (patient.getReview()) 1 else 0
                val appointment = if (patient.getAppointment()) 1 else 0
                return SettingsBody(patient.id, question, review, appointment)
            }
    }
}
