/*
 * Wraps a single status string; equality compares only that string.
 */
package com.solteto.mate4trade.models

data class Status(
    val status: String
)
