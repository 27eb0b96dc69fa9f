/*
 * Fires one GET request to the relative path "/ldf/" on a new main-scope coroutine and returns at
 * once. The query carries a version string from UpLoadPing and the device id. The reply is
 * ignored. A failure is printed and logged as the Firebase event "AFalse" with the path under "s",
 * the same event the ping reports produce.
 */
package com.dornero.vpn.free.net

import android.os.Bundle
import com.dornero.vpn.free.utils.DevicesIdUtils
import com.dornero.vpn.free.utils.FireBaseUtils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import rxhttp.toStr
import rxhttp.wrapper.param.RxHttp

/**
 * The cold-start report, sent to the back end like UpLoadPing's report.
 */
class UpLoadSession {

    fun send() {
        // A new MainScope is made on each call and never cancelled, so the request outlives
        // whatever called send.
        MainScope().launch {
            try {
                RxHttp.get("/ldf/")
                    .addQuery("o", "s")
                    .addQuery("g", UpLoadPing().composeVersionNumber())
                    .addQuery("z", DevicesIdUtils.deviceId)
                    .toStr().await()
            } catch (e: Exception) {
                e.printStackTrace()
                val bundle = Bundle()
                bundle.putString("s", "/ldf/")
                FireBaseUtils.logEvent("AFalse", bundle)
            }
        }
    }

}
