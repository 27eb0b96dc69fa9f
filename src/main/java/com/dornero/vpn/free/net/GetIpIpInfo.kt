/*
 * Looks up the device's country by posting to "fpl/" with query h=1, and stores the second entry
 * of the returned country list in SkyApplication.currentCountryPosition. getIp runs the request in
 * a main-thread coroutine. On a thrown error or a non-zero code it logs an "AFalse" event and
 * posts message 1 to the handler, which calls getIp again 11 seconds later, so attempts repeat
 * until a response with code 0 arrives. While the VPN is not connected, the country is also
 * recorded as a user property, and a one-time event marks the first lookup after install.
 */
package com.dornero.vpn.free.net

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.github.shadowsocks.bg.BaseService
import com.google.gson.Gson
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.bean.IpInfo
import com.dornero.vpn.free.bean.Response
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.utils.FireBaseUtils
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.toResponse

class GetIpIpInfo {

    /**
     * The handler is bound to the main looper, so delayed retries run getIp on the main thread; 1
     * is the only message it acts on.
     */
    private val handler = object :Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: Message) {
            when(msg.what){
                1 -> {
                    getIp()
                }
            }
        }
    }

    fun getIp() {
        // A new MainScope is created on each call and is not cancelled here, so every retry starts
        // its own coroutine.
        MainScope().launch {
            val resIpIpInfo: Response
            try {
                resIpIpInfo = RxHttp.postForm("fpl/")
                    .addQuery("h", "1")
                    .toResponse<Response>().await()

            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("s", "fpl/?h=1")
                FireBaseUtils.logEvent("AFalse", bundle)
                handler.sendEmptyMessageDelayed(1,11000)
                return@launch
            }
            try {
                // Response is destructured into its code and result text; the parser sets code 0
                // for any successful HTTP reply.
                val (code, result) = resIpIpInfo
                if (code==0) {
                    val ipInfo = Gson().fromJson(result, IpInfo::class.java)
                    // At least two entries are needed because index 1 is read; a null list counts
                    // as size 0 and is skipped without any retry.
                    if ((ipInfo.country?.size ?: 0) >= 2) {
                        SkyApplication.currentCountryPosition =
                            ipInfo.country!![1]
                        if (MainFragment.state.value != BaseService.State.Connected) {
                            FireBaseUtils.setUserProperty(
                                "myIP",
                                SkyApplication.currentCountryPosition
                            )
                            FireBaseUtils.logEvent("myClodIP")
                            // "firstInstall" defaults to true when absent, so "myFirst" is logged
                            // once and the flag is then stored as false.
                            if (MMKV.defaultMMKV().decodeBool("firstInstall", true)) {
                                FireBaseUtils.logEvent("myFirst")
                                MMKV.defaultMMKV().encode("firstInstall", false)

                            }
                        }
                    }
                }else{
                    handler.sendEmptyMessageDelayed(1,11000)
                    val bundle = Bundle()
                    bundle.putString("s", "/fpl/?h=1")
                    FireBaseUtils.logEvent("AFalse", bundle)
                }
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("s", "fpl/?h=1")
                FireBaseUtils.logEvent("AFalse", bundle)
                handler.sendEmptyMessageDelayed(1,11000)
            }
        }
    }

}
