/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): the screen of an
 * interstitial, showing its ad unit id and a close button. It reports the show when created, a
 * click when its content is tapped and the dismissal when it closes (the button or back).
 */
package com.google.android.gms.ads

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.interstitial.InterstitialAd

class AdActivity : Activity() {
    companion object {
        internal var pending: InterstitialAd? = null
    }

    private var ad: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ad = pending
        pending = null
        val content = TextView(this).apply {
            text = "Test ad\n" + ad?.adUnitId
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setOnClickListener { ad?.fullScreenContentCallback?.onAdClicked() }
        }
        val close = Button(this).apply {
            text = "Close"
            setOnClickListener { finish() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(close, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        ad?.fullScreenContentCallback?.onAdShowedFullScreenContent()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun finish() {
        if (!isFinishing) {
            super.finish()
            ad?.fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }
}
