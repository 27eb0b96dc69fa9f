/*
 * Keeps persistent ad show and click counters in their own MMKV store, with one running total
 * across all placements plus one counter per placement. Each update bumps the total and that
 * placement's key together, and clear wipes both kinds.
 */
package com.dornero.vpn.free.ad

import android.content.Context
import com.tencent.mmkv.MMKV

object AdConfigS {
    private val mmkv = MMKV.mmkvWithID("skynet_ad_config", Context.MODE_PRIVATE)
    var allShowTimes: Int
        get() = mmkv.decodeInt("all_ad_show_times", 0)
        set(value) {
            mmkv.encode("all_ad_show_times", value)
        }
    var allClickTimes: Int
        get() = mmkv.decodeInt("ad_all_click_times", 0)
        set(value) {
            mmkv.encode("ad_all_click_times", value)
        }

    /**
     * Missing placement keys read as 0, so the first call for a placement stores 1.
     */
    fun updateShowTimes(adPlacement: String, first: Int = 1, second: Int = 1) {
        allShowTimes++
        val num = mmkv.decodeInt("ad_${adPlacement}_show")
        mmkv.encode("ad_${adPlacement}_show", num + 1)
    }

    fun getShowTimes(adPlacement: String, first: Int = 1, second: Int = 1): Int {
        return mmkv.decodeInt("ad_${adPlacement}_show")
    }

    fun updateClickTimes(adPlacement: String, first: Int = 1, second: Int = 1) {
        allClickTimes++
        val num = mmkv.decodeInt("ad_${adPlacement}_click")
        mmkv.encode("ad_${adPlacement}_click", num + 1)
    }

    fun getClickTimes(adPlacement: String, first: Int = 1, second: Int = 1): Int {
        return mmkv.decodeInt("ad_${adPlacement}_click")
    }

    /**
     * Removes every key in this store, resetting the totals and the per-placement counts alike.
     */
    fun clear(first: Int = 1, second: Int = 1) {
        mmkv.clearAll()
    }
}
