/*
 * Robolectric tests of the ad placements. They cover the splash's launch ad, the home native ad,
 * candidate order and caching, late answers, the show and click caps with their daily reset, and
 * the double-click block. Each test gets a new Host, which resets the app's static state, and
 * closes it afterwards. Ad settings go in as JSON parsed to GoogleAd and passed to
 * AdCoreR.resetGoogleAd. Counts are read back through AdConfigS and checkAdIsNotLimit, and
 * analytics events come from log lines under the tag "FirebaseAnalytics".
 */
package com.dornero.vpn.free

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dornero.vpn.free.ad.AdConfigS
import com.dornero.vpn.free.ad.AdCoreCache
import com.dornero.vpn.free.ad.AdCoreR
import com.dornero.vpn.free.ad.AdPosition
import com.dornero.vpn.free.ad.AdRequesterManager
import com.dornero.vpn.free.ad.AdResult
import com.dornero.vpn.free.ad.checkAdIsNotLimit
import com.dornero.vpn.free.ad.home
import com.dornero.vpn.free.ad.loading
import com.dornero.vpn.free.bean.GoogleAd
import com.dornero.vpn.free.ui.MainActivity
import com.dornero.vpn.free.ui.SplashActivity
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.google.android.gms.ads.AdActivity
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Job 10, the ads, and the splash's launch ad of job 2. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val host = Host()

    @After
    fun close() = host.close()

    /**
     * For example, hours(24) is 86_400_000 ms, the unit in which the MMKV times are stored.
     */
    private fun hours(count: Int) = count * 3600_000L

    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /** Starts the app and waits for the launch ad; returns the ad's content, which takes clicks. */
    private fun launchAdContent(): View {
        host.start(SplashActivity::class.java)
        assertTrue(host.run(15_000) { host.top is AdActivity })
        // The ad activity's content view is a group whose child at index 1 is the ad itself, the
        // view that takes the clicks.
        return (host.top.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1)
    }

    @Test
    fun splashShowsTheLaunchAdAndOpensTheMainScreenWhenItCloses() {
        val content = launchAdContent()
        assertTrue(content.toString(), (content as android.widget.TextView).text.endsWith("/1000000001"))
        // Showing the launch ad counts one show for the "loading" placement.
        assertEquals(1, AdConfigS.getShowTimes("loading"))
        // Closing the ad with back is what lets the splash move on to the main screen.
        host.top.onBackPressed()
        assertTrue(host.run(1000) { host.top is MainActivity })
    }

    @Test
    fun overTheCapsTheSplashGoesToTheMainScreenWithoutAnAd() {
        // With 40 shows already counted overall, the splash is expected to skip its ad and log no
        // interstitial event.
        AdConfigS.allShowTimes = 40
        host.start(SplashActivity::class.java)
        // cut short at 1.5 s, then the 0.5 s left of the progress
        assertTrue(host.run(2500) { host.top is MainActivity })
        assertFalse(events().any { it.startsWith("event adinterstitial") })
    }

    @Test
    fun splashBackFromTheBackgroundAfterItsAdRunsItsEndOnce() {
        // the app leaves while the launch ad is open; back in front, the splash runs once more
        launchAdContent()
        host.background()
        host.foreground()
        // The count of cold-start end events taken just before the splash runs again; exactly one
        // more must follow.
        val ends = events().count { it.startsWith("event time_myCold") }
        assertTrue(host.run(5000) { host.top is AdActivity })
        host.run(1000)
        assertEquals(ends + 1, events().count { it.startsWith("event time_myCold") })
    }

    @Test
    fun homeNativeAdShowsAtMostEvery10sAndCountsShowsAndClicks() {
        val main = host.startApp()
        // The home tab is the fragment at index 1 of fragmentList.
        val fragment = main.fragmentList[1] as MainFragment
        host.run(500)
        assertEquals(View.VISIBLE, fragment.binding.adView.visibility)
        assertEquals("Test ad", fragment.binding.adName.text.toString())
        assertEquals(1, AdConfigS.getShowTimes("home"))
        fragment.binding.installTextView.performClick()
        assertEquals(1, AdConfigS.getClickTimes("home"))

        // back to the home tab within 10 s: no new ad; after 10 s: the next one
        main.dataBinding.mainSetTab.performClick()
        host.run(500)
        main.dataBinding.mainTab.performClick()
        host.run(500)
        assertEquals(1, AdConfigS.getShowTimes("home"))
        main.dataBinding.mainSetTab.performClick()
        // Real time, not looper time, is slept, so the app sees 10 s pass before the home tab
        // opens again.
        Thread.sleep(10_000)
        main.dataBinding.mainTab.performClick()
        host.run(500)
        assertEquals(2, AdConfigS.getShowTimes("home"))
    }

    /**
     * Replaces the ad settings with the given JSON, read into a GoogleAd.
     */
    private fun settings(json: String) = AdCoreR().resetGoogleAd(Gson().fromJson(json, GoogleAd::class.java))

    /**
     * Polls the main looper up to 50 times in 20 ms steps (1 s of looper time) and returns null if
     * no answer came by then.
     */
    private fun request(activity: Activity, state: com.dornero.vpn.free.ad.AdPositionState): AdResult? {
        var answer: AdResult? = null
        var answered = false
        AdRequesterManager.request(state, activity) { answer = it; answered = true }
        // only the looper: the app's screens stay closed, so that no other request takes the answer
        repeat(50) { if (!answered) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        return answer
    }

    @Test
    fun candidatesGoInPriorityOrderFallBackOnFailureAndStayCached50Minutes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        settings("""{"s_appTotalShowTimes":9,"s_appTotalClickTimes":9,"homeShowTimes":9,"homeClickTimes":9,
            "loadingShowTimes":9,"loadingClickTimes":9,"loading":[{"id":"L","priority":1}],
            "home":[{"id":"B","priority":3},{"id":"","priority":1},{"id":"C","priority":2}]}""")
        // getAd orders candidates by ascending priority: "" (1), then "C" (2), then "B" (3).
        assertEquals(listOf("", "C", "B"), AdCoreR().getAd(AdPosition.home).map { it.id })
        // The empty id fails to load, so the request falls back to "C", the next candidate.
        assertEquals("C", request(activity, home)!!.id)
        assertNotNull(AdCoreCache.getCache(AdPosition.home))
        val cached = AdCoreCache.getCache(AdPosition.home)!!
        // Moving the cache entry 49 minutes into the past keeps it; one more minute (line below)
        // makes getCache drop it.
        cached.createTime -= 49 * 60_000
        assertEquals("C", AdCoreCache.getCache(AdPosition.home)!!.id)
        cached.createTime -= 60_000
        assertNull(AdCoreCache.getCache(AdPosition.home))
        // the launch ad is not cached
        assertNotNull(request(activity, loading))
        assertNull(AdCoreCache.getCache(AdPosition.loading))
    }

    @Test
    fun aLoadAnsweredAfterItsTimeoutIsReportedOnceOnTheMainThread() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        settings("""{"s_appTotalShowTimes":9,"s_appTotalClickTimes":9,"homeShowTimes":9,"homeClickTimes":9,
            "home":[{"id":"H","priority":1,"timeOut":1}]}""")
        val answers = java.util.concurrent.CopyOnWriteArrayList<Pair<Boolean, String?>>()
        // Each answer records whether it ran on the main looper and the ad id it carried.
        AdRequesterManager.request(home, activity) { answers.add((Looper.myLooper() == Looper.getMainLooper()) to it?.id) }
        // the load starts, then the main thread is busy past the timeout, so the ad answers late
        shadowOf(Looper.getMainLooper()).runOneTask()
        Thread.sleep(1500)
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        // Exactly one answer, on the main thread, with "H", even though the load finished after
        // the timeout.
        assertEquals(listOf(true to "H"), answers)
    }

    @Test
    fun showAndClickCapsHoldOverallAndPerPlacementUntilTheDailyReset() {
        // Caps: 3 shows and 2 clicks overall, 1 show for home, 1 click for loading, and 5 each for
        // result.
        settings("""{"s_appTotalShowTimes":3,"s_appTotalClickTimes":2,"homeShowTimes":1,"homeClickTimes":5,
            "loadingShowTimes":5,"loadingClickTimes":1,"resultShowTimes":5,"resultClickTimes":5}""")
        assertTrue(checkAdIsNotLimit(AdPosition.home))
        AdConfigS.updateShowTimes("home")
        assertFalse(checkAdIsNotLimit(AdPosition.home))
        assertTrue(checkAdIsNotLimit(AdPosition.loading))
        AdConfigS.updateClickTimes("loading")
        // One click reaches loading's own cap of 1.
        assertFalse(checkAdIsNotLimit(AdPosition.loading))
        assertTrue(checkAdIsNotLimit(AdPosition.result))
        AdConfigS.updateClickTimes("result")
        // The result click is the second click overall, reaching the overall cap of 2, so result
        // is blocked although its own cap is 5.
        assertFalse(checkAdIsNotLimit(AdPosition.result))
        // connect has no caps of its own in these settings but is blocked by the overall click
        // cap.
        assertFalse(checkAdIsNotLimit(AdPosition.connect))

        // the counts are cleared once a day has passed since the first ad settings were read
        MMKV.defaultMMKV().encode("appOpenTime", System.currentTimeMillis() - hours(23))
        // Building an AdCoreR is what checks the elapsed day; at 23 hours the counts stay.
        AdCoreR()
        assertFalse(checkAdIsNotLimit(AdPosition.connect))
        MMKV.defaultMMKV().encode("appOpenTime", System.currentTimeMillis() - hours(24))
        AdCoreR()
        // At 24 hours the counts are cleared, so the click total is back to 0 and home is allowed
        // again.
        assertEquals(0, AdConfigS.allClickTimes)
        assertTrue(checkAdIsNotLimit(AdPosition.home))
    }

    @Test
    fun aSecondClickOnOneAdBlocksAdsForFourDays() {
        val content = launchAdContent()
        content.performClick()
        // A single click on the launch ad still leaves other placements allowed.
        assertTrue(checkAdIsNotLimit(AdPosition.home))
        content.performClick()
        assertEquals(2, AdConfigS.getClickTimes("loading"))
        // A second click on the same ad blocks home, as every placement, for four days.
        assertFalse(checkAdIsNotLimit(AdPosition.home))
        host.top.onBackPressed()
        host.run(1000) { host.top is MainActivity }

        // The block began four days minus one minute ago, so it still holds when AdCoreR re-reads
        // it.
        MMKV.defaultMMKV().encode("doubleClickTime", System.currentTimeMillis() - hours(4 * 24) + 60_000)
        AdCoreR()
        assertFalse(checkAdIsNotLimit(AdPosition.home))
        // One second past four days, the block is lifted.
        MMKV.defaultMMKV().encode("doubleClickTime", System.currentTimeMillis() - hours(4 * 24) - 1000)
        AdCoreR()
        assertTrue(checkAdIsNotLimit(AdPosition.home))
    }
}
