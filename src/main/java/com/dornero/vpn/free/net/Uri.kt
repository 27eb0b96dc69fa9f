package com.dornero.vpn.free.net

import com.dornero.vpn.free.R
import com.dornero.vpn.free.app.SkyApplication

/**
 * Where RxHttp sends a relative path: the back end by default, the connected server for the ping
 * report.
 */
object Uri {
    val defaultDomain: String
        get() = SkyApplication.instance.getString(R.string.server_domain)

    var upLoadPingDomain: String = ""
}
