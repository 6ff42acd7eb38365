/*
 * Carries a driver's running totals plus today's job count, each held as a String.
 */
package com.solteto.mate4trade.models

data class DriverStats(
    val get_expense_count: String,
    val get_complete_jobs_count: String,
    val get_earnings: String,
    val get_hours_spent_count: String,
    val get_today_job_count: String
)
