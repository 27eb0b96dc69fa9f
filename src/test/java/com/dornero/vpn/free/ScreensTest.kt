/*
 * Drives the app's screens through Host under Robolectric: each test starts an activity, clicks
 * views from its data binding, then asserts that host.run reports the expected activity on top.
 * MainFragment.state is shared between screens and decides both whether tab clicks go through and
 * what ResultActivity shows, so tests that change it set it back to Idle at the end. Each test
 * gets a new Host, closed after it.
 */
package com.dornero.vpn.free

import android.widget.TextView
import com.dornero.vpn.free.ui.MainActivity
import com.dornero.vpn.free.ui.PrivacyActivity
import com.dornero.vpn.free.ui.ResultActivity
import com.dornero.vpn.free.ui.TermsActivity
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.ui.fragment.ServerListFragment
import com.dornero.vpn.free.ui.fragment.SetFragment
import com.dornero.vpn.free.utils.DialogUtils
import com.github.shadowsocks.bg.BaseService
import com.google.android.gms.ads.AdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * JUnit creates a new instance for each test, so every test has its own host.
     */
    private val host = Host()

    @After
    fun close() = host.close()

    @Test
    fun settingsTabOpensTermsAndPrivacyAndTheirBackButtonsCloseThem() {
        val main = host.startApp()
        main.dataBinding.mainSetTab.performClick()
        // mFragment is read only after a run, once the tab switch has taken effect.
        host.run(100)
        // Fails with ClassCastException if the settings tab did not bring up SetFragment.
        val settings = main.mFragment as SetFragment

        settings.binding.tetms.performClick()
        assertTrue(host.run(500) { host.top is TermsActivity })
        host.top.findViewById<android.view.View>(R.id.back).performClick()
        // Back on the terms screen returns to the main activity still holding the settings tab, so
        // the privacy click below reaches the same binding.
        assertTrue(host.run(500) { host.top is MainActivity })

        settings.binding.privacy.performClick()
        assertTrue(host.run(500) { host.top is PrivacyActivity })
        host.top.findViewById<android.view.View>(R.id.back).performClick()
        assertTrue(host.run(500) { host.top is MainActivity })
    }

    @Test
    fun tabBarSwitchesTabsIsLockedWhileConnectingAndLeavingTheListShowsTheMainBackAd() {
        val main = host.startApp()
        assertTrue(main.mFragment is MainFragment)

        // While connecting, clicks on other tabs are ignored and MainFragment stays.
        MainFragment.state.value = BaseService.State.Connecting
        main.dataBinding.serverListTab.performClick()
        main.dataBinding.mainSetTab.performClick()
        assertTrue(main.mFragment is MainFragment)
        // Back to Idle so the tabs respond again.
        MainFragment.state.value = BaseService.State.Idle

        main.dataBinding.mainSetTab.performClick()
        host.run(100)
        // After the settings tab, the fragment at index 2 is shown and the one at index 1 hidden.
        assertTrue(main.fragmentList[2].isVisible)
        assertFalse(main.fragmentList[1].isVisible)

        // the server list requests the mainBack ad; leaving it by the main tab shows that ad first
        main.dataBinding.serverListTab.performClick()
        host.run(500)
        assertTrue(main.mFragment is ServerListFragment)
        main.dataBinding.mainTab.performClick()
        // The ad comes on top before the switch: mFragment is still the server list until the ad
        // is closed.
        assertTrue(host.run(500) { host.top is AdActivity })
        assertTrue(main.mFragment is ServerListFragment)
        host.top.onBackPressed()
        assertTrue(host.run(500) { host.top is MainActivity })
        assertTrue(main.mFragment is MainFragment)

        // Back on the main tab does not finish the main activity.
        main.onBackPressed()
        assertFalse(main.isFinishing)
    }

    @Test
    fun resultScreenShowsConnectedAndDisconnected() {
        // The state is set before each start, since the result screen's text and superText follow
        // it.
        MainFragment.state.value = BaseService.State.Connected
        host.start(ResultActivity::class.java)
        var result = host.top as ResultActivity
        assertEquals("Connected Successful!", result.dataBinding.stateDes.text.toString())
        assertTrue(result.dataBinding.superText.isShown)

        MainFragment.state.value = BaseService.State.Stopped
        host.start(ResultActivity::class.java)
        result = host.top as ResultActivity
        assertEquals("Disconnect Successfully!", result.dataBinding.stateDes.text.toString())
        assertFalse(result.dataBinding.superText.isShown)
        // Reset so later tests start from Idle.
        MainFragment.state.value = BaseService.State.Idle
    }

    @Test
    fun loadingAndConnectErrorDialogsShowOverTheMainScreen() {
        host.startApp()
        val loading = DialogUtils.showLoadingDialog()
        host.run(500)
        assertTrue(loading.isShow)
        loading.dismiss()
        val error = DialogUtils.showConnectErrorDialog()
        host.run(500)
        assertTrue(error.isShow)
        // The error dialog's title is the first child of its custom view.
        val title = (error.customView as android.view.ViewGroup).getChildAt(0) as TextView
        assertEquals("Connection failed", title.text.toString())
    }
}
