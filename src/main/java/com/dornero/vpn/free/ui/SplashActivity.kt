/*
 * Shows a launch screen whose 15-second progress bar also works as a timeout while a launch
 * interstitial ad is requested, then opens MainActivity on a cold start and finishes. onCreate
 * logs analytics events and starts background loads of IP info, settings, servers and ad preloads.
 * onResume starts the animator and requests the ad. Once at least 1500 ms have passed, the
 * animator's update listener and the ad callback can each move the timer to 14500 ms. The
 * animator's end listener then either shows the stored ad and waits for it to close, or navigates
 * directly. MainActivity.isCreate separates cold starts from returns to a running app, and those
 * returns skip most loading and navigation.
 */
package com.dornero.vpn.free.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.dornero.vpn.free.R
import com.dornero.vpn.free.ad.AdCoreCache
import com.dornero.vpn.free.ad.AdCoreR
import com.dornero.vpn.free.ad.AdPosition
import com.dornero.vpn.free.ad.AdRequesterManager
import com.dornero.vpn.free.ad.AdResult
import com.dornero.vpn.free.ad.CallbackListenerForAd
import com.dornero.vpn.free.ad.checkAdIsNotLimit
import com.dornero.vpn.free.ad.loading
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.databinding.ActivitySplashBinding
import com.dornero.vpn.free.net.GetIpIpInfo
import com.dornero.vpn.free.net.GetServers
import com.dornero.vpn.free.net.GetSetting
import com.dornero.vpn.free.net.UpLoadSession
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.ui.fragment.ServerListFragment
import com.dornero.vpn.free.utils.FireBaseUtils
import com.dornero.vpn.free.utils.InstallDay
import com.dornero.vpn.free.utils.ServerListUtils
import com.tencent.mmkv.MMKV
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    /**
     * isCreated is set true in onCreate and cleared in both finish and onDestroy, so it reports
     * whether a splash screen is currently alive.
     */
    companion object {

        private var instance: SplashActivity? = null
        private var isCreated = false

        /**
         * Set at class load and reset in each onCreate; the "ti" events measure whole seconds from
         * this moment.
         */
        private var createTime = System.currentTimeMillis()


        fun isCreated(): Boolean {
            return isCreated
        }

    }

    /**
     * Filled by the launch-ad request callback and read when the animator ends; a non-null value
     * means an interstitial is shown before leaving.
     */
    var adResult: AdResult? = null
    lateinit var dataBinding: ActivitySplashBinding
    var isPaused = false
        private set
    private var jumpToMainActivity = MutableLiveData<Int>()

    /**
     * Makes the update listener's jump to 14500 ms happen at most once per run; startAnimation
     * clears it for each fresh run.
     */
    var isResetDuration: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        isCreated = true
        instance = this
        super.onCreate(savedInstanceState)
        createTime = System.currentTimeMillis()
        ServerListUtils.resetDefaultServer()
        event()
        dataBinding = DataBindingUtil.setContentView<ActivitySplashBinding>(
            this,
            R.layout.activity_splash
        )
        loadDataFromNet()
        // Session upload happens only on a cold start, when MainActivity does not exist yet.
        if (!MainActivity.isCreate) {
            UpLoadSession().send()
        }
    }

    fun event() {
        // The country is resolved once: read from MMKV, and if missing or empty, taken from the
        // device locale and saved, so later launches reuse the first value.
        var country: String? = MMKV.defaultMMKV().decodeString("localCountry", "")
        if (country.isNullOrEmpty()) {
            country = Locale.getDefault().country
            MMKV.defaultMMKV().encode("localCountry", country)
        }
        FireBaseUtils.logEvent("myLaunch")
        // When currentCountryPosition equals "ZZ", the stored country is reported as myIP instead.
        if (SkyApplication.currentCountryPosition == "ZZ") {
            FireBaseUtils.setUserProperty("myIP", country)
        } else {
            FireBaseUtils.setUserProperty("myIP", SkyApplication.currentCountryPosition)
        }
        // A cold start logs myClod and seeds the connection properties; a return to a running
        // MainActivity logs myHot instead.
        if (!MainActivity.isCreate) {
            FireBaseUtils.logEvent("myClod")
            FireBaseUtils.setUserProperty("myCountry", country)
            FireBaseUtils.setUserProperty("myConCountry", "skynet")
            FireBaseUtils.setUserProperty("myConIP", "skynet")
            InstallDay.getInstallDay()
        } else {
            FireBaseUtils.logEvent("myHot")
        }

    }

    /**
     * Linear from 0 to 15000 over 15000 ms, so the animated value equals the play time in
     * milliseconds and maps one-to-one onto the progress bar's max of 15000.
     */
    val animation: ValueAnimator = ObjectAnimator.ofFloat(0.0f, 15000f).apply {
        this.duration = 15000
        this.interpolator = LinearInterpolator()
    }

    fun changeAnimationProgress() {
        // Leaves 500 ms on the timer, so the end listener fires about half a second later; for
        // example, a jump at 4000 ms ends the run near 4500 ms.
        animation.currentPlayTime = 14500L
    }

    override fun onResume() {
        super.onResume()
        isPaused = false

        if (MainActivity.isCreate) {
        MainFragment.needPrintMainAll = false
        ServerListFragment.setNeedPrintServerList(false)
        }

        // onPause cancels the animator, which clears isStarted, so coming back starts a fresh
        // 15-second run from zero.
        if (!animation.isStarted) {
            startAnimation()
        }
        getLaunchAd()
        if (animation.isPaused) {
            animation.resume()
        }
    }

    private fun startAnimation() {
        dataBinding.progressBar.max = 15000
        // A restart from zero begins with only its own listeners, and may be cut short again.
        animation.removeAllListeners()
        animation.removeAllUpdateListeners()
        isResetDuration = false
        animation.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(p0: ValueAnimator) {
                dataBinding.progressBar.progress = (animation.animatedValue as Float).toInt()

                /**
                 * 启动页超时逻辑
                 */
                if (p0.currentPlayTime > 1500) {

                    val adResult = AdCoreCache.getCache(AdPosition.loading)

                    // After 1500 ms there are three cases. A cached ad jumps once. Ads allowed
                    // with nothing cached keep running, up to the full 15 s or until getLaunchAd
                    // jumps. Ads limited with no cache jump once, since no ad is awaited.
                    if (checkAdIsNotLimit(
                            AdPosition.loading
                        ) || adResult != null
                    ) {

                        if (adResult != null && !isResetDuration) {
                            isResetDuration = true
                            changeAnimationProgress()
                        }

                    } else {
                        if (!isResetDuration) {
                            isResetDuration = true
                            changeAnimationProgress()
                        }
                    }
                    return
                }
            }
        })
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {
            }

            override fun onAnimationEnd(p0: Animator) {
                // A paused activity that is already finishing just finishes, with no ad and no
                // navigation.
                if (isPaused && isFinishing) {
                    finish()
                    return
                }

                if (adResult != null) {
                    val bundle = Bundle()
                    // Elapsed time is rounded up to whole seconds, e.g. 2300 ms gives ceil(2.3) =
                    // 3, logged as "3".
                    bundle.putString("ti" ,Math.ceil((System.currentTimeMillis() - createTime) / 1000.0).toInt().toString())
                    adResult?.showInterAd(this@SplashActivity)
                    FireBaseUtils.logEvent("time_myCold" , bundle)
                    adResult?.callback = (object : CallbackListenerForAd {
                        override fun onAdShow(adPosition: AdPosition) =  run {
                            // Clearing the field once shown means a later onAnimationEnd check
                            // finds adResult null and takes the plain navigation branch.
                            adResult = null
                        }

                        override fun onAdClose(adPosition: AdPosition) = run {
                            // 后台返回不应该跳转主页
                            if (SkyApplication.isInBack) {
                                return@run
                            }
                            // Only a cold start launches MainActivity; otherwise the splash just
                            // finishes.
                            if (!MainActivity.isCreate) {
                                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                            }
                            finish()
                        }
                    })
                } else {
                    if (!MainActivity.isCreate) {
                        val bundle = Bundle()
                        bundle.putString("ti" ,Math.ceil((System.currentTimeMillis() - createTime) / 1000.0).toInt().toString())
                        FireBaseUtils.logEvent("time_myCold" , bundle)
                        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    }
                    finish()
                }
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationRepeat(p0: Animator) {
            }

        })
        animation.start()
    }

    /**
     * Stores the ad and enforces at least 1500 ms of splash. If 1500 ms have already played, it
     * jumps at once; at 600 ms it waits the remaining 900 ms and then jumps.
     */
    private fun getLaunchAd() = AdRequesterManager.request(
        loading,
        this@SplashActivity
    ) {
        this@SplashActivity.adResult = it
        if (animation.currentPlayTime >= 1500L) {
            changeAnimationProgress()
            return@request
        }
        lifecycleScope.launch {
            // coroutineScope suspends until the IO delay child completes, so
            // changeAnimationProgress runs on the main thread only after the wait.
            coroutineScope {
                launch(Dispatchers.IO) {
                    delay(1500L - animation.currentPlayTime)
                }
            }
            changeAnimationProgress()
        }
    }

    /**
     * 从网络加载必要数据
     */
    private fun loadDataFromNet() = MainScope().launch {

        // Four children run concurrently in MainScope, not in lifecycleScope. The ad preload runs
        // on every launch, and the other three run only on a cold start.
        launch {
            if (!MainActivity.isCreate) {
                GetIpIpInfo().getIp()
            }
        }

        launch {
            AdCoreR().preLoadAd(true , this@SplashActivity)
        }

        launch {
            if (!MainActivity.isCreate) {
                // Settings are fetched first and their result is passed straight into
                // resetGoogleAd.
                AdCoreR().resetGoogleAd(GetSetting().getSetting())
            }
        }

        launch {
            if (!MainActivity.isCreate) {
                GetServers().getServer()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
        if (animation.isRunning) {
            // Listeners are removed before cancel because cancel triggers onAnimationEnd, which
            // would otherwise show the ad or navigate while the activity is paused.
            animation.removeAllListeners()
            animation.cancel()
        }
    }

    override fun finish() {
        super.finish()
        // Clears the flag as soon as finishing begins, before onDestroy runs.
        isCreated = false
    }

    /**
     * Back presses are ignored, so the splash can only be left through the animator's end
     * listener.
     */
    override fun onBackPressed() {}

    override fun onDestroy() {
        super.onDestroy()
        isCreated = false
        instance = null
    }

}
