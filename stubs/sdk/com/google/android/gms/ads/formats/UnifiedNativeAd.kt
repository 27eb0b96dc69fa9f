/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): the older native ad type.
 */
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd
