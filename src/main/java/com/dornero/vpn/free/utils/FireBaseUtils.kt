/*
 * Forwards user properties and events to the app's Firebase Analytics and logs each call.
 */
package com.dornero.vpn.free.utils

import android.os.Bundle
import com.google.gson.Gson
import com.dornero.vpn.free.app.SkyApplication
import timber.log.Timber
import java.util.HashMap

object FireBaseUtils {
    fun setUserProperty(name: String, value: String?) {
        SkyApplication.mFirebaseAnalytics.setUserProperty(name, value)
        Timber.e("FireBase name==" + name + "  value==" + value)
    }

    fun logEvent(name: String, params: Bundle? = null) {
        // The map only feeds the log line; params goes to Firebase unchanged.
        val map = HashMap<String,String>()
        if (params != null) {
            params.keySet()?.forEach {
                // Non-string values log as empty text.
                map.put(it,params.getString(it,""))
            }
        }
        SkyApplication.mFirebaseAnalytics.logEvent(name, params)
        Timber.e("FireBase  name==" + name + "  params==" + Gson().toJson(map))
    }
}
