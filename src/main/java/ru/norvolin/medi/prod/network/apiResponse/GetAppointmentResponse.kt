/*
 * Appointment response whose data holds doctor ids, an age range, a reason, a doctor id and a node
 * name, and can be passed between Android components as a Parcelable. The response is incorrect
 * when data is absent or the parent check fails.
 */
package ru.norvolin.medi.prod.network.apiResponse

import android.os.Parcel
import android.os.Parcelable

class GetAppointmentResponse : ParentApiResponse() {
    var data: Data? = null
        private set

    override fun hasIncorrectResponse(): Boolean {
        return data == null || super.hasIncorrectResponse()
    }

    class Data : Parcelable {

        var doctors = ArrayList<Int>()
        var agefrom: Int = 0
        var ageto: Int = 0
        var reason: Int = 0
        var doctorId: Int = 0
        var nodeName: String? = null

        /**
         * Parcel stores no field names, so this constructor must read fields in exactly the order
         * writeToParcel writes them.
         */
        constructor(parcel: Parcel) {
            doctors = ArrayList<Int>()
            // The array is non-null asserted; this holds because writeToParcel always writes an
            // array, even an empty one.
            for (i in parcel.createIntArray()!!) {
                doctors.add(i)
            }
            agefrom = parcel.readInt()
            ageto = parcel.readInt()
            reason = parcel.readInt()
            doctorId = parcel.readInt()
            nodeName = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Copies the list into a primitive array because Parcel writes int arrays, not lists;
            // for example, [3, 7] becomes intArrayOf(3, 7).
            val intArray = IntArray(doctors.size)
            for(i in 0 until doctors.size){
                intArray[i] = doctors[i]
            }
            parcel.writeIntArray(intArray)
            parcel.writeInt(agefrom)
            parcel.writeInt(ageto)
            parcel.writeInt(reason)
            parcel.writeInt(doctorId)
            parcel.writeString(nodeName)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<Data> = object : Parcelable.Creator<Data> {
                override fun createFromParcel(parcel: Parcel): Data {
                    return Data(parcel)
                }

                override fun newArray(size: Int): Array<Data?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

}
