/*
 * Holds the four figures of Stats plus active drivers and today's job count, all as Strings.
 */
package com.solteto.mate4trade.models

data class StatsContractor(
    val get_active_drivers: String,
    val get_today_job_count: String,
    val get_hours_spent_count: String,
    val get_expense_count: String,
    val get_complete_jobs_count: String,
    val get_earnings: String
)
