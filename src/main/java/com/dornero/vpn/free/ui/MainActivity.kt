/*
 * Hosts three fragments in one container and switches between them from a tab bar, hiding the
 * current fragment and showing or adding the target, tagged by its class name. The main fragment
 * at index 1 is the start page. Its shared VPN state blocks the server-list and settings tabs
 * while a connection is starting or stopping. Leaving the server list can first show a cached
 * interstitial ad and switch back only when the ad closes with the app in front. Other code
 * reaches the live activity through instance and opens the server list by posting a positive value
 * to jumpToServerList.
 */
package com.dornero.vpn.free.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.github.shadowsocks.bg.BaseService
import com.dornero.vpn.free.R
import com.dornero.vpn.free.ad.AdCoreCache
import com.dornero.vpn.free.ad.AdPosition
import com.dornero.vpn.free.ad.CallbackListenerForAd
import com.dornero.vpn.free.databinding.ActivityMainBinding
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.ui.fragment.ServerListFragment
import com.dornero.vpn.free.ui.fragment.SetFragment
import com.dornero.vpn.free.utils.FireBaseUtils
import com.dornero.vpn.free.app.SkyApplication

class MainActivity : AppCompatActivity() {

    lateinit var dataBinding: ActivityMainBinding
    /**
     * The fragment now shown; switchFragment hides it before showing the next one and then
     * replaces it.
     */
    var mFragment: Fragment? = null
        private set

    companion object{
        var instance: MainActivity? = null
            private set
        /**
         * Set true on the first onCreate and never reset in this class.
         */
        var isCreate = false
            private set

        val jumpToServerList = MutableLiveData<Int>()
    }

    /**
     * Index order is relied on by every tab handler and by stopConnect: 0 server list, 1 main, 2
     * settings.
     */
    val fragmentList = listOf(
        ServerListFragment(),
        MainFragment(),
        SetFragment()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragments are not restored from saved state: this activity builds its own
        // (fragmentList), and restored copies would stay on screen under them.
        super.onCreate(null)
        isCreate = true
        instance  = this
        dataBinding = DataBindingUtil.setContentView(
            this,
            R.layout.activity_main
        )
        initView()

        // LiveData hands its last value to a new observer, so a value still above zero would
        // reopen the server list after the activity is recreated; resetting to -1 prevents that.
        jumpToServerList.observe(this){
            if(it > 0) {
                dataBinding.serverListTab.callOnClick()
                jumpToServerList.value = -1
            }
        }
    }

    fun changeToMainFragment(){
        switchFragment(fragmentList[1])
        dataBinding.serverListTab.setImageResource(R.mipmap.tab_serverlist)
        dataBinding.mainTabBg.setImageResource(R.drawable.main_select_bg)
        dataBinding.mainSetTab.setImageResource(R.mipmap.tab_set)
    }

    private fun initView() {
        switchFragment(fragmentList[1])
        dataBinding.serverListTab.setImageResource(R.mipmap.tab_serverlist)
        dataBinding.mainTabBg.setImageResource(R.drawable.main_select_bg)
        dataBinding.mainSetTab.setImageResource(R.mipmap.tab_set)

        dataBinding.serverListTab.setOnClickListener {
            // The tab is ignored while the connection is changing, so the user stays on the main
            // page until Connecting or Stopping ends.
            if(MainFragment.state.value == BaseService.State.Connecting || MainFragment.state.value == BaseService.State.Stopping) return@setOnClickListener
            dataBinding.serverListTab.setImageResource(R.mipmap.tab_serverlist_select)
            dataBinding.mainTabBg.setImageResource(R.drawable.main_not_select_bg)
            dataBinding.mainSetTab.setImageResource(R.mipmap.tab_set)
            switchFragment(fragmentList[0])
        }

        dataBinding.mainTab.setOnClickListener {
            if(mFragment is ServerListFragment) {
                FireBaseUtils.logEvent("goBack")

                // With an ad cached for mainBack, the switch waits for onAdClose; with none, it
                // happens at once.
                AdCoreCache.getCache(AdPosition.mainBack)?.let {
                    it.showInterAd(this@MainActivity)
                    MainFragment.needPrintMainAll = false
                    it.callback = object : CallbackListenerForAd {
                        override fun onAdClose(adPosition: AdPosition) {
                            // If the ad closes while the app is in the background, the switch is
                            // skipped and the server list stays shown.
                            if(SkyApplication.isInBack){
                                return
                            }
                            changeToMainFragment()
                        }
                    }
                    return@setOnClickListener
                }

                changeToMainFragment()
            }else{
                // From the settings page (or main itself) the main tab switches back with no ad.
                dataBinding.serverListTab.setImageResource(R.mipmap.tab_serverlist)
                dataBinding.mainTabBg.setImageResource(R.drawable.main_select_bg)
                dataBinding.mainSetTab.setImageResource(R.mipmap.tab_set)
                switchFragment(fragmentList[1])
            }
        }

        dataBinding.mainSetTab.setOnClickListener {
            if(MainFragment.state.value == BaseService.State.Connecting || MainFragment.state.value == BaseService.State.Stopping) return@setOnClickListener
            dataBinding.serverListTab.setImageResource(R.mipmap.tab_serverlist)
            dataBinding.mainTabBg.setImageResource(R.drawable.main_not_select_bg)
            dataBinding.mainSetTab.setImageResource(R.mipmap.tab_set_select)
            switchFragment(fragmentList[2])
        }
    }

    /**
     * Does nothing if the fragment at index 1 is not a MainFragment.
     */
    fun stopConnect(){
        (fragmentList[1] as? MainFragment)?.stopConnect()
    }

    fun switchFragmentToMain(){
        dataBinding.serverListTab.setImageResource(R.mipmap.tab_serverlist)
        dataBinding.mainTabBg.setImageResource(R.drawable.main_select_bg)
        dataBinding.mainSetTab.setImageResource(R.mipmap.tab_set)
        switchFragment(fragmentList[1])
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the fragments and
        // their state stay alive.
        moveTaskToBack(true)
    }

    fun switchFragment(targetFragment: Fragment) {
        try {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            val taggedFragment = fragmentManager.findFragmentByTag(targetFragment.javaClass.name)

            mFragment?.let {
                if (it != targetFragment) {
                    transaction.hide(it)
                }
            }

            // A target not yet added is put in the container under its class name as tag, so later
            // calls take the show branch.
            if (!targetFragment.isAdded) {
                if (taggedFragment != null && !taggedFragment.isAdded) {
                    transaction.show(targetFragment)
                } else {
                    transaction.add(
                        R.id.container, targetFragment,
                        targetFragment.javaClass.name
                    )
                }
            } else {
                transaction.show(targetFragment)
            }
            mFragment = targetFragment
            // commitAllowingStateLoss lets the switch run after state is saved, as when an ad
            // closes late, but such a switch is not kept if the activity is recreated.
            transaction.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }
}
