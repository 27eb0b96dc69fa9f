/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): an interstitial. load
 * answers later on the main thread, an ad for a non-empty ad unit id and a LoadAdError for an empty
 * one; show opens AdActivity.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo

class InterstitialAd private constructor(val adUnitId: String) {
    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isEmpty()) {
                    callback.onAdFailedToLoad(LoadAdError(3, "No fill: empty ad unit id"))
                } else {
                    callback.onAdLoaded(InterstitialAd(adUnitId))
                }
            }
        }
    }

    var fullScreenContentCallback: FullScreenContentCallback? = null
    val responseInfo = ResponseInfo()

    fun show(activity: Activity) {
        AdActivity.pending = this
        activity.startActivity(Intent(activity, AdActivity::class.java))
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(p0: InterstitialAd) {}
    open fun onAdFailedToLoad(p0: LoadAdError) {}
}
