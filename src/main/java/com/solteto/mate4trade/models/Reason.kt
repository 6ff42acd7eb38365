/*
 * Holds an id, a status and a reason text.
 */
package com.solteto.mate4trade.models

data class Reason(
    val id: String,
    val status: String,
    val reason: String
) {
    /**
     * Returns only the reason text, so printing or listing a Reason shows that text alone.
     */
    override fun toString(): String {
        return reason
    }
}
