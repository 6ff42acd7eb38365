/*
 * Holds one booking's price breakdown as Gson builds it from JSON, with each key bound through
 * @SerializedName to a private nullable constructor field. The public properties wrap those fields
 * so callers always get a non-null String, with an empty string standing in for a missing or null
 * value. All amounts stay text: nothing here parses, totals or validates them.
 */
package com.solteto.mate4trade.models

import com.google.gson.annotations.SerializedName

/**
 * The fields are nullable because Gson sets them by reflection and leaves a field null when its
 * key is absent. The data class's equals, hashCode and toString use these raw fields. So an
 * instance holding null and one holding "" in the same field are unequal, even though both getters
 * return "".
 */
data class JobPrice(@SerializedName("id") private val _id: String?,
                    @SerializedName("booking_id") private val _booking_id : String?,
                    @SerializedName("service_price") private val _service_price : String?,
                    @SerializedName("total_service_price") private val _total_service_price : String?,
                    @SerializedName("any_fuel_levy") private val _any_fuel_levy : String?,
                    @SerializedName("return_hours") private val _return_hours : String?,
                    @SerializedName("any_other_extras") private val _any_other_extras : String?,
                    @SerializedName("others") private val _others : String?,
                    @SerializedName("stairs_price") private val _stairs_price : String?,
                    @SerializedName("extra_for") private val _extra_for : String?,
                    @SerializedName("trolley_price") private val _trolley_price : String?,
                    @SerializedName("storage_price") private val _storage_price : String?,
                    @SerializedName("pallet_jack_price") private val _pallet_jack_price : String?,
                    @SerializedName("packaging_material_charges") private val _packaging_material_charges : String?,
                    @SerializedName("advance_amount_received") private val _advance_amount_received : String?,
                    @SerializedName("surcharge_amount") private val _surcharge_amount : String?,
                    @SerializedName("gst_included") private val _gst_included : String?,
                    @SerializedName("comments") private val _comments : String?,
                    @SerializedName("service_array") private val _service_array : String?
                    ){

    // This is computed on each read rather than stored; for JSON without an "id" key it yields ""
    // instead of null.
    val id : String
        get() = _id ?: ""

    val booking_id : String
        get() = _booking_id ?: ""

    // Prices arrive as strings, so a caller doing arithmetic must parse them and handle the ""
    // that a missing key produces.
    val service_price : String
        get() = _service_price ?: ""

    val total_service_price : String
        get() = _total_service_price ?: ""

    val any_fuel_levy : String
        get() = _any_fuel_levy ?: ""

    val return_hours : String
        get() = _return_hours ?: ""

    val any_other_extras : String
        get() = _any_other_extras ?: ""

    val others : String
        get() = _others ?: ""

    val stairs_price : String
        get() = _stairs_price ?: ""

    val extra_for : String
        get() = _extra_for ?: ""

    val trolley_price : String
        get() = _trolley_price ?: ""

    val storage_price : String
        get() = _storage_price ?: ""

    val pallet_jack_price : String
        get() = _pallet_jack_price ?: ""

    val packaging_material_charges : String
        get() = _packaging_material_charges ?: ""

    val advance_amount_received : String
        get() = _advance_amount_received ?: ""

    val surcharge_amount : String
        get() = _surcharge_amount ?: ""

    val gst_included : String
        get() = _gst_included ?: ""

    val comments : String
        get() = _comments ?: ""

    val service_array : String
        get() = _service_array ?: ""
}
