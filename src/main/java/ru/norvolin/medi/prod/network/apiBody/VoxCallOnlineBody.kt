/*
 * Online call request body with journal, doctor, patient, email and lp strings; the companion
 * holds the SHORT_REQUEST and LOOP_REQUEST string codes.
 */
package ru.norvolin.medi.prod.network.apiBody

class VoxCallOnlineBody(private val journal_id:String,
                        private val doctor:String,
                        private val pacient:String,
                        private val email:String,
                        private val lp:String):SessionBody() {



    companion object {
        const val SHORT_REQUEST = "0"
        const val LOOP_REQUEST = "1"
    }

}
