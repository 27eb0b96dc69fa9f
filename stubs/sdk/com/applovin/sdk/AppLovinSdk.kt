/*
 * Stand-in for the AppLovin SDK (an ad service, not rebuilt): plain settings and start-up.
 */
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor(val settings: AppLovinSdkSettings) {
    companion object {
        private val sdk = AppLovinSdk(AppLovinSdkSettings())
        fun getInstance(context: Context) = sdk
        fun getInstance(sdkKey: String, settings: AppLovinSdkSettings, context: Context) = sdk
    }

    fun initializeSdk() {}
}

class AppLovinSdkSettings {
    var isVerboseLogging = false
}
