/*
 * Wraps a Gson-parsed city whose id and name may be absent, exposing non-null values instead.
 */
package com.solteto.mate4trade.models

import com.google.gson.annotations.SerializedName

data class City(
    @SerializedName("id") private val _id: Int?,
    @SerializedName("name") private val _name: String?
) {

    val id: Int
        get() = _id ?: 0

    val name: String
        get() = _name ?: ""

    /**
     * String conversion gives only the name, or an empty string when it was missing.
     */
    override fun toString(): String {
        return name
    }
}
