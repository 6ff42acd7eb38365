package com.solteto.mate4trade.models.chat

import com.google.firebase.database.IgnoreExtraProperties

/**
 * User data class for viewing the information from an updated Firebase user tree.
 */
@IgnoreExtraProperties
data class User(
    val avatar: String? = "",
    val full_name: String? = "",
    val id: String? = "",
    var name: String? = "",
    val tipe: String? = "",
    val login: String? = ""
) {}
