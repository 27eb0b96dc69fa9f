/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): the views of a native ad.
 * setNativeAd shows the ad's texts in the views registered on it and reports the impression; a tap
 * on the call to action reports a click.
 */
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

class NativeAdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null

    fun setNativeAd(ad: NativeAd?) {
        ad ?: return
        (headlineView as? TextView)?.text = ad.headline
        (bodyView as? TextView)?.text = ad.body
        (callToActionView as? TextView)?.text = ad.callToAction
        callToActionView?.setOnClickListener { ad.listener?.onAdClicked() }
        ad.listener?.onAdImpression()
    }
}

class MediaView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaContent: NativeAd.MediaContent? = null
}
