/*
 * Carries a job notification's fields between Android components through a hand-written
 * Parcelable. writeToParcel writes the ten fields in declaration order, and the nested Creator,
 * exposed as CREATOR, reads them back in that same order.
 */
package com.solteto.mate4trade.models

import android.os.Parcel
import android.os.Parcelable

data class JobReceiveNotificationModel(val action: String, val contractor: Int, val driver: String, val dropAddress: String, val jobID: String,val jobStatus: String?,
    val picksubAddress: String, val suburbAddress: String, val truck: String, val truckno: String) : Parcelable{

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(action)
        dest.writeInt(contractor)
        dest.writeString(driver)
        dest.writeString(dropAddress)
        dest.writeString(jobID)
        // The parcel holds no field names, so any change to the order or set of writes here must
        // be mirrored in createFromParcel.
        dest.writeString(jobStatus)
        dest.writeString(picksubAddress)
        dest.writeString(suburbAddress)
        dest.writeString(truck)
        dest.writeString(truckno)
    }

    class Creator : Parcelable.Creator<JobReceiveNotificationModel> {
        // Reads the fields in the same order writeToParcel wrote them
        override fun createFromParcel(parcel: Parcel): JobReceiveNotificationModel {
            return JobReceiveNotificationModel(parcel.readString()!!, parcel.readInt(), parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!, parcel.readString(), parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<JobReceiveNotificationModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JobReceiveNotificationModel> = Creator()
    }
}
