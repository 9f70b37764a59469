/*
 * Describes a payment awaiting confirmation, with display rows and request fields, plus flags such
 * as whether a PIN is needed.
 */
package com.business.goter.ui

data class PendingPayment(
    val service: String,
    val heading: String,
    val subtitle: String,
    val rows: List<Pair<String, String>>,
    val operatorCode: String,
    val number: String,
    val amount: Double,
    val circle: String? = null,
    val optional1: String? = null,
    val refid: String? = null,
    val downMessage: String? = null,
    val requirePin: Boolean = false,
)
