package com.dornero.vpn.free

import android.app.Activity
import backend.BackendServer
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import com.dornero.vpn.free.ad.AdCoreCache
import com.dornero.vpn.free.ad.connect
import com.dornero.vpn.free.ad.home
import com.dornero.vpn.free.ad.loading
import com.dornero.vpn.free.ad.mainBack
import com.dornero.vpn.free.ad.result
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.net.Uri
import com.dornero.vpn.free.ui.MainActivity
import com.dornero.vpn.free.ui.SplashActivity
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.utils.ServerListUtils
import com.github.shadowsocks.bg.BaseService
import com.google.android.gms.ads.AdActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

/**
 * Plays the phone's part for the app under Robolectric: a device id in the settings, each activity
 * the app starts launched on top, each one it finishes destroyed, the app sent to the background
 * and back, and the main looper run with its clock while background work goes on in real time.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    val top: Activity get() = stack.last().get()

    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // the VPN permission was granted before
        ShadowVpnService.setPrepareResult(null)
        // A phone starts each run with a new process; here the app's static state carries over
        setStatic(MainActivity::class.java, "isCreate", false)
        setStatic(ServerListUtils::class.java, "countryList", null)
        (getStatic(AdCoreCache::class.java, "cacheList") as ArrayList<*>).clear()
        listOf(loading, connect, home, result, mainBack).forEach { it.isRequesting.set(false) }
        SkyApplication.isInBack = false
        val callbacks = getStatic(Class.forName("com.dornero.vpn.free.app.SkyApplication_FronBackKt"), "activityLifecycleCallbacks")!!
        field(callbacks.javaClass, "activityStartCount").setInt(callbacks, 0)
        SkyApplication.currentCountryPosition = "ZZ"
        MainFragment.state.value = BaseService.State.Idle
        MainFragment.currentSSCity.value = null
        MainFragment.currentConnectedCountry = null
        MainFragment.isNeedToResultActivity = false
        MainFragment.isRequestVPNPermission = false
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    private fun setStatic(owner: Class<*>, name: String, value: Any?) = field(owner, name).set(null, value)
    private fun getStatic(owner: Class<*>, name: String): Any? = field(owner, name).get(null)

    /** Starts the app from its launcher activity as a phone does and closes the launch ad. */
    fun startApp(): MainActivity {
        start(SplashActivity::class.java)
        return toMainScreen()
    }

    /** Runs until the splash hands over to the main screen, closing the ads on the way. */
    fun toMainScreen(): MainActivity {
        run(30_000) {
            if (top is AdActivity) top.onBackPressed()
            top is MainActivity
        }
        return top as MainActivity
    }

    /** Ends the run: every activity stopped and destroyed, as when the process goes. */
    fun close() {
        if (!inBackground) stack.lastOrNull()?.pause()?.stop()
        stack.reversed().forEach { it.destroy() }
        stack.clear()
    }

    fun start(activityClass: Class<out Activity>): Host {
        launch(Intent(app, activityClass))
        return this
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        val below = stack.lastOrNull()
        below?.pause()
        stack.add(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup())
        below?.stop()
    }

    /** Launches what the app started and destroys what it finished. */
    fun step() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // a system screen (the VPN permission dialog) is answered by the test
            if (intent.component?.packageName == app.packageName) launch(intent)
        }
        for (controller in stack.reversed()) {
            if (!controller.get().isFinishing) continue
            if (controller === stack.last()) {
                stack.remove(controller)
                controller.pause()
                if (stack.isNotEmpty()) stack.last().restart().resume()
                controller.stop()
            } else {
                stack.remove(controller)
            }
            controller.destroy()
        }
    }

    /**
     * Runs the clock for up to [ms] of app time in steps of [stepMs], stopping early once [until]
     * holds; app time goes no faster than real time while [stepMs] is short, so that the app's
     * timeouts see what real work (requests, pings) takes.
     */
    fun run(ms: Long, stepMs: Long = 20, until: () -> Boolean = { false }): Boolean {
        var left = ms
        while (left > 0) {
            step()
            if (until()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(20)
            left -= stepMs
        }
        step()
        return until()
    }

    /** Turns the phone: the top activity is made again from its saved state, as a configuration change does. */
    fun rotate(): Activity {
        val controller = stack.last().recreate()
        step()
        return controller.get()
    }

    private var inBackground = false

    fun background() {
        stack.last().pause().stop()
        inBackground = true
    }

    fun foreground() {
        stack.last().restart().resume()
        inBackground = false
        step()
    }
}

/** The back-end stand-in, on the port of the app's setting. */
fun startBackend() = BackendServer(java.net.URI(Uri.defaultDomain).port)
