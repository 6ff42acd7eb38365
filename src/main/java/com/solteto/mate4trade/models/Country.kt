/*
 * Maps Gson-parsed country JSON where any field may be missing or null, exposing non-null getters
 * that fall back to 0 or an empty string.
 */
package com.solteto.mate4trade.models

import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("abbreviation") private val _abbreviation: String?,
    @SerializedName("having") private val _having: String?,
    @SerializedName("id") private val _id: Int?,
    @SerializedName("identification_type") private val _identification_type: String?,
    @SerializedName("name") private val _name: String?
) {

    val abbreviation: String
        get() = _abbreviation ?: ""

    val having: String
        get() = _having ?: ""

    /**
     * A missing id reads as 0, so an absent id cannot be told apart from a real 0.
     */
    val id: Int
        get() = _id ?: 0

    val identification_type: String
        get() = _identification_type ?: ""

    val name: String
        get() = _name ?: ""

    /**
     * Converts to the name alone, hiding the other fields.
     */
    override fun toString(): String {
        return name
    }
}
