/*
 * Stand-in for the shadowsocks core (not served): the service as a bound client sees it.
 */
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    /** The ordinal of the service's BaseService.State. */
    val state: Int
}
