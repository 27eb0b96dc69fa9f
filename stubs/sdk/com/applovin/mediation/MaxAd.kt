/*
 * Stand-in for AppLovin MAX (an ad service, not rebuilt): an ad, its error and the listener of a
 * full-screen ad.
 */
package com.applovin.mediation

interface MaxAd {
    val adUnitId: String
}

interface MaxError {
    val message: String
}

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd?)
    fun onAdDisplayed(ad: MaxAd?)
    fun onAdHidden(ad: MaxAd?)
    fun onAdClicked(ad: MaxAd?)
    fun onAdLoadFailed(adUnitId: String?, error: MaxError?)
    fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?)
}
