/*
 * Checks start-up and the splash's data fetch end to end. Tests that need it start the stub
 * BackendServer, then start the app through Host and read three things: the requests the back end
 * recorded, what the app stored (SPUtils, MMKV, ServerListUtils, MainFragment), and the analytics
 * events logged under the FirebaseAnalytics tag. One test leaves the back end off to check the
 * bundled fallbacks; another plants an ad app id in the package metadata and expects onCreate to
 * throw. After each test the host is closed and the back end, if started, stopped.
 */
package com.dornero.vpn.free

import android.content.pm.PackageManager
import com.dornero.vpn.free.ad.AdCoreR
import com.dornero.vpn.free.ad.AdPosition
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.net.GetServers
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.utils.ServerListUtils
import com.dornero.vpn.free.utils.SPUtils
import com.github.shadowsocks.Core
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 1 and 2: start-up and the splash's data from the back end. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = Host()
    /**
     * Null when a test runs without the back end, so close stops it only if one was started.
     */
    private var backend: backend.BackendServer? = null

    @After
    fun close() {
        host.close()
        backend?.stop()
    }

    /**
     * Analytics events are read back as log lines under the FirebaseAnalytics tag.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    @Test
    fun startUpSetsUpTheAppAndItsRequestsCarryTheCommonValues() {
        // The application already exists before the test body, so both singletons already point to
        // it.
        assertSame(host.app, SkyApplication.instance)
        assertSame(host.app, Core.app)
        backend = startBackend()
        host.startApp()
        // first throws NoSuchElementException if no session report reached /ldf/.
        val report = backend!!.requests.first { it.path == "/ldf/" }
        assertEquals("s", report.query["o"])
        assertEquals("bd2", report.query["g"])
        assertEquals("0123456789abcdef", report.query["z"])
        assertEquals("0123456789abcdef", report.headers["anne"])
        assertEquals("android", report.headers["ver"])
        assertEquals("1I2", report.query["tls"])
        // Every recorded request, not only the report, must carry tlo.
        assertTrue(backend!!.requests.all { it.query.containsKey("tlo") })
    }

    @Test
    fun theAdMobSampleAppIdStopsStartUp() {
        val info = shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName)
        // The metadata is changed in Robolectric's package info and read back first, so the throw
        // from onCreate can only come from that id.
        info.applicationInfo!!.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-3940256099942544~3347511713")
        assertEquals("ca-app-pub-3940256099942544~3347511713", host.app.packageManager
            .getApplicationInfo(host.app.packageName, PackageManager.GET_META_DATA).metaData.getString("com.google.android.gms.ads.APPLICATION_ID"))
        assertThrows(IllegalArgumentException::class.java) { host.app.onCreate() }
    }

    @Test
    fun splashStoresWhatTheBackEndServesAndResetsTheServerOnAVersionChange() {
        // A stored older version plus a chosen city: the splash is expected to drop the city and
        // fall back to Fastest Server.
        SPUtils.getInstance("decrypt").put("versionName", "1.3.1")
        SPUtils.getInstance("decrypt").put("currentSScity", "{\"name\":\"Japan\",\"shortName\":\"JP\"}")
        backend = startBackend()
        host.startApp()
        assertEquals("Fastest Server", MainFragment.currentSSCity.value!!.name)
        // US is what the back end's IP lookup returns for the requesting address.
        assertEquals("US", SkyApplication.currentCountryPosition)
        // Fastest Server always leads, followed by the countries the back end serves.
        assertEquals(listOf("Fastest Server", "United States", "Japan", "Germany", "France"), ServerListUtils.getServerLists().map { it.name })
        assertEquals("JP", ServerListUtils.getServerLists()[2].shortName)
        // The served ad settings are kept in MMKV under ads, and AdCoreR reads the loading
        // position from them.
        assertTrue(MMKV.defaultMMKV().decodeString("ads")!!.contains("1100000001"))
        assertEquals("ca-app-pub-0000000000000000/1100000001", AdCoreR().getAd(AdPosition.loading)[0].id)
        // a request after the IP lookup carries its country, shifted: US -> VR
        runBlocking { GetServers().getServer() }
        // last() is the getServers request itself, since runBlocking waits for it to finish.
        assertEquals("VR", backend!!.requests.last().query["tlo"])
        assertTrue(events().containsAll(listOf("event myLaunch null", "event myClod null", "property myIP=US")))
    }

    @Test
    fun withTheBackEndDownTheBundledAdSettingsAndTheOneEntryServerListStand() {
        // No back end here, so every request fails and the app keeps its bundled values.
        host.startApp()
        // ZZ is the country when the IP lookup gets no answer.
        assertEquals("ZZ", SkyApplication.currentCountryPosition)
        assertEquals(listOf("Fastest Server"), ServerListUtils.getServerLists().map { it.name })
        assertEquals("ca-app-pub-0000000000000000/1000000001", AdCoreR().getAd(AdPosition.loading)[0].id)
        // The failed call to fpl/ is logged as an AFalse event with that path.
        assertTrue(events().contains("event AFalse {s=fpl/}"))
    }
}
