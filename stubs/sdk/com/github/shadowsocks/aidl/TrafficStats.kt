/*
 * Stand-in for the shadowsocks core (not served): one traffic report, rates in bytes per second.
 */
package com.github.shadowsocks.aidl

data class TrafficStats(
    var txRate: Long = 0L,
    var rxRate: Long = 0L,
    var txTotal: Long = 0L,
    var rxTotal: Long = 0L
)
