/*
 * Holds one booking row that links a truck, driver and customer, with ids as Int and statuses and
 * dates as strings. Equality and hashing use all thirteen constructor properties.
 */
package com.solteto.mate4trade.models

data class TruckItemModel (
    val booking_id: Int,

    val booking_status: String,

    val contractor: Int,

    val cus_name: String,

    val driver_id: Int,

    val drivername: String,

    val fleet_id: Int,

    val id: Int,

    val is_active: String,

    val job_date: String,

    val registration_number:String,

    val request_status: String,

    val truckname : String

        )
{
    /**
     * Lists every constructor property in declaration order, in the same layout Kotlin generates
     * for data classes. A property added later must be added to this string by hand, or it will
     * not be printed.
     */
    override fun toString(): String {
        return "TruckItemModel(booking_id=$booking_id, booking_status=$booking_status, contractor=$contractor, cus_name=$cus_name, " +
                "driver_id=$driver_id, drivername=$drivername, fleet_id=$fleet_id, id=$id, is_active=$is_active, job_date=$job_date, " +
                "registration_number=$registration_number, request_status=$request_status, truckname=$truckname)"
    }
}
