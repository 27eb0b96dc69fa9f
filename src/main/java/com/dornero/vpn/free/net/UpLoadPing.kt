/*
 * Sends a GET request to the HTTPS address built from a given IP and, while the VPN state stays
 * Connected, repeats it every minute. send runs on a main-thread coroutine: it points the shared
 * upload-ping domain at the IP, clears any pending repeat, builds the query and awaits the
 * response. On success it posts a what=1 message carrying the IP 60 seconds later if the state is
 * still Connected. The handler calls send again with isConnected true only if the state is still
 * Connected when that message arrives. On failure it logs an event and reschedules only for calls
 * made by the handler, so a first attempt that fails starts no loop.
 */
package com.dornero.vpn.free.net

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.github.shadowsocks.bg.BaseService
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.utils.DevicesIdUtils
import com.dornero.vpn.free.utils.FireBaseUtils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import rxhttp.toStr
import rxhttp.wrapper.param.RxHttp

class UpLoadPing {

    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1 && MainFragment.state.value == BaseService.State.Connected) {
                msg.data.getString("ip")?.let { send(it,true) }
            }
        }
    }

    fun send(ip: String, isConnected: Boolean = false) {
        MainScope().launch {
            Uri.upLoadPingDomain = "https://$ip"
            // Clearing here leaves at most one repeat pending, even when send is called from
            // outside before the timer fires.
            handler.removeCallbacksAndMessages(null)
            try {
                val request = RxHttp.get("/ldf/")
                    .setDomainToUpLoadPingIfAbsent()
                    .setAssemblyEnabled(false)
                    .addQuery("o", "p")
                    .addQuery("g", composeVersionNumber())
                // The state is read when the query is built and again after the response, since it
                // can change during the await.
                if (MainFragment.state.value == BaseService.State.Connected)  {
                    request.addQuery("y", "aaa")
                }
                request.addQuery("z", DevicesIdUtils.deviceId)
                    .addQuery("x", "N")
                    .toStr().await()
                if (MainFragment.state.value == BaseService.State.Connected) {
                    val msg = Message()
                    msg.what = 1
                    val bundle = Bundle()
                    bundle.putString("ip", ip)
                    msg.data = bundle
                    // Another send may have posted a repeat during the await; dropping it keeps a
                    // single pending message.
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1)
                    }
                    handler.sendMessageDelayed(msg, 60 * 1000)
                } else {
                    handler.removeCallbacksAndMessages(null)
                }
            } catch (e: Exception) {
                e.printStackTrace()

                val bundle = Bundle()
                bundle.putString("s", "/ldf/")
                FireBaseUtils.logEvent("AFalse",bundle)

                // Only calls that came from the handler retry after a failure, so an established
                // loop survives one failed request.
                if (isConnected) {
                    val msg = Message()
                    msg.what = 1
                    val bundle = Bundle()
                    bundle.putString("ip", ip)
                    msg.data = bundle
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1)
                    }
                    handler.sendMessageDelayed(msg, 60 * 1000)
                }
            }
        }
    }

    // Major and minor become letters ('a' + n), the patch part is kept as is
    fun composeVersionNumber(): String {
        // "1.3.2" gives 'a'+1 = 'b', 'a'+3 = 'd' and "2", so the result is "bd2".
        val arrs = "1.3.2".split(".")
        return "" + ('a' + arrs[0].toInt()) + ('a' + arrs[1].toInt()) + arrs[2]
    }

}
