/*
 * Parses a single call record rather than a list into a Parcelable Data object, so it can be
 * passed between Android components; the companion holds named state strings.
 */
package ru.norvolin.medi.prod.network.apiResponse

import android.os.Parcel
import android.os.Parcelable

class GetVoxCallOnlineResponse : ParentApiResponse() {
    class Data(parcel: Parcel) : Parcelable {
        var doctor: String?
        var mode: String?
        var doctorRemote: String?
        var pacientLocal: String?
        var pacientPwd: String?
        var file: String?
        var email: String?
        var endpoint: String?

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The write order must match the read order in init: doctor, mode, doctorRemote,
            // pacientLocal, pacientPwd, file, email, endpoint. Changing the order on only one side
            // puts values into the wrong fields.
            dest.writeString(doctor)
            dest.writeString(mode)
            dest.writeString(doctorRemote)
            dest.writeString(pacientLocal)
            dest.writeString(pacientPwd)
            dest.writeString(file)
            dest.writeString(email)
            dest.writeString(endpoint)
        }

        /**
         * Returns 0 because no file descriptors are written.
         */
        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Data> = object : Parcelable.Creator<Data> {
                override fun createFromParcel(`in`: Parcel): Data {
                    return Data(`in`)
                }

                override fun newArray(size: Int): Array<Data?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Fills every property from the parcel, in the same order that writeToParcel writes them.
         */
        init {
            doctor = parcel.readString()
            mode = parcel.readString()
            doctorRemote = parcel.readString()
            pacientLocal = parcel.readString()
            pacientPwd = parcel.readString()
            file = parcel.readString()
            email = parcel.readString()
            endpoint = parcel.readString()
        }
    }

    var data: Data? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    companion object {
        const val waitingState = "waiting"
        const val inprocessState = "inprocess"
        const val readyState = "ready"
        const val finishedState = "finished"
    }
}
