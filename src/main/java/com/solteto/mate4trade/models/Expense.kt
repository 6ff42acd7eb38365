/*
 * Describes one expense with a Float value, and toString returns only the title, so text
 * conversions show that alone.
 */
package com.solteto.mate4trade.models

data class Expense (
    val id : String,
    val user_id : String,
    val title : String,
    val value : Float,
    val description : String,
    val image : String,
    val created_at : String,
) {
    override fun toString(): String {
        return title
    }
}
