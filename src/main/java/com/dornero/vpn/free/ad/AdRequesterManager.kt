/*
 * Loads one ad for a placement by trying a list of candidate ad units in order until one loads,
 * the cap check fails, or the list runs out. request marks the AdPositionState as busy and passes
 * the list to send. send returns a cached ad at once, or takes the first candidate and races its
 * load against a timeout job. A failure or a timeout goes to loadNext, which calls send again with
 * the shorter list. loadAd chooses AdMob or MAX, and interstitial or native, by platform and
 * position, turning each SDK callback into a suspending call; every path ends in callResult, which
 * clears the busy flag and runs the block stored on the state.
 */
package com.dornero.vpn.free.ad

import android.app.Activity
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.bean.AdItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resume

/**
 * Keeps no fields of its own; the busy flag and the result callback for each placement live on the
 * AdPositionState passed in.
 */
object AdRequesterManager {
 
    /**
     * The block is stored before the busy check. A second call while a request is running
     * therefore replaces the first caller's callback, so only the latest block gets the result,
     * and it starts no new load. logFlag and logTag only produce log lines when logFlag is not 1,
     * which the defaults avoid.
     */
    fun request(adPosition: AdPositionState, activity: Activity, logFlag: Int = 1, logTag: Int = 2, block: ((AdResult?) -> Unit)? = null){
        if (logFlag != 1){
            Timber.e("$logFlag  --->$logTag")
        }
        adPosition.block = block
        if (adPosition.isRequesting.get()){
            return
        }
        if (logFlag != 1){
            Timber.e("$logFlag  --->$logTag")
        }
        // The flag is set before the list is fetched, so any call arriving from here on only swaps
        // the callback.
        adPosition.isRequesting.set(true)
        val ads = AdCoreR().getAd(adPosition.position)
        if (logFlag != 1){
            Timber.e("$logFlag  --->$logTag")
        }
        send(adPosition,ads,activity,logFlag,logTag)
    }

    /**
     * Runs one step of the chain. The same mutable list is passed from step to step and each step
     * removes its head, so candidates are tried in the order getAd returned them, each at most
     * once per request.
     */
    private fun send(state: AdPositionState,list :MutableList<AdItem>,activity: Activity, logFlag: Int = 1, logTag: Int = 2){
        if (logFlag != 1){
            Timber.e("$logFlag  --->$logTag")
        }
        if (logFlag != 1){
            Timber.e("$logFlag  --->$logTag")
        }

        //首先判断是否达到当天上限
        if (!checkAdIsNotLimit(state.position)){
            // When checkAdIsNotLimit returns false, the request ends with a null result before any
            // cache lookup or network load.
            callResult(state,null)
            return
        }
        //拥有缓存
        val adResultFromCache = AdCoreCache.getCache(state.position)
        // A cached ad for the position is reported directly and the candidate list is left
        // untouched.
        if (adResultFromCache != null){

            Timber.e("${state.position.name}  存在缓存 广告id=${adResultFromCache.id} 广告优先级${adResultFromCache.priority}")
            callResult(state,adResultFromCache)
            return
        }

        //发起请求
        MainScope().launch{
            // Each step creates a fresh MainScope, so the coroutine runs on the main thread and
            // nothing here cancels it when the activity goes away. An empty list ends the request
            // with null.
            if (list.isEmpty()){
                callResult(state,null)
                return@launch
            }
            val removeFirst = list.removeAt(0)
            Timber.e("${state.position.name}  开始请求 广告id=${removeFirst.id} 广告优先级${removeFirst.priority}")
            // The timeout starts before the load, so the two run at the same time and whichever
            // finishes first decides how this step moves on.
            val timeOutJob = launchTimeOut(removeFirst,state,list,activity)
            // Suspends until the SDK callback resumes with an AdResult or with null.
            val result = loadAd(removeFirst, state.position, activity)
            if (result != null) {
                //请求成功
                // If the timeout has already fired, it has already called loadNext, so a late ad
                // stays in the cache but is not reported a second time.
                if (timeOutJob.isCompleted) return@launch
                // Cancelling the pending delay stops the timeout from calling loadNext after
                // success has already been reported.
                timeOutJob.cancel()
                Timber.e("${state.position.name}  请求成功 获取到广告  广告id=${removeFirst.id} 广告优先级${removeFirst.priority}")
                callResult(state,result)
            }else{
                // If the timeout has already fired, it has already moved on to the next candidate,
                // so a late failure must not start a second branch of the chain.
                if (!timeOutJob.isCompleted){
                    Timber.e("${state.position.name}  请求失败 广告id=${removeFirst.id} 广告优先级${removeFirst.priority}")
                    loadNext(state,list,activity)
                }
                timeOutJob.cancel()
            }
        }
    }

    /**
     * Called after a failure or a timeout. If a cached ad now exists for the position, for example
     * a late success from a candidate that timed out, the chain stops and reports null rather than
     * the cached ad. Otherwise it goes on with the remaining list, or reports null when the list
     * is empty.
     */
    private fun loadNext(adPosition: AdPositionState,list :MutableList<AdItem>,activity: Activity) {
        val cache = AdCoreCache.getCache(adPosition.position)
        if (cache != null){
            Timber.e("${adPosition.position.name}  存在缓存 广告id=${cache.id} 广告优先级${cache.priority}")
            callResult(adPosition,null)
            return
        }
        if (list.isEmpty()){
            callResult(adPosition,null)
            return
        }
        send(adPosition,list,activity)
    }

    /**
     * A zero timeOut is replaced with 10 on the AdItem itself, so that candidate keeps 10
     * afterwards. The value is in seconds: a timeOut of 5 gives delay(5000).
     */
    private fun launchTimeOut(adItem: AdItem, adPosition: AdPositionState, list :MutableList<AdItem>,activity: Activity): Job {
         return MainScope().launch {
             if (adItem.timeOut == 0){
                 adItem.timeOut = 10
             }
             delay(adItem.timeOut*1000L)
             // delay throws when cancelled while waiting; this check also keeps a cancelled job
             // from calling loadNext.
             if (isActive){
                 Timber.e("${adPosition.position.name}  ${adItem.timeOut}超时 进行下次请求")
                 loadNext(adPosition, list,activity)
             }
        }
    }

    /**
     * The busy flag is cleared before the callback runs, so the block may start a new request for
     * the same state. The block stays attached to the state after it has been called.
     */
    private fun callResult(adPosition: AdPositionState, result: AdResult?, logFlag: Int = 1, logTag: Int = 2, onDone: (() -> Unit)? = null){
        adPosition.isRequesting.set(false)
        if (logFlag != 1){
            Timber.e("$logFlag  --->$logTag")
        }
        if (logFlag != 1){
            Timber.e("$logFlag  --->$logTag")
        }
        adPosition.block?.invoke(result)
        if (logFlag != 1){
            Timber.e("$logFlag  --->$logTag")
        }
        if (logFlag != 1){
            Timber.e("$logFlag  --->$logTag")
        }
    }

    /**
     * An empty platForm is treated as admob, and any other value goes to MAX. The loading, connect
     * and mainBack positions get interstitials and all other positions get native ads. For
     * example, platForm "max" with connect goes to loadByMaxForInter, while "" with any other
     * position goes to loadByAdmobForNative.
     */
    internal suspend fun loadAd(item: AdItem, position: AdPosition, activity: Activity): AdResult?{
        if (item.platForm == "admob" || item.platForm == ""){
            if (position == AdPosition.loading || position == AdPosition.connect || position == AdPosition.mainBack){
               return  loadByAdmobForInter(item,position)
            }
            return loadByAdmobForNative(item,position)
        }
        if (position == AdPosition.loading || position == AdPosition.connect || position == AdPosition.mainBack){
            return  loadByMaxForInter(item,position,activity)
        }
        return loadByMaxForNative(item,position,activity)
    }

    /**
     * On load, the native result is stamped with createTime and, unless the position is loading,
     * added to AdCoreCache before the waiting coroutine resumes. A load failure resumes with null.
     * The MAX loader is built with the activity.
     */
    private suspend fun loadByMaxForNative(item: AdItem, position: AdPosition, activity: Activity) =
        suspendCancellableCoroutine<AdResult?> { awakable ->
            val adResult = AdResult(position)
            val maxNativeAdLoader = MaxNativeAdLoader(item.id, activity)
            maxNativeAdLoader.setNativeAdListener(object : AdResult.MaxNAdEventListener(adResult) {
                override fun onNativeAdLoadFailed(s: String?, maxError: MaxError?) {
                    awakable.resume(null)
                }

                override fun onNativeAdLoaded(maxNativeAdView: View?, maxAd: MaxAd) {
                    adResult.createTime = System.currentTimeMillis()
                    adResult.maxNativeAdView = maxNativeAdView
                    adResult.maxAd = maxAd
                    adResult.platForm = "max"
                    adResult.id = item.id
                    adResult.priority = item.priority
                    adResult.platForm = item.platForm
                    //非加载广告加入缓存
                    if (position != AdPosition.loading){
                        AdCoreCache.addCache(adResult)
                    }
                    awakable.resume(adResult)
                }

            })
            maxNativeAdLoader.loadAd()
        }

    /**
     * The result object is created only inside onAdLoaded and holds the MaxInterstitialAd
     * instance; its platForm ends as "max". Unlike the native paths, no createTime is set here.
     */
    private suspend fun loadByMaxForInter(item: AdItem, position: AdPosition, activity: Activity) =
        suspendCancellableCoroutine<AdResult?> { awakable ->
            val interstitialAd = MaxInterstitialAd(item.id, activity)
            interstitialAd.loadAd()
            interstitialAd.setListener(object : AdResult.MaxIAdEventListener(position) {
                override fun onAdLoaded(maxAd: MaxAd?) {
                    val adResult = AdResult(position)
                    adResult.id = item.id
                    adResult.priority = item.priority
                    adResult.platForm = item.platForm
                    adResult.position = position
                    adResult.platForm = "max"
                    adResult.maxAd = maxAd
                    adResult.maxInterstitialAd = interstitialAd
                    if (position != AdPosition.loading){
                        AdCoreCache.addCache(adResult)
                    }
                    awakable.resume(adResult)
                }

                override fun onAdLoadFailed(s: String?, maxError: MaxError?) {
                    awakable.resume(null)
                }

            })
        }

    /**
     * Uses the application context rather than the activity. Failure is reported through the
     * onAdFailedToLoad hook set on the result, whose listener is attached to the loader. Success
     * arrives in forNativeAd, which fills that same result object, caches it unless the position
     * is loading, and resumes.
     */
    private suspend fun loadByAdmobForNative(item: AdItem, position: AdPosition) =
        suspendCancellableCoroutine<AdResult?> { awakable ->
            val admobAdResult = AdResult(position)
            admobAdResult.onAdFailedToLoad = {
                Timber.e(
                    "AdapterName: ${position.name}  ${it.message} adItem.priority=${item.priority}",
                )
                awakable.resume(null)
            }
            AdLoader.Builder(SkyApplication.instance, item.id)
                .forNativeAd {
                    Timber.e(
                        "${position.name} Banner adapter class name:  ${it.responseInfo.mediationAdapterClassName}",
                    )
                    admobAdResult.createTime = System.currentTimeMillis()
                    admobAdResult.unifiedNativeAd = it
                    admobAdResult.id = item.id
                    admobAdResult.priority = item.priority
                    admobAdResult.platForm = item.platForm
                    //非加载广告加入缓存
                    if (position != AdPosition.loading){
                        AdCoreCache.addCache(admobAdResult)
                    }
                    awakable.resume(admobAdResult)
                }
                .withAdListener(admobAdResult.listener)
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(AdRequest.Builder().build())
        }

    /**
     * Loads through InterstitialAd.load with the application context. Success wraps the
     * InterstitialAd in a new AdResult and caches it unless the position is loading; failure logs
     * the error and its response info, then resumes with null. No createTime is set on this path.
     */
    private suspend fun loadByAdmobForInter(item: AdItem, position: AdPosition) =
        suspendCancellableCoroutine<AdResult?> { awakable ->
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(SkyApplication.instance,
                item.id, adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(p0: InterstitialAd) {
                        Timber.e(
                            "AdapterName:${position.name} Banner adapter class name:  ${p0.responseInfo.mediationAdapterClassName}",                    )
                        val adResult = AdResult(position)
                        adResult.id = item.id
                        adResult.priority = item.priority
                        adResult.platForm = item.platForm
                        adResult.position = position
                        adResult.interstitialAd = p0
                        //非加载广告加入缓存
                        if (position != AdPosition.loading){
                            AdCoreCache.addCache(adResult)
                        }
                        awakable.resume(adResult)
                    }

                    override fun onAdFailedToLoad(p0: LoadAdError) {
                        Timber.e("${position.name} ${p0.message} adItem.priority=${item.priority}")
                        val responseInfo = p0.responseInfo
                        Timber.e("${position.name} $responseInfo   adItem.priority=${item.priority}")
                        awakable.resume(null)
                    }
                })
        }
}
