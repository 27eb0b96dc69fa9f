/*
 * Shows the result screen after the VPN connects or disconnects, styling the status bar,
 * background, icons and text by whether the shared MainFragment.state is Connected. onCreate binds
 * the layout, then initViews shows the placeholder and hides the ad view before loadResultAd
 * requests the native ad for the result position. If the request callback finds a cached ad and
 * the activity is not finishing, it swaps the placeholder for the ad view and registers the ad's
 * views. Tapping the server row sets MainActivity.jumpToServerList, closes any open Privacy and
 * Terms screens, and closes this one. finish clears MainFragment.isNeedToResultActivity and the
 * shared native ad.
 */
package com.dornero.vpn.free.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import com.github.shadowsocks.bg.BaseService
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.dornero.vpn.free.R
import com.dornero.vpn.free.ad.AdCoreCache
import com.dornero.vpn.free.ad.AdPosition
import com.dornero.vpn.free.ad.AdRequesterManager
import com.dornero.vpn.free.ad.result
import com.dornero.vpn.free.bean.CountryItem
import com.dornero.vpn.free.databinding.ActivityResultBinding
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.utils.FireBaseUtils
import com.dornero.vpn.free.utils.ServerListUtils
import com.tencent.mmkv.MMKV

class ResultActivity : AppCompatActivity() {

    companion object {
        /**
         * Held in the companion, so it is shared by every ResultActivity instance; finish sets it
         * back to null.
         */
        private val unifiedNativeAd = MutableLiveData<UnifiedNativeAd>()
    }

    private var nativeAdIsShowed = false
    lateinit var dataBinding: ActivityResultBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataBinding = DataBindingUtil.setContentView(this, R.layout.activity_result)
        // initViews runs first so the placeholder and ad view have their default visibility before
        // the ad callback can change them.
        initViews()
        loadResultAd()
        initData()
    }

    private fun initData() {


    }

    private fun loadResultAd() {
        AdRequesterManager.request(result, this) {
            // If no ad is cached for the result position, the callback stops here and the
            // placeholder stays on screen.
            val adContainer = AdCoreCache.getCache(AdPosition.result) ?: return@request
            // Skips touching the views when the activity is already closing.
            if (isFinishing)
                return@request

            dataBinding.placeView.visibility = View.GONE
            dataBinding.adView.visibility = View.VISIBLE
            adContainer.registerView(dataBinding.adView, dataBinding.mediaView, dataBinding.adIcon, dataBinding.adName, dataBinding.adDes,dataBinding.installTextView)
        }
    }

    private fun initViews() {
        ImmersionBar.with(this).apply {
            // The status bar colour follows the shared connection state, with one colour for
            // Connected and another for every other state.
            if (MainFragment.state.value == BaseService.State.Connected) {
                statusBarColor(R.color.color_3ec170)
            } else {
                statusBarColor(R.color.color_f38e16)
            }

            titleBarMarginTop(dataBinding.back)
            init()
        }
        dataBinding.back.setOnClickListener {
            finish()
        }

        dataBinding.adView.visibility = View.GONE
        dataBinding.placeView.visibility = View.VISIBLE

        // The server row tells MainActivity to switch to the server list, finishes Privacy and
        // Terms through their static instances when they are open, and closes this screen.
        dataBinding.superText.setOnClickListener {
            MainActivity.jumpToServerList.value = 1
            PrivacyActivity.instance?.finish()
            TermsActivity.instance?.finish()
            this.finish()
            MainFragment.needPrintMainAll = false
        }

        if (MainFragment.state.value == BaseService.State.Connected) {
            FireBaseUtils.logEvent("resPaConn")
            dataBinding.installTextView.background = getDrawable(R.drawable.result_ad_intall_connect_success)
            dataBinding.StateImageView.setImageResource(R.mipmap.connect_success)
            dataBinding.rootView.setBackgroundColor(getColor(R.color.color_3ec170))
            dataBinding.stateDes.text = "Connected Successful!"
            dataBinding.superText.isVisible = true
            // If no city is held in memory, it is restored from the JSON stored under
            // "currentChosenCity". When nothing is stored, the method returns here, leaving the
            // row visible without an icon or labels.
            if (MainFragment.currentSSCity.value == null) {
                val json = MMKV.defaultMMKV().decodeString("currentChosenCity")
                if (!json.isNullOrEmpty()) {
                    MainFragment.currentSSCity.value = Gson().fromJson(json, CountryItem::class.java)
                } else {
                    return
                }
            }
            // The icon is looked up by the city name, and by "default_icon" when the name is null.
            dataBinding.superText.setLeftTvDrawableLeft(getDrawable(ServerListUtils.getIconV2(MainFragment.currentSSCity.value?.name
                    ?: "default_icon")))

            // "Fastest Server" shows the name alone with a right value drawn from 300..800. Any
            // other city gets " - " and a number from 1..80 appended, with a right value from
            // 1..500.
            if (MainFragment.currentSSCity.value?.name == "Fastest Server") {
                dataBinding.superText.setLeftString(MainFragment.currentSSCity.value?.name)
                dataBinding.superText.setRightString((300..800).random().toString())
            } else {
                dataBinding.superText.setLeftString(MainFragment.currentSSCity.value?.name + " - " + (1..80).random())
                dataBinding.superText.setRightString((1..500).random().toString())
            }

        } else {
            FireBaseUtils.logEvent("resPaUnconn")
            dataBinding.installTextView.background = getDrawable(R.drawable.result_ad_intall_disconnect_success)
            dataBinding.StateImageView.setImageResource(R.mipmap.disconnect_success)
            dataBinding.rootView.setBackgroundColor(getColor(R.color.color_f38e16))
            dataBinding.stateDes.text = "Disconnect Successfully!"
            // The server row is hidden while not connected, so it cannot be tapped.
            dataBinding.superText.isGone = true
        }

    }

    override fun finish() {
        super.finish()
        // Clearing the flag stops changeState from opening this screen again until something sets
        // the flag.
        MainFragment.isNeedToResultActivity = false
        unifiedNativeAd.value = null
        nativeAdIsShowed = false
    }
}
