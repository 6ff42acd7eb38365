package com.solteto.mate4trade.models.chat

import com.google.firebase.database.IgnoreExtraProperties

/**
 * Message object with the neccessary properties to initialise a new message.
 */
@IgnoreExtraProperties
data class Message(
    val avatar: String? = "",
    val date: String? = "",
    val from_user_id: String? = "",
    val full_name: String? = "",
    val image: String? = "",
    val ke: String? = "",
    val message: String? = "",
    var name: String? = "",
    val tipe: String? = "",
    val to_user_id: String? = "",
    val type: String? = ""
) {}
