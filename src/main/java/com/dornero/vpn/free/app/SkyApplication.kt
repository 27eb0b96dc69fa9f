/*
 * Sets up process-wide services at launch: ad SDKs, the shadowsocks core, key-value storage,
 * dialogs, screen-size units, activity lifecycle tracking, an HTTP client that tags every request,
 * and logging. The companion holds state shared across the app, such as the country code encoded
 * into requests and the background flag kept by the lifecycle callbacks. onCreate must run before
 * anything reads instance or mFirebaseAnalytics.
 */
package com.dornero.vpn.free.app

import android.app.Application
import android.content.pm.PackageManager

import androidx.appcompat.app.AppCompatDelegate

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.github.shadowsocks.Core
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.kongzue.dialogx.DialogX
import com.dornero.vpn.free.ui.MainActivity
import com.dornero.vpn.free.utils.DevicesIdUtils
import com.tencent.mmkv.MMKV

import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.unit.Subunits

import okhttp3.OkHttpClient

import rxhttp.RxHttpPlugins

import timber.log.Timber

class SkyApplication : Application() {
    companion object {
        /**
         * "ZZ" goes into requests unchanged; any other code of two or more characters is shifted
         * by composeCountryPosition.
         */
        var currentCountryPosition: String = "ZZ"
        lateinit var instance: SkyApplication
        var isInBack: Boolean = false
        var adAdActivity: AdActivity? = null
        /**
         * Created on first access from instance, so reading it before onCreate assigns instance
         * throws.
         */
        val mFirebaseAnalytics: FirebaseAnalytics by lazy {
            FirebaseAnalytics.getInstance(instance)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first because the lifecycle callbacks and the lazy analytics read it.
        instance = this
        val settings = AppLovinSdk.getInstance(this).settings
        settings.isVerboseLogging = true
        MobileAds.initialize(this)
        AppLovinSdk.getInstance(
            "YOUR_APPLOVIN_SDK_KEY",
            settings,
            this
        ).initializeSdk()
        Core.init(this, MainActivity::class)
        MMKV.initialize(this)
        DialogX.init(this)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        AutoSizeConfig.getInstance().unitsManager
            .setSupportDP(true)
            .setSupportSP(false)
            .setSupportSubunits(Subunits.PT)
        registerActivityLifecycleCallback(this)

        val okHttpClient = OkHttpClient.Builder()
            .build()
        RxHttpPlugins.init(okHttpClient).setDebug(false)
            .setOnParamAssembly {
                it.addQuery("tlo", composeCountryPosition())
                it.addQuery("tls", composeVersionNumber())
                it.addHeader(
                    "anne",
                    DevicesIdUtils.deviceId
                )
                it.addHeader("ver", "android")
            }

        // The log override has an empty body, so messages sent through Timber produce no output.
        Timber.plant(object : Timber.DebugTree() {
            override fun createStackElementTag(element: StackTraceElement): String {
                return "XXXXXXXXXX:" + super.createStackElementTag(element) + ":" + element.lineNumber
            }

            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            }
        })
        getAdmobId()
    }


    private fun composeVersionNumber(): String {
        val list = "1.3.2".split(".")
        // For "1.3.2": "1" + (3 + 70 = 73, 'I') + (2 + 48 = 50, '2') gives "1I2".
        return list[0] + (list[1].toInt() + 70).toChar() + (list[2].toInt() + 48).toChar()
    }

    private fun composeCountryPosition(): String {
        if (SkyApplication.currentCountryPosition == "ZZ") {
            return SkyApplication.currentCountryPosition
        }
        val list = "1.3.2".split(".")
        if (SkyApplication.currentCountryPosition.length >= 2) {
            // Char plus or minus Int yields a Char, and list[0] is 1, so "US" becomes "VR"; a
            // shorter code, including an empty one, is returned as is.
            return (SkyApplication.currentCountryPosition[0] + list[0].toInt()).toString() + (SkyApplication.currentCountryPosition[1] - list[0].toInt()).toString()
        }
        return SkyApplication.currentCountryPosition
    }

    private fun getAdmobId() {
        try {
            val appInfo = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            val admobId =
                appInfo.metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
            // Throws out of onCreate when the manifest value equals the id the message calls a
            // test id; otherwise the value is not used.
            if (admobId == "ca-app-pub-3940256099942544~3347511713") {
                throw IllegalArgumentException("admob id is test id,please ensure is correct")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            throw e
        }
    }
}
