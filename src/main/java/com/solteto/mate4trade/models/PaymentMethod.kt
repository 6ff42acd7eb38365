/*
 * Pairs a payment method id with its type text; equality compares both fields.
 */
package com.solteto.mate4trade.models

data class PaymentMethod(val id: String, val payment_type: String)
