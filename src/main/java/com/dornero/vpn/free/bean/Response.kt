/*
 * Immutable pair of an Int code and a result string, with generated equality.
 */
package com.dornero.vpn.free.bean

data class Response (
    val code: Int,
    val result: String,
)
