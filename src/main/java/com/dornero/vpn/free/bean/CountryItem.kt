/*
 * Data class grouping CountryX entries under a name, with three Boolean flags; every instance gets
 * its own empty ArrayList by default.
 */
package com.dornero.vpn.free.bean

import java.util.ArrayList

data class CountryItem(
    var name: String,
    var country: List<CountryX> = ArrayList(),
    var isChecked: Boolean = false,
    var isConnected: Boolean = false,
    var isConnecting: Boolean = false,
    var shortName: String = ""
)
