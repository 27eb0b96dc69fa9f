/*
 * Supplies ad settings and per-placement show and click limits from a GoogleAd object. That object
 * is parsed from the JSON stored under the MMKV key "ads", or from the bundled adMob.json asset
 * when nothing is stored. Construction loads the config, then runs the daily reset of the open
 * time and the four-day reset of the double-click flag. Each getter parses the config again
 * through getAdConfig, so a config saved by resetGoogleAd is seen by the next call. The optional
 * level, r and location parameters only matter when level isn't 1: then the pair is logged at
 * error level and location is run.
 */
package com.dornero.vpn.free.ad

import android.app.Activity
import com.google.gson.Gson
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.bean.AdItem
import com.dornero.vpn.free.bean.GoogleAd
import com.tencent.mmkv.MMKV
import okio.buffer
import okio.source
import timber.log.Timber

class AdCoreR {
    /**
     * Holds the last parsed or saved config; the getters don't read it back, they always parse
     * again.
     */
    private lateinit var ad: GoogleAd

    /**
     * Runs once per instance; the two resets change stored MMKV values, not the parsed config.
     */
    init {
        getAdConfig()
        resetAdStatus()
        resetDoubleClickStatus()
    }

    // 返回GoogleAd类对象
    private fun getAdConfig(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): GoogleAd {
        // The empty default makes a missing key take the asset branch, the same as an empty stored
        // value.
        val mmkvString: String? = MMKV.defaultMMKV().decodeString("ads", "")
        ad = if (mmkvString.isNullOrEmpty()) {
            Gson().fromJson(
                SkyApplication.instance.assets.open("adMob.json").source().buffer()
                    .use { it.readUtf8() },
                GoogleAd::class.java
            )
        } else {
            // Stored JSON is trimmed before parsing; values written by resetGoogleAd are Gson
            // output of the same class.
            Gson().fromJson(mmkvString.trim(), GoogleAd::class.java)
        }

        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        return ad
    }


    // 保存并替换广告配置
    fun resetGoogleAd(googleAd: GoogleAd, level: Int = 1, r: Int = 2, location: (() -> Unit)? = null) {
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        // Persists before updating the field, so every later getAdConfig call, here or in a new
        // instance, parses this config.
        MMKV.defaultMMKV().encode("ads", Gson().toJson(googleAd))
        ad = googleAd

    }

    // 如果说时间不对，把时间的防误触也删了
    private fun resetDoubleClickStatus(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null) {


        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        // Only when the flag is set: if more than four days (345,600,000 ms) have passed since
        // doubleClickTime, the flag and the time are cleared. For example, a flag set five days
        // ago is about 432,000,000 ms old, so it resets.
        if (MMKV.defaultMMKV().decodeBool("doubleClickStr", false)) {
            val x =
                MMKV.defaultMMKV().decodeLong("doubleClickTime", 0)
            if (System.currentTimeMillis() - x > (1000 * 60 * 60 * 24 * 4)) {
                MMKV.defaultMMKV().encode("doubleClickStr", false)
                MMKV.defaultMMKV().encode("doubleClickTime", 0L)
            }
        }

        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

    }


    private fun resetAdStatus(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null) {
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        val appOpenTime: Long = MMKV.defaultMMKV().decodeLong("appOpenTime", 0)
        // With no stored time, the current time is only recorded, and the 24-hour window
        // (86,400,000 ms) starts there.
        if ((appOpenTime == 0L)) {
            MMKV.defaultMMKV().encode("appOpenTime", System.currentTimeMillis())
        } else {

            // At 24 hours or more since the recorded time, the window restarts from now and
            // AdConfigS.clear() runs; under 24 hours nothing changes.
            if ((System.currentTimeMillis() - appOpenTime >= 1000 * 60 * 60 * 24)) {
                MMKV.defaultMMKV().encode("appOpenTime", System.currentTimeMillis())
                // adConfig重置
                AdConfigS.clear()
            }
        }

    }

    //---------------------------------------广告组全局总展示次数---------------------------------------------------------
    fun getAllShowTimes(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): Int {
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        // Reads from a fresh parse, not from the ad field.
        return getAdConfig().s_appTotalShowTimes
    }

    //---------------------------------------广告组全局总点击次数---------------------------------------------------------
    fun getAllClickTimes(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): Int {
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        return getAdConfig().s_appTotalClickTimes
    }


    //---------------------------------------启动页相关---------------------------------------------------------
    fun getLoadingShowTimes(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): Int {
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        return getAdConfig().loadingShowTimes
    }

    fun getLoadingClickTimes(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): Int {
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        return getAdConfig().loadingClickTimes
    }


    //---------------------------------------首页相关---------------------------------------------------------
    fun getHomeShowTimes(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): Int {
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        return getAdConfig().homeShowTimes
    }

    fun getHomeClickTimes(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): Int {
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        return getAdConfig().homeClickTimes
    }


    //---------------------------------------结果页相关---------------------------------------------------------
    fun getResultShowTimes(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): Int {
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        return getAdConfig().resultShowTimes
    }

    fun getResultClickTimes(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): Int {
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        return getAdConfig().resultClickTimes
    }

    /**
     * Show limit for the back-key placement, read like the other limits from a fresh parse.
     */
    fun getMainBackShowTimes(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): Int{
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        return getAdConfig().mainBackShowTimes
    }

    //---------------------------------------主页面返回键弹窗广告相关---------------------------------------------------------
    fun getMainBackClickTimes(level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): Int{
        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        return getAdConfig().mainBackClickTimes
    }

    fun getAd(adPosition: AdPosition, level: Int = 1, r: Int = 2, location: (() -> Unit)? = null): MutableList<AdItem> {

        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        if (level != 1) {
            Timber.e("$level  --->$r", location?.invoke())
        }

        // A placement not listed here, or a null list in the config, returns a new empty list.
        val ads: List<AdItem> = when (adPosition) {
            AdPosition.loading -> getAdConfig().loading
            AdPosition.home -> getAdConfig().home
            AdPosition.connect -> getAdConfig().connect
            AdPosition.result -> getAdConfig().result
            AdPosition.mainBack -> getAdConfig().mainBack
            else -> return mutableListOf()
        } ?: return mutableListOf()

        // Sorts by ascending priority, so priority 1 comes before 3. sortedBy is stable, so equal
        // priorities keep their config order. The result is a new mutable list, so callers can
        // change it without touching the parsed config.
        return ads.sortedBy { it.priority }.toMutableList()
    }

    fun preLoadAd(single: Boolean, activity: Activity) {
        // Requests are sent in this order: connect, result, then home; loading and mainBack are
        // not requested here.
        AdRequesterManager.request(connect, activity)

        AdRequesterManager.request(result, activity)

        AdRequesterManager.request(home, activity)

    }

}
