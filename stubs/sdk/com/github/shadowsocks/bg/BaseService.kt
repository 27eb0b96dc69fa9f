/*
 * Stand-in for the shadowsocks core (not served): the service states, in the order whose ordinal
 * the service reports.
 */
package com.github.shadowsocks.bg

object BaseService {
    enum class State { Idle, Connecting, Connected, Stopping, Stopped }
}
