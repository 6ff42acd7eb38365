/*
 * Gson reads a booking's pick-up and drop-off details, contacts and region ids into nullable
 * private fields by their serialized names. The public read-only properties expose each field with
 * null turned into an empty string, so callers never handle null.
 */
package com.solteto.mate4trade.models

import com.google.gson.annotations.SerializedName

/**
 * Data class equality, hashing and toString use the private fields, so an instance holding null
 * differs from one holding an empty string, though every getter matches.
 */
data class JobAddress(
    @SerializedName("id")
    private val _id: String?,
    @SerializedName("booking_id")
    private val _booking_id: String?,
    @SerializedName("city_id")
    private val _city_id: String?,
    @SerializedName("state_id")
    private val _state_id: String?,
    @SerializedName("country_id")
    private val _country_id: String?,
    @SerializedName("pick_up")
    private val _pick_up: String?,
    @SerializedName("pick_up_post_code")
    private val _pick_up_post_code: String?,
    @SerializedName("pick_up_subrub")
    private val _pick_up_subrub: String?,
    @SerializedName("drop_off")
    private val _drop_off: String?,
    @SerializedName("drop_off_post_code")
    private val _drop_off_post_code: String?,
    @SerializedName("drop_off_subrub")
    private val _drop_off_subrub: String?,
    @SerializedName("person_at_pick_up")
    private val _person_at_pick_up: String?,
    @SerializedName("person_at_drop_off")
    private val _person_at_drop_off: String?,
    @SerializedName("contact_pick_up")
    private val _contact_pick_up: String?,
    @SerializedName("contact_drop_off")
    private val _contact_drop_off: String?
) {
    /**
     * Each getter is evaluated on every read; a missing or null "id" key leaves _id null, so id
     * returns "".
     */
    val id get() = _id ?: ""
    val booking_id get() = _booking_id ?: ""
    val city_id get() = _city_id ?: ""
    val state_id get() = _state_id ?: ""
    val country_id get() = _country_id ?: ""
    val pick_up get() = _pick_up ?: ""
    val pick_up_post_code get() = _pick_up_post_code ?: ""
    /**
     * Parsing depends only on the SerializedName keys, so renaming these public properties does
     * not change what Gson reads.
     */
    val pick_up_subrub get() = _pick_up_subrub ?: ""
    val drop_off get() = _drop_off ?: ""
    val drop_off_post_code get() = _drop_off_post_code ?: ""
    val drop_off_subrub get() = _drop_off_subrub ?: ""
    val person_at_pick_up get() = _person_at_pick_up ?: ""
    val person_at_drop_off get() = _person_at_drop_off ?: ""
    val contact_pick_up get() = _contact_pick_up ?: ""
    val contact_drop_off get() = _contact_drop_off ?: ""
}
