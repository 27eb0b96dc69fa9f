/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): loads a native ad, answering
 * later on the main thread with an ad for a non-empty ad unit id and a LoadAdError for an empty one.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(private val builder: Builder) {
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (builder.adUnitId.isEmpty()) {
                builder.listener?.onAdFailedToLoad(LoadAdError(3, "No fill: empty ad unit id"))
            } else {
                builder.onNativeAd?.invoke(NativeAd(builder.adUnitId, builder.listener))
            }
        }
    }

    class Builder(context: Context, internal val adUnitId: String) {
        internal var onNativeAd: ((NativeAd) -> Unit)? = null
        internal var listener: AdListener? = null

        fun forNativeAd(onNativeAdLoaded: (NativeAd) -> Unit): Builder {
            onNativeAd = onNativeAdLoaded
            return this
        }

        fun withAdListener(adListener: AdListener): Builder {
            listener = adListener
            return this
        }

        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun build() = AdLoader(this)
    }
}
