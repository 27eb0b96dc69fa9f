/*
 * Stand-in for AppLovin MAX (an ad service, not rebuilt): a native ad loader whose load reports
 * onNativeAdLoaded later on the main thread to the listener set on it.
 */
package com.applovin.mediation.nativeAds

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

abstract class MaxNativeAdListener {
    open fun onNativeAdLoaded(maxNativeAdView: View?, maxAd: MaxAd) {}
    open fun onNativeAdLoadFailed(s: String?, maxError: MaxError?) {}
    open fun onNativeAdClicked(ad: MaxAd?) {}
}

class MaxNativeAdLoader(private val adUnitId: String, activity: Activity) {
    private var listener: MaxNativeAdListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            listener?.onNativeAdLoaded(null, object : MaxAd {
                override val adUnitId = this@MaxNativeAdLoader.adUnitId
            })
        }
    }
}
