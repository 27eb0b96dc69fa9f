/*
 * Data class whose equals and hashCode use every constructor property, private ones included, so
 * changing delayTime, the only mutable one, changes both.
 */
package com.dornero.vpn.free.bean

 data class CountryX(
     val id: String,
     val ip: String,
     val name: String,
     val shortName: String = "",
     var delayTime: Double? = null,
     private val remotePort: Int = 0,
     private val isConnected: Boolean = false,
     private val isConnecting: Boolean = false,
     private val isChecked: Boolean = false,
     private val password: String? = "O7tf7HEovs",
     private val method:String? = "chacha20-ietf-poly1305",
)
