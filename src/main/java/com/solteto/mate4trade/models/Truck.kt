/*
 * Holds one truck record with registration, insurance, driver and status details, mostly as
 * strings. Only deleted_at may be null, and pos is the only mutable property. Because pos is in
 * the constructor, changing it changes equals and hashCode.
 */
package com.solteto.mate4trade.models

data class Truck(
    val id: String,
    val user_id: String,
    val name: String,
    val registration_number: String,
    val registration_state: String,
    val registration_expiry:String,
    val vin_number: String,
    val engine_number: String,
    val make: String,
    val model: String,
    val carrying_capacity: Double,
    val transmission: String,
    val vehicle_insurance: String,
    val vehicle_insurance_expiry:String,
    val assigned_driver_name: String,
    val assigned_driver_id: String,
    val status: String,
    val created_at: String,
    val updated_at: String,
    val deleted_at: String? ,
    var pos: Int
)
{
    /**
     * Replaces the generated data-class text, so printing or string templates show only the
     * registration number.
     */
    override fun toString(): String {
        return registration_number
    }

}
