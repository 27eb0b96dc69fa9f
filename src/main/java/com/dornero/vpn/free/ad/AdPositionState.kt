/*
 * Pairs a position with its request flag and an optional callback taking a nullable AdResult.
 */
package com.dornero.vpn.free.ad

import java.util.concurrent.atomic.AtomicBoolean

data class AdPositionState(
    val position: AdPosition,
    val isRequesting: AtomicBoolean,
    var block: ((AdResult?) -> Unit)? = null,
    private val defaultValue: Int = 1,
    private val defaultValue1: Int = 2
)
