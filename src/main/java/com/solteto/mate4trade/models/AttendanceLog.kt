/*
 * Holds one attendance entry as strings; only status can be reassigned after construction.
 */
package com.solteto.mate4trade.models

data class AttendanceLog(
    val id: String,
    val name: String,
    val user_id: String,
    val leave_for: String,
    var status: String,
    val reason: String,
    val created_at: String
)
