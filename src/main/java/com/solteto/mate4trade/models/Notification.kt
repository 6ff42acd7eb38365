/*
 * Plain data holder for one notification; every field, even is_read and created_at, is kept as a
 * String.
 */
package com.solteto.mate4trade.models

data class Notification (
    val id: String,
    val user_id: String,
    val title: String,
    val body: String,
    val is_read: String,
    val created_at: String,
)
