/*
 * Robolectric tests that drive connecting and disconnecting through the real screens, starting
 * each time from the splash. They run against a local BackendServer on the port of the app's
 * default domain. Every test instance gets its own Host, which resets the static state, and its
 * own back end. A Timber tree collects log messages so that the ping delays can be read. The
 * assertions check MainFragment's static state, the bindings, and analytics events read from the
 * "FirebaseAnalytics" log tag; close stops the back end, removes the tree and destroys the
 * activities.
 */
package com.dornero.vpn.free

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.View
import backend.BackendServer
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.net.Uri
import com.dornero.vpn.free.ui.MainActivity
import com.dornero.vpn.free.ui.ResultActivity
import com.dornero.vpn.free.ui.SplashActivity
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.ui.fragment.ServerListFragment
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.database.ProfileManager
import com.google.android.gms.ads.AdActivity
import com.google.gson.Gson
import com.dornero.vpn.free.bean.CountryItem
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import timber.log.Timber

/** Jobs 4 to 8, 11 and 13, run from the splash against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val host = Host()
    /**
     * Nullable so that the error test can stop the back end halfway, and close then skips it.
     */
    private var backend: BackendServer? = startBackend()
    private val timberLogs = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Collects the text of every Timber log in a thread-safe list, since logs may come from
     * background threads.
     */
    private val tree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            timberLogs.add(message)
        }
    }

    init {
        // Timber's trees are global; close uproots this one so that trees from earlier tests don't
        // keep collecting.
        Timber.plant(tree)
    }

    @After
    fun close() {
        backend?.stop()
        Timber.uproot(tree)
        host.close()
    }

    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
    private val MainActivity.mainFragment get() = fragmentList[1] as MainFragment

    /** Taps connect and waits for the result screen, closing the connect ad on the way. */
    private fun connect(main: MainActivity, tap: () -> Unit = { main.mainFragment.binding.connectView.performClick() }): ResultActivity {
        tap()
        // Waits up to 20 s of app time, pressing back on any ad activity on the way, until the
        // result screen is on top.
        assertTrue(host.run(20_000) {
            if (host.top is AdActivity) host.top.onBackPressed()
            host.top is ResultActivity
        })
        return host.top as ResultActivity
    }

    /** Opens the server list tab. */
    private fun serverList(main: MainActivity): ServerListFragment {
        main.dataBinding.serverListTab.performClick()
        host.run(500)
        return main.mFragment as ServerListFragment
    }

    /**
     * The count of interstitial events, used as the number of connect ads shown.
     */
    private val adsShown get() = events().count { it.startsWith("event adinterstitial2") }

    @Test
    fun fastestServerConnectsToTheLowestDelayServer() {
        val main = host.startApp()
        val before = adsShown
        val result = connect(main)

        assertEquals(State.Connected, MainFragment.state.value)
        assertEquals(before + 1, adsShown)
        // Maps each "  ip:" log line to that server's delay; a delay that isn't a number becomes
        // null and is left out of the minimum.
        val delays = timberLogs.filter { it.contains("  ip:") }.associate {
            it.substringAfter("ip:").substringBefore("  ") to it.substringAfter("delayTime:").toDoubleOrNull()
        }
        assertEquals(setOf("127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5"), delays.keys)
        val chosen = MainFragment.currentConnectedCountry!!
        // The connected server is the one with the lowest logged delay.
        assertEquals(delays.values.filterNotNull().minOrNull(), chosen.delayTime)
        // A profile for that server on port 842 must have been saved.
        assertTrue(ProfileManager.allProfiles!!.any { it.host == chosen.ip && it.remotePort == 842 })
        assertTrue(main.mainFragment.binding.connectView.isConnected)
        // The connected IP is also set as the user property myConIP.
        assertTrue(events().contains("property myConIP=${chosen.ip}"))

        // the result screen: green, the native ad in place of the placeholder, and the server row,
        // which leads back to the server list
        assertEquals(host.app.getColor(R.color.color_3ec170), (result.dataBinding.rootView.background as ColorDrawable).color)
        assertTrue(host.run(500) { result.dataBinding.adView.visibility == View.VISIBLE })
        assertEquals(View.GONE, result.dataBinding.placeView.visibility)
        result.dataBinding.superText.performClick()
        assertTrue(host.run(1000) { host.top is MainActivity && main.mFragment is ServerListFragment })
    }

    @Test
    fun pingReportsGoToTheServerEveryMinuteAndDisconnectStopsThem() {
        val main = host.startApp()
        connect(main).finish()
        assertTrue(host.run(1000) { host.top is MainActivity })
        // the ping report goes to the connected server, again a minute later; nothing listens there
        assertEquals("https://" + MainFragment.currentConnectedCountry!!.ip, Uri.upLoadPingDomain)
        // Each failed ping report logs "AFalse" with s=/ldf/; nothing listens on the connected
        // server, so every report fails.
        val reports = { events().count { it == "event AFalse {s=/ldf/}" } }
        assertTrue(host.run(2000) { reports() >= 1 })
        var before = reports()
        // Runs up to 61 s in 500 ms steps until another report shows up.
        assertTrue(host.run(61_000, 500) { reports() > before })

        // disconnect: Stopping for 2 s, the connect ad, then Stopped and the orange result screen
        before = adsShown
        // The custom tap checks the state at 1.5 s, still within the 2 s of Stopping.
        val stopped = connect(main) {
            main.mainFragment.binding.connectView.performClick()
            host.run(1500)
            assertEquals(State.Stopping, MainFragment.state.value)
        }
        assertEquals(State.Stopped, MainFragment.state.value)
        assertEquals(before + 1, adsShown)
        assertEquals("Disconnect Successfully!", stopped.dataBinding.stateDes.text.toString())
        assertTrue(events().any { it.startsWith("event unConn") })
        val afterStop = reports()
        host.run(61_000, 500)
        // No report arrives during the minute after the disconnect.
        assertEquals(afterStop, reports())
    }

    @Test
    fun serverListChoiceIsKeptAndConnectsToThatCountry() {
        val main = host.startApp()
        val list = serverList(main)
        // In the server list from the back end, adapter position 2 is Japan.
        val japan = list.dataBinding.recyclerView.findViewHolderForAdapterPosition(2)!!.itemView
        japan.performClick()
        assertTrue(list.serverLists[2].isChecked)
        assertEquals(View.VISIBLE, japan.findViewById<View>(R.id.serverListSelectedMark).visibility)

        val result = connect(main) { list.dataBinding.connectButton.performClick() }
        // The choice is kept as CountryItem JSON in MMKV under "currentChosenCity".
        assertEquals("Japan", Gson().fromJson(MMKV.defaultMMKV().decodeString("currentChosenCity"), CountryItem::class.java).name)
        assertEquals("127.0.0.4", MainFragment.currentConnectedCountry!!.ip)
        assertTrue(list.serverLists[2].isConnected)
        assertEquals("Connected Successful!", result.dataBinding.stateDes.text.toString())
    }

    @Test
    fun turningThePhoneKeepsTheConnectionTheScreenAndTheServiceLinkAndADisconnectGoesOn() {
        var main = host.startApp()
        var list = serverList(main)
        list.dataBinding.recyclerView.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        connect(main) { list.dataBinding.connectButton.performClick() }.finish()
        assertTrue(host.run(1000) { host.top is MainActivity })
        // Connect events counted so far; turning the phone must not add one.
        val connects = events().count { it.startsWith("event ConnAll") }

        // no splash, no second connect, one main tab and one link to the service
        main = host.rotate() as MainActivity
        host.run(1000)
        assertTrue(host.top === main)
        assertFalse(SplashActivity.isCreated())
        assertEquals(State.Connected, MainFragment.state.value)
        assertEquals(connects, events().count { it.startsWith("event ConnAll") })
        assertEquals(1, main.supportFragmentManager.fragments.count { it is MainFragment })
        // Exactly one link to the VPN service after the activity is remade.
        assertEquals(1, com.github.shadowsocks.Core.connections.size)

        // the new server list shows the connected country's button as Connected
        list = serverList(main)
        assertFalse(list.dataBinding.connectButton.isEnabled)
        // The button's text is in its child at index 1.
        assertEquals("Connected", (list.dataBinding.connectButton.getChildAt(1) as android.widget.TextView).text.toString())
        main.dataBinding.mainTab.performClick()
        assertTrue(host.run(1000) {
            if (host.top is AdActivity) host.top.onBackPressed()
            host.top is MainActivity && main.mFragment is MainFragment
        })

        // a disconnect tapped just before turning the phone still stops the service
        main.mainFragment.binding.connectView.performClick()
        host.run(500)
        // Turning the phone 500 ms after the disconnect tap, while it is still in progress.
        host.rotate()
        assertTrue(host.run(3000) { MainFragment.state.value == State.Stopped })
    }

    @Test
    fun connectErrorsEachGoBackToIdleWithTheirMessage() {
        val main = host.startApp()
        val fragment = main.mainFragment
        // Taps connect and waits up to 6 s for the state to be Idle with a toast shown.
        fun tapAndSettle() {
            fragment.binding.connectView.performClick()
            host.run(6000) { MainFragment.state.value == State.Idle && ShadowToast.getLatestToast() != null }
        }

        // A non-null prepare intent means the VPN permission must be asked for, so the app starts
        // that request.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        fragment.binding.connectView.performClick()
        host.run(200)
        var request = shadowOf(main).nextStartedActivityForResult
        // Skips the other started activities until the VPN permission request.
        while (request.intent.action != "android.net.vpn.PREPARE") request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        host.run(200)
        assertEquals("VPN permission denied", ShadowToast.getTextOfLatestToast())
        assertEquals(State.Idle, MainFragment.state.value)
        // A null result again stands for a permission already granted.
        ShadowVpnService.setPrepareResult(null)

        val connectivity = host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network, connect is expected to fail before any ping.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        ShadowToast.reset()
        tapAndSettle()
        assertEquals("Network is unavailable", ShadowToast.getTextOfLatestToast())
        shadowOf(connectivity).setActiveNetworkInfo(network)

        // France has no servers, so none answers a ping
        MainFragment.currentSSCity.value = CountryItem("France", shortName = "FR")
        ShadowToast.reset()
        tapAndSettle()
        assertEquals("Sorry,this connection failed", ShadowToast.getTextOfLatestToast())
        assertNull(MainFragment.currentConnectedCountry)

        // With the back end gone, connect fails again and the error dialog is shown.
        backend!!.stop()
        backend = null
        ShadowToast.reset()
        tapAndSettle()
        assertEquals("Sorry,this connection failed", ShadowToast.getTextOfLatestToast())
        assertTrue(fragment.showConnectErrorDialog!!.isShow)
        assertEquals(State.Idle, MainFragment.state.value)
    }

    @Test
    @Config(shadows = [DeviceTrafficStats::class])
    fun trafficTextsAndChartFollowTheRatesOfTheDeviceCounters() {
        val main = host.startApp()
        connect(main).finish()
        host.run(500) { host.top is MainActivity }
        val fragment = main.mainFragment
        // 200 bytes up and 15 KB down every 100 ms: 2000 B/s and 150 KB/s
        host.run(2100, 100) {
            DeviceTrafficStats.tx += 200
            DeviceTrafficStats.rx += 15 * 1024
            false
        }
        // Rates are shown in units of 1024 bytes: 2000 / 1024 ≈ 1.953 reads "1.96", 153_600 / 1024
        // reads "150.0", and the total reads 151.96.
        assertEquals("1.96 Kb/s", fragment.binding.up.text.toString())
        assertEquals("150.0 Kb/s", fragment.binding.down.text.toString())
        assertEquals("151.96 Kb/s", fragment.binding.total.text.toString())
        // The chart keeps 28 points; the last one is the total rate in bytes, 2000 + 153_600 =
        // 155_600.
        assertEquals(28, fragment.trafficLists.size)
        assertEquals(2000L + 150 * 1024, fragment.trafficLists.last())
    }

    @Test
    fun goingToTheBackgroundWhileConnectingStopsItAndComingBackReopensTheSplash() {
        val main = host.startApp()
        main.mainFragment.binding.connectView.performClick()
        assertTrue(host.run(1000) { MainFragment.state.value == State.Connecting })
        // Going to the background while the state is Connecting brings it back to Idle.
        host.background()
        assertTrue(SkyApplication.isInBack)
        assertEquals(State.Idle, MainFragment.state.value)
        // the servers are pinged meanwhile, but the service is not started while in the background
        host.run(8000)
        assertEquals(State.Idle, MainFragment.state.value)
        host.foreground()
        assertTrue(SplashActivity.isCreated())
        // The splash hands over to the same MainActivity instance, not a new one.
        assertTrue(host.toMainScreen() === main)
        assertEquals(State.Idle, MainFragment.state.value)
    }
}

/** The device's byte counters for this app, as the test sets them. */
@Implements(android.net.TrafficStats::class)
class DeviceTrafficStats {
    /**
     * The counters are static so that the test's += changes reach the shadowed methods; both
     * ignore the uid.
     */
    companion object {
        var tx = 0L
        var rx = 0L

        @JvmStatic
        @Implementation
        fun getUidTxBytes(uid: Int) = tx

        @JvmStatic
        @Implementation
        fun getUidRxBytes(uid: Int) = rx
    }
}
