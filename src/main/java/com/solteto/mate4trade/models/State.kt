/*
 * Represents a state read by Gson from the JSON keys id, name and cities into nullable private
 * fields. Public getters replace a null with 0, an empty string or an empty list.
 */
package com.solteto.mate4trade.models

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

data class State(
    @SerializedName(value = "id") private val _id: Int?,
    @SerializedName(value = "name") private val _name: String?,
    @SerializedName(value = "cities") private val _cities: ArrayList<City>?
) {
    val id: Int
        get() = _id ?: 0

    val name: String
        get() = _name ?: ""

    /**
     * When _cities is null, each call returns a fresh empty list, so items added to it are not
     * kept.
     */
    val cities: ArrayList<City>
        get() = _cities ?: arrayListOf()

    /**
     * Gives the name, or an empty string when none was set.
     */
    override fun toString(): String {
        return name
    }
}
