/*
 * Stand-in for Firebase Analytics (an analytics service, not rebuilt): each event with its
 * parameters and each user property goes to the log under the tag FirebaseAnalytics.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    companion object {
        fun getInstance(context: Context) = FirebaseAnalytics()
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "event $name " + params?.keySet()?.associateWith { params.get(it) })
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i("FirebaseAnalytics", "property $name=$value")
    }
}
