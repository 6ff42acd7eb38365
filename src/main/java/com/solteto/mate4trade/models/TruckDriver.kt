package com.solteto.mate4trade.models

/**
 * As a data class, two drivers are equal only when both id and name match.
 */
data class TruckDriver(val id: String, val name: String) {
    /**
     * The driver spinner shows the name alone.
     */
    override fun toString(): String {
        return name
    }
}
