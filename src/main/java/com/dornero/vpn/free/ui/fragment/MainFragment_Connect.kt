/*
 * Connects the VPN to the fastest server for a chosen country: it fetches that country's server
 * list, pings every entry in parallel and turns the lowest-delay entry into a Shadowsocks profile
 * before switching to it. A connect-position interstitial ad is requested and shown before the
 * connect or reset action runs, sharing one 15-second budget counted from the fragment's
 * startConnectTime. Outcomes are recorded as Firebase events whose "s" value marks the failure
 * path: 1 for an exception, 2 for an empty or rejected list, 3 for no usable delay.
 */
package com.dornero.vpn.free.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dornero.vpn.free.ad.AdCoreCache
import com.dornero.vpn.free.ad.AdPosition
import com.dornero.vpn.free.ad.AdRequesterManager
import com.dornero.vpn.free.ad.AdResult
import com.dornero.vpn.free.ad.CallbackListenerForAd
import com.dornero.vpn.free.ad.connect
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.bean.CountryItem
import com.dornero.vpn.free.bean.CountryX
import com.dornero.vpn.free.bean.Response
import com.dornero.vpn.free.bean.ServersItem
import com.dornero.vpn.free.ui.ResultActivity
import com.dornero.vpn.free.utils.DialogUtils
import com.dornero.vpn.free.utils.FireBaseUtils
import com.dornero.vpn.free.utils.PingUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.toResponse
import timber.log.Timber

//获取服务器列表，并发ping后连接延迟最低的节点
suspend fun MainFragment.connectForServer(country: CountryItem, needPrint: Boolean = false, scope: CoroutineScope) {
    // The work runs in a new MainScope, so this suspend function returns as soon as the job
    // starts; the scope argument is only used by the failure paths to request the ad.
    MainScope().launch {
        val currentTimeMillis = System.currentTimeMillis()
        // "Fastest Server" sends an empty tar query, which getDestServer logs as "sky".
        val list = if (country.name != "Fastest Server") {
            getDestServer(this@connectForServer, country.shortName)
        } else {
            getDestServer(this@connectForServer, "")
        }
        if (needPrint) Timber.e(Gson().toJson(list?.lastOrNull()?.let { mapOf(it.id to it) }))

        try {
            // The timeout also covers the ad wait inside the success branch; if it expires
            // anywhere in the block, the catch branch shows the ad and resets to Idle.
            withTimeout(11500) {
                // coroutineScope waits for all children, so this step lasts as long as the slower
                // of the 2-second floor and the slowest ping: pings done at 300 ms still wait
                // until 2000 ms, and a 5-second ping holds it for 5 seconds.
                coroutineScope {

                    //至少等待2秒
                    launch {
                        delay(2000)
                    }
                    //ping的时候异步自然是速度快的
                    list?.forEach {
                        launch(Dispatchers.IO) { PingUtils.getPingTime(it) }
                    }
                }
                if (needPrint) Timber.e(Gson().toJson(list?.lastOrNull()?.let { mapOf(it.id to it) }))

                //这个过程的目的是为了ping排序
                if (needPrint) Timber.e(Gson().toJson(list?.lastOrNull()?.let { mapOf(it.id to it) }))
                // sortedBy places null delays first and the filter then drops them, so delays
                // [null, 120, 45] become [45, 120] and first() is the fastest reachable server.
                val bestServer = list?.sortedBy { it.delayTime }?.filter { it.delayTime != null }

                if (!bestServer.isNullOrEmpty() && bestServer.first().delayTime != null) {
                    if (needPrint) Timber.e(Gson().toJson(list?.lastOrNull()?.let { mapOf(it.id to it) }))
                    val bundle = Bundle()
                    if (country.name == "Fastest Server") bundle.putString("t", "sky") else bundle.putString("t", country.shortName)
                    FireBaseUtils.logEvent("ConnTrueT", bundle)
                    Timber.e("  city==${bestServer.first().name}  ip==${bestServer.first().ip}" + " delayTime==${bestServer.first().delayTime}")

                    //连接最优节点
                    val profile = composeProfile(bestServer.first().ip, bestServer.first().name)
                    Core.switchProfile(profile.id)
                    // These are set before the ad step, so they stay set even if the ad step
                    // returns early and connect() never runs.
                    MainFragment.currentConnectedCountry = bestServer.first()
                    isGetFastServerSuccess = true
                    // Passing this withTimeout scope means the ad wait is cancelled together with
                    // the 11.5-second timeout.
                    showConnectAd(this, startConnectTime) {

                        connect()

                        val bundle1 = Bundle()
                        // This tag is read when the action runs and comes from currentSSCity, not
                        // from the country argument.
                        val currentSSCity = MainFragment.currentSSCity.value
                        if (currentSSCity != null) {
                            if (currentSSCity.name == "Fastest Server") bundle1.putString("t", "sky") else bundle1.putString("t", currentSSCity.shortName)
                        }
                        FireBaseUtils.logEvent("ConnTrue", bundle1)
                    }
                } else {
                    // A null, empty or all-unreachable list ends here; the ad is still offered,
                    // and the state is set to Idle again after it.
                    changeState(BaseService.State.Idle)
                    val count = bestServer?.size ?: 0
                    if (count > 0 && bestServer?.firstOrNull()?.delayTime == null) {
                        val bundle = Bundle()
                        if (country.name == "Fastest Server") bundle.putString("t", "sky") else bundle.putString("t", country.shortName)
                        bundle.putString("s", "3")
                        FireBaseUtils.logEvent("ConnFalse", bundle)
                    }
                    Toast. makeText(activity, "Sorry,this connection failed", Toast.LENGTH_LONG).show()
                    showConnectAd(scope, startConnectTime) {
                        changeState(BaseService.State.Idle)
                    }
                }
            }
        } catch (e: Exception) {
            showConnectAd(scope, startConnectTime) {
                changeState(BaseService.State.Idle)
            }
            Toast. makeText(activity, "Sorry,this connection failed", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }
}

/**
 * Requests the connect ad and, if one is cached, shows it and registers a close callback. The
 * action runs right after showInterAd returns and does not wait for the close. With no ad, the
 * action runs directly; the early returns below skip it only when an ad was found.
 */
private suspend fun MainFragment.showConnectAd(scope: CoroutineScope, startConnectTime: Long, action: () -> Unit) {

    val result = getConnectAd(startConnectTime, scope)

    result?.let {
        // Skips both the ad and action if the scope is cancelled or the fragment is paused, so a
        // connect stopped by going to the background does not start the service.
        if (!scope.isActive) return
        if (this@showConnectAd.isPaused) return

        it.showInterAd(requireActivity())
        it.callback = (object : CallbackListenerForAd {
            override fun onAdClose(adPosition: AdPosition) {
                //不在后台时才跳转结果页
                if (!SkyApplication.isInBack) {
                    // This is a one-shot flag, cleared after the result screen opens so a later ad
                    // close does not open it again.
                    if (MainFragment.isNeedToResultActivity) {
                        startActivity(Intent(activity, ResultActivity::class.java))
                        MainFragment.isNeedToResultActivity = false
                    }
                }
            }
        })
    }
    action()
}

/**
 * Turns the callback-based ad request into a suspend call that resumes with whatever AdCoreCache
 * holds for the connect position, which may be null.
 */
private suspend fun MainFragment.getConnectAd(startConnectTime: Long, scope: CoroutineScope): AdResult? {
    return suspendCancellableCoroutine { co: CancellableContinuation<AdResult?> ->
        scope.launch {
            // This is the time left of the 15-second budget; for example, 4000 ms after
            // startConnectTime it is 11000 ms, and once 15 s have passed it is zero or less, so
            // withTimeoutOrNull returns null at once.
            val timeout = 1000 * 15 - (System.currentTimeMillis() - startConnectTime)
            withTimeoutOrNull(timeout) {

                AdRequesterManager.request(connect, requireActivity()) {
                    // This guard keeps a callback that arrives after the timed block has ended
                    // from resuming the continuation.
                    if (isActive) {
                        val cache = AdCoreCache.getCache(AdPosition.connect)
                        co.resume(cache)

                        // Cancelling the launch makes the isActive check below false, so the
                        // continuation is resumed only once; a second resume would throw.
                        this@launch.cancel()
                    }
                }
            }
            // This fallback resumes with the current cache when the timed wait ends without the
            // callback having resumed.
            if (isActive) {
                val cache = AdCoreCache.getCache(AdPosition.connect)
                co.resume(cache)
            }
        }
    }
}

/**
 * Reuses every stored profile whose host equals ip, overwriting its port, name, password and
 * method, or creates one when none match or allProfiles is null.
 */
fun composeProfile(ip: String, name: String, needPrint: Boolean = false): Profile {
    var profile: Profile = Profile()

    //取出同host的配置重新设置，没有就新建
    val filter = ProfileManager.allProfiles?.filter {
        it.host == ip
    }
    if (!filter.isNullOrEmpty()) {
        filter.forEach {
            // With several matches, each is updated and the last one is returned.
            profile = it
            profile.host = ip
            profile.remotePort = 842
            profile.name = name
            profile.password = "SS_PASSWORD_PLACEHOLDER"
            profile.method = "chacha20-ietf-poly1305"
            ProfileManager.updateProfile(profile)
        }
    } else {
        profile.host = ip
        profile.remotePort = 842
        profile.name = name
        profile.password = "SS_PASSWORD_PLACEHOLDER"
        profile.method = "chacha20-ietf-poly1305"
        // The stored result is kept, so the id that the caller passes to Core.switchProfile comes
        // from ProfileManager.
        profile = ProfileManager.createProfile(profile)
    }
    if (needPrint) Timber.e(Gson().toJson(mapOf(profile.id to profile)))
    return profile
}

/**
 * Returns the parsed list when code is 0, an empty list when the result string is empty, and null
 * for a nonzero code or any exception; the caller treats null and empty alike as a failed connect.
 */
suspend fun getDestServer(fragment: MainFragment, countryCode: String): ArrayList<CountryX>? {
    try {

        val response =
            RxHttp.get("/fpl/").addQuery("tar", countryCode).addQuery("conn", "1").toResponse<Response>().await()

        if (response.code == 0) {
            val bundle = Bundle()
            bundle.putString("s", "/fpl/?tar=destCountryCode&conn=1")
            FireBaseUtils.logEvent("ATrue", bundle)

            val bundle2 = Bundle()
            if (countryCode.isEmpty()) bundle2.putString("t", "sky") else bundle2.putString("t", countryCode)
            FireBaseUtils.logEvent("ConnTrueA", bundle2)

            if (response.result.length > 0) {
                val listType = object : TypeToken<ArrayList<ServersItem>>() {}.type
                // result is a JSON string inside the response and is decoded a second time into
                // ServersItem objects.
                val listFromJson = Gson().fromJson<ArrayList<ServersItem>>(response.result, listType)
                val res = ArrayList<CountryX>()
                listFromJson.forEach {
                    // Fields are mapped by position, with null strings replaced by empty ones.
                    res.add(CountryX("1", it.sundays.orEmpty(), it.closuren.orEmpty(), it.closure.orEmpty(), null, it.transact, false, false, false, it.hitch, it.artiller))
                }
                fragment.isGetAdminSuccess = true
                return res
            } else {
                val bundle = Bundle()
                if (countryCode.isEmpty()) bundle.putString("t", "sky") else bundle.putString("t", countryCode)
                bundle.putString("s", "2")
                FireBaseUtils.logEvent("ConnFalse", bundle)
                return arrayListOf()
            }
        } else {
            val bundle = Bundle()
            bundle.putString("t", "0")
            bundle.putString("s", "2")
            FireBaseUtils.logEvent("ConnFalseA", bundle)

            val bundle2 = Bundle()
            bundle2.putString("s", "/fpl/?tar=destCountryCode&conn=1")
            FireBaseUtils.logEvent("AFalse", bundle2)
            return null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        val bundle = Bundle()
        if (countryCode.isEmpty()) bundle.putString("t", "sky") else bundle.putString("t", countryCode)
        bundle.putString("s", "1")
        FireBaseUtils.logEvent("ConnFalse", bundle)

        val bundle2 = Bundle()
        bundle2.putString("t", "0")
        bundle2.putString("s", "1")
        FireBaseUtils.logEvent("ConnFalseA", bundle2)

        val bundle4 = Bundle()
        bundle4.putString("s", "/fpl/?tar=destCountryCode&conn=1")
        FireBaseUtils.logEvent("AFalse", bundle4)

        // The dialog is kept on the fragment, so fragment code can reach it after this returns
        // null.
        fragment.showConnectErrorDialog = DialogUtils.showConnectErrorDialog()
        return null

    }
}
