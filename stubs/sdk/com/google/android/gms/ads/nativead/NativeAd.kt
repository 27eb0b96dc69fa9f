/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a native ad with plain
 * texts; the AdLoader's listener hears its impression and clicks.
 */
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.ResponseInfo

class NativeAd internal constructor(adUnitId: String, internal val listener: AdListener?) {
    val headline = "Test ad"
    val body = "Native ad $adUnitId"
    val callToAction = "Install"
    val icon: Image? = null
    val mediaContent: MediaContent? = null
    val responseInfo = ResponseInfo()

    abstract class Image {
        abstract val drawable: Drawable?
    }

    class MediaContent
}

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}
