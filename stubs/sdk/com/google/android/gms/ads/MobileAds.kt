/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): a plain start-up call.
 */
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context) {}
}
