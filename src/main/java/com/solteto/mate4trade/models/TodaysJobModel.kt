/*
 * Holds one job entry with customer, driver, fleet and job ids; only status may be null.
 */
package com.solteto.mate4trade.models

data class TodaysJobModel(
    val cus_name: String,
    val driver_id: Int,
    val fleet_id: Int,
    val id: Int,
    val jobDate: String,
    val jobID: Int,
    val name: String,
    val status: String?
)
