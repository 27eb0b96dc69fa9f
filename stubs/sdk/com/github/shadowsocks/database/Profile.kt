/*
 * Stand-in for the shadowsocks core (not served): one server profile.
 */
package com.github.shadowsocks.database

class Profile {
    var id = 0L
    var name: String? = ""
    var host = ""
    var remotePort = 8388
    var password = ""
    var method = "aes-256-cfb"
}
