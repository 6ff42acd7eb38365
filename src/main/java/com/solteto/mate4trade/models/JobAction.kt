/*
 * Holds a job's current and next status action ids and keys, plus mutable payment and hold flags.
 */
package com.solteto.mate4trade.models

data class JobAction(
        var next_status_action_id: String,
        var can_skip_payment: String,
        var is_pre_payment_done: Int,
        var next_status_action_key: String,
        var current_status_action_id: String,
        var current_status_action_key: String,
        var on_hold: String
)
