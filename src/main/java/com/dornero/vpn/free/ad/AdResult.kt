/*
 * Wraps one loaded ad for an AdPosition and turns the ad SDKs' callbacks into shared bookkeeping:
 * show and click counts in AdConfigS, Firebase events and user properties, removal from
 * AdCoreCache, and notices to a CallbackListenerForAd. Google interstitials go through
 * showInterAd, which installs a full-screen callback before showing. Google native ads report
 * through listener and are bound to views by registerView. MAX interstitials use
 * MaxIAdEventListener, which is itself an AdResult. Each show path calls AdCoreCache.removeAd
 * before callback.onAdShow, and the bundle getter tags every logged event with a label that
 * depends on the position.
 */
package com.dornero.vpn.free.ad

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.github.shadowsocks.bg.BaseService
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.dornero.vpn.free.bean.AdItem
import com.dornero.vpn.free.ui.MainActivity
import com.dornero.vpn.free.ui.fragment.MainFragment
import com.dornero.vpn.free.utils.FireBaseUtils
import com.tencent.mmkv.MMKV
import timber.log.Timber

open class AdResult(
        var position: AdPosition
) : AdItem() {

    var maxNativeAdView: View? = null
    /**
     * Counts clicks on this instance only; the interstitial click handlers set the MMKV
     * double-click flag once it reaches 2.
     */
    var clickTimes = 0

    var maxAd: MaxAd? = null
    var maxInterstitialAd: MaxInterstitialAd? = null
    /**
     * Gets onAdShow after the cache removal and onAdClose on dismissal, both with position; when
     * null, no one is notified.
     */
    var callback: CallbackListenerForAd? = null
    /**
     * Called by listener when the Google native ad fails to load.
     */
    var onAdFailedToLoad: ((LoadAdError) -> Unit)? = null


    /**
     * Captures the time and the connected server's ip and short name when the result is built;
     * with no connected country, both become skynet.
     */
    init {
        createTime = System.currentTimeMillis()
        currentIp = MainFragment.currentConnectedCountry?.ip ?: "skynet"
        currentCountry = MainFragment.currentConnectedCountry?.shortName ?: "skynet"
    }


    fun showInterAd(activity: FragmentActivity,
                    s: Int = 1,
                    e: Int = 2,
                    method: (() -> Unit)? = null

    ) {


        if (s != 1) {
            Timber.e(s.toString() + "  --->" + e, method?.invoke())
        }
        if (s != 1) {
            Timber.e(s.toString() + "  --->" + e, method?.invoke())
        }
        // The callback is installed before show so that this display's show and dismiss events are
        // already handled; when interstitialAd is null, nothing is shown or installed.
        setCallBack()
        this.interstitialAd?.apply {
            show(activity)
            FireBaseUtils.logEvent("adinterstitial1", bundle)

        }
    }

    private fun setCallBack(
            s: Int = 1,
            e: Int = 2,
            method: (() -> Unit)? = null
    ) {
        if (s != 1) {
            Timber.e(s.toString() + "  --->" + e, method?.invoke())
        }
        this.interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                super.onAdClicked()
                AdConfigS.updateClickTimes(position.name)

                FireBaseUtils.logEvent("adinterstitial3", bundle)
                // For example, the first click makes clickTimes 1 and sets no flag; the second
                // makes it 2 and stores the flag with the current time; later clicks refresh that
                // time.
                clickTimes += 1
                if (clickTimes >= 2) {
                    MMKV.defaultMMKV().encode("doubleClickStr", true)
                    MMKV.defaultMMKV().encode("doubleClickTime", System.currentTimeMillis())
                }


            }

            override fun onAdDismissedFullScreenContent() {
                callback?.onAdClose(position)
            }

            override fun onAdFailedToShowFullScreenContent(p0: AdError) {}

            override fun onAdImpression() {

            }

            override fun onAdShowedFullScreenContent() {

                // User properties are set before the event is logged so that they apply to it.
                FireBaseUtils.setUserProperty("adIP", currentIp)
                FireBaseUtils.setUserProperty("adCountry", currentCountry)
                FireBaseUtils.logEvent("adinterstitial2", bundle)
                AdConfigS.updateShowTimes(position.name)
                Timber.e("${position.name}  广告展示了 id==${id}   优先级=${priority}  已展示次数 + ${AdConfigS.getShowTimes(position.name)}")

                // The result is passed to AdCoreCache.removeAd only after it is displayed; the
                // caller is notified last.
                AdCoreCache.removeAd(this@AdResult)
                callback?.onAdShow(position)
            }


        }
    }


    /**
     * On the Google native path, the impression is what counts a show, removes the result from the
     * cache and notifies the callback; clicks are counted but do not feed the double-click flag.
     */
    val listener = object : AdListener() {
        override fun onAdImpression() {
            FireBaseUtils.setUserProperty("adIP", currentIp)
            FireBaseUtils.setUserProperty("adCountry", currentCountry)
            FireBaseUtils.logEvent("adnative2", bundle)
            AdConfigS.updateShowTimes(position.name)
            Timber.e("${position.name}  广告展示了 id==${id} 优先级=${priority} 已展示次数${AdConfigS.getShowTimes(position.name)}")
            AdCoreCache.removeAd(this@AdResult)
            callback?.onAdShow(position)
        }

        override fun onAdClicked() {
            AdConfigS.updateClickTimes(position.name)

            FireBaseUtils.logEvent("adnative3", bundle)
        }

        override fun onAdFailedToLoad(p0: LoadAdError) {
            this@AdResult.onAdFailedToLoad?.invoke(p0)
        }

        override fun onAdClosed() {
            callback?.onAdClose(position)
        }

    }


    /**
     * Builds a fresh Bundle on every read, with key s chosen by position: loading depends on
     * MainActivity.isCreate, and connect on whether MainFragment.state is Connecting; mainBack,
     * home and result get fixed labels, and any other position yields an empty bundle.
     */
    val bundle: Bundle
        get() {
            val bundle = Bundle()
            if (position == AdPosition.loading) {
                if (MainActivity.isCreate) {
                    bundle.putString("s", "myHot")
                } else {
                    bundle.putString("s", "myClod")
                }
            }
            if (position == AdPosition.connect) {
                if (MainFragment.state.value == BaseService.State.Connecting) {
                    bundle.putString("s", "conn")
                } else {
                    bundle.putString("s", "unConn")
                }
            }
            if (position == AdPosition.mainBack) {
                bundle.putString(
                        "s",
                        "goBack"
                )
            }
            if (position == AdPosition.home) {
                bundle.putString(
                        "s",
                        "myHome"
                )
            }

            if (position == AdPosition.result) {
                bundle.putString(
                        "s",
                        "resPa"
                )
            }
            return bundle
        }

    /** 打点和注册view */
    fun registerView(adview: NativeAdView, view: MediaView?, iconView: ImageView, titleView: TextView, descriptionView: TextView, installView: TextView) {


        // Logs before binding, then fills each asset view from unifiedNativeAd and assigns its
        // role; setNativeAd comes last so that the NativeAdView already knows its asset views when
        // the ad is attached.
        FireBaseUtils.logEvent("adnative1", bundle)
        iconView.setImageDrawable(unifiedNativeAd?.icon?.drawable)
        descriptionView.text = unifiedNativeAd?.body
        titleView.text = unifiedNativeAd?.headline
        installView.text = unifiedNativeAd?.callToAction
        view?.mediaContent = unifiedNativeAd?.mediaContent
        adview.headlineView = titleView
        adview.bodyView = descriptionView
        adview.mediaView = view
        adview.callToActionView = installView
        adview.iconView = iconView
        adview.setNativeAd(unifiedNativeAd)
    }


    /**
     * This listener is itself an AdResult, so the same object is cached, counted and passed to
     * AdCoreCache.removeAd.
     */
    open class MaxIAdEventListener(


            /** 广告位 */
            private var adPosition: AdPosition

    ) : AdResult(adPosition), MaxAdListener {


        override fun onAdLoaded(ad: MaxAd?) {
        }

        /**
         * Does the same show bookkeeping as the Google interstitial callback, and removes this
         * listener object itself from the cache.
         */
        override fun onAdDisplayed(ad: MaxAd?) {
            FireBaseUtils.setUserProperty("adIP", currentIp)
            FireBaseUtils.setUserProperty("adCountry", currentCountry)
            FireBaseUtils.logEvent("adinterstitial2", bundle)
            AdConfigS.updateShowTimes(position.name)
            Timber.e("${position.name}  广告展示了 id==${id}   优先级=${priority}  已展示次数 + ${AdConfigS.getShowTimes(position.name)}")

            AdCoreCache.removeAd(this@MaxIAdEventListener)
            callback?.onAdShow(position)
        }

        override fun onAdHidden(ad: MaxAd?) {
            callback?.onAdClose(position)
        }

        /**
         * Counts clicks on this instance with the same double-click rule as setCallBack.
         */
        override fun onAdClicked(ad: MaxAd?) {
            AdConfigS.updateClickTimes(position.name)

            FireBaseUtils.logEvent("adinterstitial3", bundle)
            clickTimes += 1
            if (clickTimes >= 2) {
                MMKV.defaultMMKV().encode("doubleClickStr", true)
                MMKV.defaultMMKV().encode("doubleClickTime", System.currentTimeMillis())
            }
        }

        override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {

        }

        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {

        }
    }

    /**
     * Is not an AdResult; it sends native click counts and the adnative3 event to the wrapped
     * result's position and bundle, and leaves that result's clickTimes unchanged.
     */
    open class MaxNAdEventListener(private var adResult: AdResult) : MaxNativeAdListener() {
        override fun onNativeAdClicked(ad: MaxAd?) {
            AdConfigS.updateClickTimes(adResult.position.name)

            FireBaseUtils.logEvent("adnative3", adResult.bundle)
        }
    }


}
