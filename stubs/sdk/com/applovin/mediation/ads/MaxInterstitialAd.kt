/*
 * Stand-in for AppLovin MAX (an ad service, not rebuilt): an interstitial whose load reports
 * onAdLoaded later on the main thread to the listener set on it.
 */
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener

class MaxInterstitialAd(private val adUnitId: String, activity: Activity) {
    private var listener: MaxAdListener? = null

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            listener?.onAdLoaded(object : MaxAd {
                override val adUnitId = this@MaxInterstitialAd.adUnitId
            })
        }
    }
}
