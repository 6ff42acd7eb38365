/*
 * Holds one job, where id and address are fixed but driver_reach and name can be reassigned.
 */
package com.solteto.mate4trade.models

data class Job(
    val id : String,
    val address: String,
    var driver_reach : String,
    var name : String
)
