/*
 * Counts started activities to tell when the whole app moves between foreground and background,
 * ignoring the brief drop to zero during a configuration change. Coming to the foreground opens
 * the splash screen. Going to the background stops the connection through MainActivity when an
 * instance exists and closes any open ad activity.
 */
package com.dornero.vpn.free.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

import com.google.android.gms.ads.AdActivity
import com.dornero.vpn.free.app.SkyApplication.Companion.adAdActivity
import com.dornero.vpn.free.app.SkyApplication.Companion.instance
import com.dornero.vpn.free.app.SkyApplication.Companion.isInBack
import com.dornero.vpn.free.ui.MainActivity
import com.dornero.vpn.free.ui.SplashActivity
import com.dornero.vpn.free.ui.fragment.MainFragment

private val activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks =
    object : Application.ActivityLifecycleCallbacks {
        // Activities started but not yet stopped; 0 means none is visible.
        private var activityStartCount = 0
        // Set when the activity last stopped is only being re-created for a configuration change
        // (a rotation), so that brief zero count is not taken for going to the background.
        private var isChangingConfigurations = false
        override fun onActivityCreated(activity: Activity, bundle: Bundle ?) {
            if (activity is AdActivity) {
                // Kept so a move to the background can finish it; cleared when it is destroyed.
                adAdActivity = activity
            }
        }

        override fun onActivityStarted(activity: Activity) {
            activityStartCount++
            // app 从后台唤起前台
            if (activityStartCount == 1 && !isChangingConfigurations) {
                isInBack = false
                // Skipped when the splash already exists or MainFragment is asking for the VPN
                // permission.
                if (!SplashActivity.isCreated() && !MainFragment.isRequestVPNPermission) {
                    val intent = Intent(instance, SplashActivity::class.java)
                    // Needed because the start comes from the Application context, which has no
                    // task of its own.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    instance.startActivity(intent)
                }

            }
        }

        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        // Rotation trace: the old activity stops (count 1 to 0, flag true, nothing happens), then
        // the new one starts (0 to 1, flag still true, no splash).
        override fun onActivityStopped(activity: Activity) {
            activityStartCount--
            isChangingConfigurations = activity.isChangingConfigurations
            // app 从前台回到后台
            if (activityStartCount == 0 && !isChangingConfigurations) {
              MainActivity.instance?.stopConnect()

                isInBack = true
                adAdActivity?.finish()
                adAdActivity = null

            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (activity is AdActivity) {
                adAdActivity = null
            }
        }
    }


/**
 * Sets activity lifecycle listeners for this Application.
 */
fun registerActivityLifecycleCallback(application: SkyApplication) {
    // Called from SkyApplication.onCreate; this one object keeps its count for the life of the
    // process.
    application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
}
