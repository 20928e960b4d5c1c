/*
 * Builds a signed visitor record from a Patient. The display name, the id and an info line with
 * the age and patient code go into VisitorData. An HMAC-SHA256 over those three strings becomes
 * the hash. Gson maps data to "fields" and name to "display_name", and both classes are
 * Serializable.
 */
package ru.norvolin.medi.prod.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import ru.norvolin.medi.prod.view.BaseMethods

data class Visitor(@SerializedName("fields") val data: VisitorData,
                   val expires: String,
                   val hash: String) : Serializable {

    data class VisitorData(val id: String,
                           @SerializedName("display_name") val name: String,
                           val info: String) : Serializable

    companion object {
        fun fromPatient(patient: Patient): Visitor {
            val displayName = patient.firstName + " " + patient.middleName
            val id = patient.id.toString()
            // The patient code is the id split into its high and low parts
            val medId = patient.id / 67108864
            // medId is the quotient and doctorId the remainder of the id by the same divisor, so
            // an id of 67108869 gives the code 1-5.
            val doctorId = patient.id % 67108864
            val info = "Возраст: ${patient.age}, Код пациента: $medId-$doctorId"

            // The three visible fields are joined in this order with no separator, so changing any
            // of them or their order changes the hash.
            val token = displayName + id + info

            val visitorData = VisitorData(id, displayName, info)
            val hmacSha256 = BaseMethods.hmacSha256(token, "PRIVATE_KEY_PLACEHOLDER")
            val expires = ""

            return Visitor(visitorData, expires, hmacSha256)
        }
    }
}
