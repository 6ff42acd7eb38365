/*
 * Holds four figures, all as Strings: expenses, completed jobs, earnings and hours spent.
 */
package com.solteto.mate4trade.models

data class Stats(
    val get_expense_count: String,
    val get_complete_jobs_count: String,
    val get_earnings: String,
    val get_hours_spent_count: String
)
