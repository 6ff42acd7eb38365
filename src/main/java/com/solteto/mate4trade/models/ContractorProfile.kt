/*
 * Holds a contractor's profile as plain non-null strings, with no JSON name annotations.
 */
package com.solteto.mate4trade.models

data class ContractorProfile(
    val userType: String,
    val name: String,
    val email: String,
    val phonePrimary: String,
    val phoneSecondary: String,
    val profilePic: String,
    val country_name: String,
    val having: String,
    val identificationType: String,
    val state: String,
    val city: String,
    val address: String
) {
    /**
     * String form is just the name, so a profile named "Ann" prints as Ann.
     */
    override fun toString(): String {
        return name
    }
}
