/*
 * Holds one job record parsed from JSON by Gson, which fills the private nullable constructor
 * fields through their serialized names. Public getters read those fields and swap a missing value
 * for a default: an empty string, 0, or an empty list. `prices` is the exception and can still be
 * null. Only the skip-payment flag and the pre-payment flag can be changed after parsing, through
 * their two setter methods.
 */
package com.solteto.mate4trade.models

import com.google.gson.annotations.SerializedName

/**
 * As a data class, its equals, hashCode and copy use every constructor field, the two `var` fields
 * included. A setter call therefore changes how an instance compares and hashes, so don't mutate
 * one that is already a key in a map or set.
 */
data class JobDetail(
    @SerializedName("id")
    private val _id: String?,

    @SerializedName("can_skip_payment")
    private var _can_skip_payment: String?,

    @SerializedName("cus_name")
    private val _cus_name: String?,

    @SerializedName("cus_phone")
    private val _cus_phone: String?,

    @SerializedName("cus_mobile")
    private val _cus_mobile: String?,

    @SerializedName("cus_mobile2")
    private val _cus_mobile2: String?,

    @SerializedName("cus_email")
    private val _cus_email: String?,

    @SerializedName("company_id")
    private val _company_id: String?,

    @SerializedName("job_type")
    private val _job_type: String?,

    @SerializedName("service_type")
    private val _service_type: String?,

    @SerializedName("job_date")
    private val _job_date: String?,

    @SerializedName("driver_reach_between")
    private val _driver_reach_between: String?,

    @SerializedName("driver_reach")
    private val _driver_reach: String?,

    @SerializedName("approx_job_time")
    private val _approx_job_time: String?,

    @SerializedName("packaging_required")
    private val _packaging_required: String?,

    @SerializedName("packaging_material")
    private val _packaging_material: String?,

    @SerializedName("bed_rooms")
    private val _bed_rooms: String?,

    @SerializedName("client_notes")
    private val _client_notes: String?,

    @SerializedName("comments")
    private val _comments: String?,

    @SerializedName("office_comments")
    private val _office_comments: String?,

    @SerializedName("booking_status")
    private val _booking_status: String?,

    @SerializedName("trucks_required")
    private val _trucks_required: String?,

    @SerializedName("payment_options")
    private val _payment_options: String?,

    @SerializedName("video_testimonial")
    private val _video_testimonial: String?,

    @SerializedName("addresses")
    private val _addresses: ArrayList<JobAddress>?,

    @SerializedName("is_pre_payment_done")
    private var _is_pre_payment_done: Int?,

    @SerializedName("prices")
    private val _prices: JobPrice? = null,

    @SerializedName("can_start")
    private val _can_start: String?,

    @SerializedName("is_primary_job")
    private val _is_primary_job: String?,

    @SerializedName("job_start_time")
    private val _job_start_time: String?,

    @SerializedName("next_status_action_id")
    private val _next_status_action_id: String?,

    @SerializedName("next_status_action_key")
    private val _next_status_action_key: String?,

    @SerializedName("current_status_action_id")
    private val _current_status_action_id: String?,

    @SerializedName("current_status_action_key")
    private val _current_status_action_key: String?,

    @SerializedName("on_hold")
    private val _on_hold: String?
) {
    val id get() = _id ?: ""

    // Stores the given value and returns that same string, because `apply` hands back its
    // receiver. The receiver is non-null, so the `?: ""` fallback never supplies the result.
    fun setCanSkipPayment(can_skip_payment: String) = can_skip_payment.apply {
        _can_skip_payment = can_skip_payment
    }?:""

    // Reads back what Gson parsed or what `setCanSkipPayment` last stored. It returns "" when
    // neither gave a value.
    val canSkipPayment get() = _can_skip_payment ?: ""

    val cus_name get() = _cus_name ?: ""
    val cus_phone get() = _cus_phone ?: ""
    val cus_mobile get() = _cus_mobile ?: ""
    val cus_mobile2 get() = _cus_mobile2 ?: ""
    val cus_email get() = _cus_email ?: ""
    val company_id get() = _company_id ?: ""
    val job_type get() = _job_type ?: ""
    val service_type get() = _service_type ?: ""
    val job_date get() = _job_date ?: ""
    val driver_reach_between get() = _driver_reach_between ?: ""
    val driver_reach get() = _driver_reach ?: ""
    val approx_job_time get() = _approx_job_time ?: ""
    val packaging_required get() = _packaging_required ?: ""
    val packaging_material get() = _packaging_material ?: ""
    val bed_rooms get() = _bed_rooms ?: ""
    val client_notes get() = _client_notes ?: ""
    val comments get() = _comments ?: ""
    val office_comments get() = _office_comments ?: ""
    val booking_status get() = _booking_status ?: ""
    val trucks_required get() = _trucks_required ?: ""
    val payment_options get() = _payment_options ?: ""
    val video_testimonial get() = _video_testimonial ?: ""
    // When the JSON had no addresses, each call builds a fresh empty list. Items added to that
    // list are not stored in the job, so a later call returns a new empty list again.
    val addresses get() = _addresses ?: arrayListOf()

    // Works like `setCanSkipPayment`: it stores the Int and returns it unchanged. For example,
    // `setPrePaymentDone(1)` returns 1, and `prePaymentDone` reads 1 afterward.
    fun setPrePaymentDone(is_pre_payment_done: Int) = is_pre_payment_done.apply {
        _is_pre_payment_done = is_pre_payment_done
    }?:0
    val prePaymentDone get() = _is_pre_payment_done ?: 0
    // This is the only getter without a default, so callers must handle null when the JSON had no
    // prices.
    val prices get() = _prices
    val can_start get() = _can_start ?: ""
    val is_primary_job get() = _is_primary_job ?: ""
    val job_start_time get() = _job_start_time ?: ""
    val next_status_action_id get() = _next_status_action_id ?: ""
    val next_status_action_key get() = _next_status_action_key ?: ""
    val current_status_action_id get() = _current_status_action_id ?: ""
    val current_status_action_key get() = _current_status_action_key ?: ""
    val on_hold get() = _on_hold ?: ""

}
