/*
 * Main screen of the VPN client: it binds to the Shadowsocks background service, shows that
 * service's state and traffic, and starts or stops connections when the connect button is tapped.
 * A tap while not connected posts an event to currentEvent. That event's observer saves the chosen
 * country and launches the VPN permission contract. The permission callback then resets
 * per-attempt flags, requests ads and runs connectForServer in a job that can be cancelled. A tap
 * while connected waits two seconds, may show a cached interstitial, then stops the service. The
 * companion flags and LiveData are static, so they outlive any one view and decide when
 * ResultActivity opens.
 */
package com.dornero.vpn.free.ui.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.BaseService.State.Connected
import com.github.shadowsocks.bg.BaseService.State.Stopped
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.StartService
import com.google.gson.Gson
import com.kongzue.dialogx.dialogs.CustomDialog
import com.dornero.vpn.free.R
import com.dornero.vpn.free.ad.AdCoreCache
import com.dornero.vpn.free.ad.AdCoreR
import com.dornero.vpn.free.ad.AdPosition
import com.dornero.vpn.free.ad.AdRequesterManager
import com.dornero.vpn.free.ad.CallbackListenerForAd
import com.dornero.vpn.free.ad.checkAdIsNotLimit
import com.dornero.vpn.free.ad.connect as connectPosition
import com.dornero.vpn.free.ad.result
import com.dornero.vpn.free.adapter.TrafficAdapter
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.bean.CountryItem
import com.dornero.vpn.free.bean.CountryX
import com.dornero.vpn.free.databinding.FragmentMainBinding
import com.dornero.vpn.free.ui.ResultActivity
import com.dornero.vpn.free.utils.FireBaseUtils
import com.dornero.vpn.free.utils.SPUtils
import com.dornero.vpn.free.utils.ServerListUtils
import java.math.BigDecimal
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class MainFragment : Fragment(), ShadowsocksConnection.Callback {
    lateinit var binding: FragmentMainBinding
    /**
     * Holds the running connectForServer job so stopConnect can cancel an attempt that is still
     * connecting.
     */
    var connectToServerScope: Job? = null
    var isCancelToConnect = false
    /**
     * Set by onPause, onResume and onHiddenChanged; getHomeAd returns early while it is true, so
     * no ad is bound to a view the user cannot see.
     */
    var isPaused = false
        private set

    /**
     * These three flags and startConnectTime are reset at the start of each connect attempt in the
     * vpnPermission callback.
     */
    var isGetFastServerSuccess = false
    var isGetAdminSuccess = false
    var isPrintConnectSuccess = false
    var startConnectTime = 0L
    /**
     * Latest stats from trafficUpdated, sampled once a second by handler to feed the chart.
     */
    var currentTrafficStats: TrafficStats = TrafficStats()
    private var connection =
        ShadowsocksConnection(true)
    var showConnectErrorDialog: CustomDialog? = null
    val trafficLists = ArrayList<Long>()
    var connectType = "myHome"

    /**
     * Starts the service through the StartService contract; a refusal only shows a toast.
     */
    fun connect() {
        connect.launch(null)
    }

    val trafficAdapter: TrafficAdapter by lazy { TrafficAdapter(trafficLists) }

    /**
     * Fills the chart with 28 zero samples so the list keeps a fixed length. handler's removeAt(0)
     * relies on it never being empty.
     */
    init {
        var count = 0
        do {
            trafficLists.add(0)
            count++
        } while (count < 28)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        isPaused = hidden
        if (!hidden) {
            FireBaseUtils.logEvent("myHome")
            AdCoreR().preLoadAd(false, requireActivity())
            // When the home slot is over its limit the ad view is hidden. Otherwise a new ad is
            // bound only if at least homeAdShowDelay ms (10 s) have passed since the last one.
            if (!checkAdIsNotLimit(AdPosition.home)) {
                binding.adView.visibility = View.GONE
            } else if (System.currentTimeMillis() - homeAdShowTimes >= homeAdShowDelay) {
                getHomeAd()
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // A tab hidden behind another stays paused; onHiddenChanged logs and shows it when shown.
        if (isHidden) return
        isPaused = false
        // createIntent clears this flag while the system VPN dialog is open, so returning from
        // that dialog does not log the home event a second time.
        if (needPrintMainAll) {
            FireBaseUtils.logEvent("myHome")
        }
        needPrintMainAll = true
        AdCoreR().preLoadAd(false, requireActivity())

        if (!checkAdIsNotLimit(AdPosition.home)) {
            binding.adView.visibility = View.GONE
        } else if (System.currentTimeMillis() - homeAdShowTimes >= homeAdShowDelay) {
            getHomeAd()
        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    companion object {
        /**
         * Companion state is static, so it survives view re-creation and is reachable from code
         * outside this fragment.
         */
        var currentConnectedCountry: CountryX? = null
        var currentStatus = BaseService.State.Idle
        /**
         * Minimum gap between home ad bindings, in milliseconds (10 seconds).
         */
        const val homeAdShowDelay = 10 * 1000
        var needPrintMainAll = true
        var isRequestVPNPermission = false
        var isReconnect = false
        var needShowConnectAd = false
        var onAdClick = false

        var onAdLeftApplication = false
        var stateListener: ((BaseService.State) -> Unit)? = null
        val state = MutableLiveData<BaseService.State>(BaseService.State.Idle)
        val currentSSCity = MutableLiveData<CountryItem>()
        val currentEvent = MutableLiveData<Int>()
        val showResultActivity = MutableLiveData<Int>()
        var isNeedToResultActivity = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_main,
            container,
            false
        )
        initView()
        initData()
        initObserve()
        return binding.root
    }

    /**
     * Has an effect only in the Connecting or Stopping state. Connecting cancels the connect job
     * and marks the attempt cancelled. Stopping cancels the delayed disconnect coroutine and stops
     * the service at once, flagging the result page.
     */
    fun stopConnect() {
        if (state.value == BaseService.State.Connecting) {
            changeState(BaseService.State.Idle)
            isCancelToConnect = true
            connectToServerScope?.cancel()
        }
        if (state.value == BaseService.State.Stopping) {
            closeScope?.cancel()
            onAdLeftApplication = false
            onAdClick = false
            Core.stopService()
            isNeedToResultActivity = true
        }
    }

    private fun initObserve() {
        // Opens ResultActivity at most once per flagged connect or disconnect. It is skipped while
        // an ad has taken the user away or while the app is in the background. The service must
        // also have reached Connected or Stopped; clearing isNeedToResultActivity stops a second
        // launch.
        showResultActivity.observe(viewLifecycleOwner) {
            if (it == null) {
                return@observe
            }
            Timber.e("connect   onAdLeftApplication===${onAdLeftApplication}")
            if (onAdLeftApplication) {
                return@observe
            }
            if (onAdClick) {
                return@observe
            }
            if (!SkyApplication.isInBack) {
                if (isNeedToResultActivity && (state.value == Connected || state.value == Stopped)) {
                    val intent = Intent(activity, ResultActivity::class.java)
                    startActivity(intent)
                    isNeedToResultActivity = false
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The chosen country is stored as JSON under "currentSScity". When nothing is stored, the
        // "Fastest Server" entry is used, which later reports "sky" as its event tag.
        val cache = SPUtils.getInstance("decrypt")
        if (cache.getString("currentSScity", "").isNullOrEmpty()) {
            currentSSCity.value = CountryItem("Fastest Server")
        } else {
            currentSSCity.value =
                Gson().fromJson(
                    cache.getString("currentSScity", ""),
                    CountryItem::class.java
                )
        }
        currentSSCity.observe(viewLifecycleOwner) {
            binding.countryName.text = it.name
            binding.countryIcon.setImageResource(ServerListUtils.getIconV2(it.name))
        }
        // LiveData delivers its last value again to a new observer. Resetting the value to -1
        // once handled stops a re-created view from connecting again without a tap.
        currentEvent.observe(viewLifecycleOwner) { event ->
            if (event <= 0) return@observe
            currentEvent.value = -1
            val country = currentSSCity.value
            country?.let {
                // When a tunnel is already up it is stopped first, and isReconnect marks that this
                // stop is part of switching servers.
                if (state.value == Connected) {
                    isReconnect = true
                    Core.stopService()
                }
                Timber.e(Gson().toJson(currentSSCity.value))
                // Event 1 counts as a choice from the list; any other positive event, such as the
                // button's 2, counts as home.
                connectType = if (event == 1) {
                    "myList"
                } else {
                    "myHome"
                }

                vpnPermission.launch(null)
                val cache = SPUtils.getInstance("decrypt")
                cache.put("currentSScity", Gson().toJson(country))
            }
        }
    }

    /**
     * The lambda receives true when permission was refused (see parseResult). It logs the attempt,
     * gives up with a toast on refusal or when there is no network, and otherwise starts a fresh
     * attempt.
     */
    private val vpnPermission =
        registerForActivityResult(MainFragment.RequestVPNPermission()) { denied: Boolean ->
            var bundle = Bundle()
            if (currentSSCity.value != null) {
                if (currentSSCity.value!!.name == "Fastest Server") {
                    bundle.putString("t", "sky")
                } else {
                    bundle.putString("t", currentSSCity.value!!.shortName)
                }
                bundle.putString("s", connectType)
            }
            FireBaseUtils.logEvent("ConnAll", bundle)
            if (denied) {
                changeState(BaseService.State.Idle)
                Toast.makeText(
                    activity,
                    R.string.vpn_permission_denied,
                    Toast.LENGTH_LONG
                ).show()
                return@registerForActivityResult
            }
            if (!ServerListUtils.isNetWorkConnected()) {
                changeState(BaseService.State.Idle)
                Toast.makeText(activity, R.string.network_is_unavailable, Toast.LENGTH_SHORT)
                    .show()
                return@registerForActivityResult
            }
            bundle = Bundle()
            if (currentSSCity.value != null) {
                if (currentSSCity.value!!.name == "Fastest Server") {
                    bundle.putString("t", "sky")
                } else {
                    bundle.putString("t", currentSSCity.value!!.shortName)
                }
                bundle.putString("s", connectType)
            }
            FireBaseUtils.logEvent("Conn", bundle)
            // Every per-attempt flag is reset before the ad requests and the server job start.
            // Stale values from a previous attempt would otherwise change when the result page or
            // ads appear.
            MainScope().launch {
                changeState(BaseService.State.Connecting)
                isCancelToConnect = false
                onAdLeftApplication = false
                onAdClick = false
                needShowConnectAd = true
                isNeedToResultActivity = true
                isGetFastServerSuccess = false
                isGetAdminSuccess = false
                isPrintConnectSuccess = false
                startConnectTime = System.currentTimeMillis()
                getConnectAd()
                loadResultAd()
                currentSSCity.value?.let {
                    // The job runs in the fragment's lifecycleScope, so it ends with the fragment,
                    // and stopConnect can cancel it through connectToServerScope.
                    connectToServerScope = lifecycleScope.launch {
                        connectForServer(it, scope = this)
                    }
                }
            }
        }

    private val connect = registerForActivityResult(StartService()) { denied: Boolean ->
        if (denied) {
            Toast.makeText(
                activity,
                resources.getString(R.string.vpn_permission_denied),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * Time of the last home ad binding, in epoch milliseconds. 0 lets the first check pass at
     * once.
     */
    private var homeAdShowTimes = 0L //广告已经展示的时间

    private fun initData() {
        changeState(BaseService.State.Idle)
        // Each new view binds to the service here; onDestroyView unbinds it.
        connection.connect(requireActivity(), this)
        binding.connectView.setOnClickListener {
            // Taps are ignored during transitions so a second tap cannot start a parallel connect
            // or disconnect.
            if (state.value == BaseService.State.Connecting || state.value == BaseService.State.Stopping) {
                return@setOnClickListener
            }
            if (state.value == BaseService.State.Connected) {
                closeScope = MainScope().launch {
                    changeState(BaseService.State.Stopping)
                    // The two-second wait runs off the main thread inside a coroutine stored in
                    // closeScope. stopConnect can cancel it and stop the service right away.
                    withContext(Dispatchers.IO) {
                        delay(2000)
                    }
                    isNeedToResultActivity = true
                    onAdLeftApplication = false
                    onAdClick = false
                    val disConnectAd = AdCoreCache.getCache(AdPosition.connect)
                    // A view destroyed meanwhile (a rotation) has no activity to show the ad on;
                    // the service is stopped all the same.
                    if (!SkyApplication.isInBack && isAdded) {
                        disConnectAd?.showInterAd(requireActivity())
                        disConnectAd?.callback = (object : CallbackListenerForAd {
                            override fun onAdClose(adPosition: AdPosition) {
                                if (isNeedToResultActivity) {
                                    val intent = Intent(activity, ResultActivity::class.java)
                                    this@MainFragment.startActivity(intent)
                                    isNeedToResultActivity = false
                                }
                            }
                        })
                    }
                    Core.stopService()
                    val bundle = Bundle()
                    // Connected time rounded up to ten-minute units. For example, 25 minutes is
                    // 1,500,000 ms, which divided by 600,000 gives 2.5, sent as "3".
                    bundle.putString(
                        "ti",
                        ceil((System.currentTimeMillis() - startConnectTime) / (1000.0 * 60 * 10)).toInt()
                            .toString()
                    )
                    FireBaseUtils.logEvent("unConn", bundle)
                }

            } else {
                // Routes a tap through the same currentEvent path as a country choice, tagged as a
                // home connect.
                currentEvent.value = 2
            }
        }
    }

    var closeScope: Job? = null

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        changeState(state, msg)
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        // The service reports its state as an index into BaseService.State. A RemoteException
        // falls back to Idle.
        val state = try {
            BaseService.State.values()[service.state]
        } catch (_: RemoteException) {
            BaseService.State.Idle
        }
        changeState(state)
    }


    override fun onServiceDisconnected() {
        super.onServiceDisconnected()
        changeState(BaseService.State.Idle)
    }

    /**
     * When the service process dies, the old binding is dropped and a new one is made so callbacks
     * resume.
     */
    override fun onBinderDied() {
        connection.disconnect(requireContext())
        connection.connect(requireContext(), this)
    }

    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        // Outside Connected, updates are dropped, so the labels and the chart sample keep their
        // last values.
        if (state.value == Connected) {
            binding.up.text = formatTraffic(stats.txRate)
            binding.down.text = formatTraffic(stats.rxRate)
            binding.total.text = formatTraffic(stats.txRate + stats.rxRate)
            currentTrafficStats = stats
        }
    }

    /**
     * Each message 1 shifts the 28-sample window left by one and appends the current up plus down
     * rate. It then schedules the next sample in 1000 ms unless one is already queued, so extra
     * sends never multiply the rate.
     */
    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    trafficLists.removeAt(0)
                    trafficLists.add(currentTrafficStats.rxRate + currentTrafficStats.txRate)
                    trafficAdapter.notifyDataSetChanged()
                    if (!hasMessages(1)) {
                        sendEmptyMessageDelayed(1, 1000)
                    }
                }
            }
        }
    }

    /**
     * Converts bytes to kilobytes and rounds up to two decimals. For example, 1500 gives
     * 1.46484375, shown as "1.47 Kb/s"; 0 gives "0.0 Kb/s".
     */
    fun formatTraffic(bytes: Long): String {
        return "${BigDecimal(bytes / 1024.0).setScale(2, BigDecimal.ROUND_UP).toDouble()} Kb/s"
    }

    /**
     * Contract that asks for VPN permission only in "vpn" service mode when VpnService.prepare
     * returns a dialog intent. In every other case it returns false at once, meaning "not
     * refused", without opening any screen.
     */
    class RequestVPNPermission : ActivityResultContract<Void?, Boolean>() {
        private var cachedIntent: Intent? = null
        override fun getSynchronousResult(
            context: Context,
            input: Void?
        ): SynchronousResult<Boolean>? {
            if (DataStore.serviceMode == "vpn") {
                val intent = VpnService.prepare(context)
                if (intent != null) {
                    // The prepared intent is kept here because createIntent, which runs next, must
                    // return it.
                    cachedIntent = intent
                    return null
                }
            }
            return SynchronousResult(false)
        }

        override fun createIntent(context: Context, input: Void?): Intent {
            isRequestVPNPermission = true
            needPrintMainAll = false
            FireBaseUtils.logEvent("VPer")
            val intent = cachedIntent!!
            cachedIntent = null
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            isRequestVPNPermission = false
            if (resultCode == Activity.RESULT_OK) {
                FireBaseUtils.logEvent("VPerTrue")
            } else Timber.e("Failed to start VpnService: $intent")
            // Returns true when the user did not accept, matching the "denied" parameter of the
            // vpnPermission callback.
            return resultCode != Activity.RESULT_OK
        }
    }

    //连接广告
    internal fun getConnectAd() =
        AdRequesterManager.request(connectPosition, requireActivity())


    /**
     * Binds the cached home ad only when the fragment is not paused and at least 10 s have passed.
     * The time is recorded before the limit check, so a slot over its limit also starts a new
     * interval.
     */
    private fun getHomeAd() //展示一个广告
    {
        val homeAd = AdCoreCache.getCache(AdPosition.home)
        if (homeAd != null) {
            if (isPaused) {
                return
            }
            if (System.currentTimeMillis() - homeAdShowTimes < homeAdShowDelay) { //如果间隔时间小于10秒
                return
            } else {
                homeAdShowTimes = System.currentTimeMillis() //记录展示的日期
                if (!checkAdIsNotLimit(AdPosition.home)) {
                    return
                }
                binding.adView.visibility = View.VISIBLE
                homeAd.registerView(
                    binding.adView, null,
                    binding.adIcon,
                    binding.adName,
                    binding.adDes,
                    binding.installTextView
                )
            }
        }
    }


    //连接成功后的结果广告
    internal fun loadResultAd() = AdRequesterManager.request(
        result,
        requireActivity()
    )


    override fun onDestroyView() {
        // Each view binds the service in initData, so each destroyed view unbinds it again.
        connection.disconnect(requireContext())
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Asks the service for traffic updates every 500 ms while the fragment is started; 0 in
        // onStop turns them off.
        connection.setBandwidthTimeout(500)
    }

    override fun onStop() {
        connection.setBandwidthTimeout(0)
        super.onStop()
    }
}
