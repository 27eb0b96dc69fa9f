/*
 * Reads the Android secure-settings ANDROID_ID and logs it at error level on each read.
 */
package com.dornero.vpn.free.utils

import android.annotation.SuppressLint
import android.provider.Settings
import com.dornero.vpn.free.app.SkyApplication
import timber.log.Timber

object DevicesIdUtils {
    val deviceId: String
        /**
         * The getter queries settings again on every access, and nothing is cached.
         */
        @SuppressLint("HardwareIds") get() {
        val androidId: String = Settings.Secure.getString(
            SkyApplication.instance.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        Timber.e("android_id==" + androidId)
        return androidId
    }
}
