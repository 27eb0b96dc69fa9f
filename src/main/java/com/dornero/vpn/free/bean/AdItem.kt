/*
 * Mutable holder that pairs a loaded Google Mobile Ads interstitial or native ad with its creation
 * time, id, priority, timeout and platform settings.
 */
package com.dornero.vpn.free.bean

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Declares no equals or hashCode, so instances compare by reference, including inside list
 * equality.
 */
open class AdItem {
    var createTime: Long = 0L
    var interstitialAd: InterstitialAd? = null
    var unifiedNativeAd: NativeAd? = null
    var id: String = ""

    /**
     * 优先级
     */
    var priority: Int = 1

    /**
     * 超时时间
     */
    var timeOut: Int = 10

    /**
     * 平台
     */
    var platForm: String = "admob"
    var currentIp: String = "skynet"
    var currentCountry: String = "skynet"

}
