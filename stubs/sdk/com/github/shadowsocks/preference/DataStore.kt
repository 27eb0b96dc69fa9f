/*
 * Stand-in for the shadowsocks core (not served): its settings; the service runs as a VPN.
 */
package com.github.shadowsocks.preference

object DataStore {
    var serviceMode = "vpn"
}
