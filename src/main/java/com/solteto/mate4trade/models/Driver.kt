/*
 * Holds a driver record whose string form is only its name.
 */
package com.solteto.mate4trade.models

data class Driver(val id: Int, val name: String, val registered_on: String) {
    override fun toString(): String {
        return name
    }

}
