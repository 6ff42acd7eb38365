/*
 * Holds one driver's profile and summary figures, with every field, counts and earnings included,
 * kept as a String.
 */
package com.solteto.mate4trade.models

data class DriverDetail(
    val get_earnings: String,
    val get_hours_spent_count: String,
    val get_expense_count: String,
    val get_complete_jobs_count: String,
    val name: String,
    val email: String,
    val rating: String,
    val address: String,
    val registration_number: String,
    val phone_primary: String
)
