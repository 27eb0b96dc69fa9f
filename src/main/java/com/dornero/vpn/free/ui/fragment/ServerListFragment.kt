/*
 * Shows the list of server cities and keeps each row's checked, connecting and connected flags in
 * step with the VPN service state held in MainFragment's shared LiveData. onCreateView binds the
 * adapter, then initView registers observers, syncs the rows and wires the click handlers, and
 * initData fetches servers when the list holds a single entry. Tapping a row stores the pick in
 * chosenSSCity and clickPosition and refreshes the check marks and the connect button. Pressing
 * connect copies the pick into MainFragment.currentSSCity, saves it as JSON in MMKV, sets
 * currentEvent and switches to the main fragment.
 */
package com.dornero.vpn.free.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.shadowsocks.bg.BaseService
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.kongzue.dialogx.dialogs.CustomDialog
import com.dornero.vpn.free.R
import com.dornero.vpn.free.ad.AdRequesterManager
import com.dornero.vpn.free.ad.mainBack
import com.dornero.vpn.free.adapter.ServerListAdapter
import com.dornero.vpn.free.bean.CountryItem
import com.dornero.vpn.free.databinding.FragmentServerListBinding
import com.dornero.vpn.free.net.GetServers
import com.dornero.vpn.free.ui.MainActivity
import com.dornero.vpn.free.utils.DialogUtils
import com.dornero.vpn.free.utils.FireBaseUtils
import com.dornero.vpn.free.utils.ServerListUtils
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import timber.log.Timber

class ServerListFragment : Fragment() {
    companion object{
        /**
         * Each value emitted here presses the connect button in code, through the observer
         * registered in initView.
         */
        private val connectButtonEvent = MutableLiveData<Int>()
        private var showResultActivity = MutableLiveData<Int>()
        private var needPrintServerList = true
        fun setNeedPrintServerList(needPrintServerList: Boolean) {
            ServerListFragment.needPrintServerList = needPrintServerList
        }
    }
    lateinit var dataBinding: FragmentServerListBinding
    /**
     * Row index of the last pick, or of the current city; -1 when indexOf finds no match.
     * resetConnectButtonStatus compares it with the position it is given.
     */
    private var clickPosition: Int = 0
    var showLoadingDialog: CustomDialog? = null
    /**
     * Filled when the fragment is constructed; initData replaces it after a fetch and passes the
     * new list to the adapter with setList.
     */
    var serverLists: ArrayList<CountryItem>  = ServerListUtils.getServerLists()
    val serverListAdapter: ServerListAdapter by lazy { ServerListAdapter(serverLists) }
    /**
     * Fallback for chosenSSCity in the row click handler.
     */
    val element = CountryItem("Fastest Server", arrayListOf())
    /**
     * The pending pick, applied to MainFragment.currentSSCity only when the connect button is
     * pressed.
     */
    var chosenSSCity = CountryItem("Fastest Server")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_server_list, container, false)
        // Starts from the city already current, so pressing connect without tapping a row keeps
        // that city.
        chosenSSCity =  MainFragment.currentSSCity.value ?: chosenSSCity
        dataBinding.recyclerView.adapter = serverListAdapter

        // The adapter is attached first because initView calls notifyDataSetChanged on it.
        initView()
        initData()
        return dataBinding.root
    }

    //同步当前城市节点的选中和连接状态
    fun setStatus(needLock: Boolean = false) {
        // Only rows whose name matches the current city change. States other than Idle, Stopped,
        // Connected and Connecting leave the flags as they are. With needLock the row is also
        // checked, so the current city shows as selected.
        serverLists.forEach { item ->
            if ((item.name == MainFragment.currentSSCity.value?.name)) {

                if (needLock){
                    item.isChecked = true
                }

                if (MainFragment.state.value == BaseService.State.Idle
                    ||MainFragment.state.value == BaseService.State.Stopped){
                    item.isConnected = false
                    item.isConnecting = false
                }

                if (MainFragment.state.value == BaseService.State.Connected){
                    item.isConnected = true
                    item.isConnecting = false
                }

                if (MainFragment.state.value == BaseService.State.Connecting){
                    item.isConnecting = true
                    item.isConnected = false
                }
            }
        }
    }

    /**
     * When the fragment becomes visible again, it requests the ad, logs the event and retries the
     * fetch if the list still has one entry.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden)
        {
            getMainBackAd()
            FireBaseUtils.logEvent("myList")
            initData()
        }
    }

    override fun onResume() {
        super.onResume()
        getMainBackAd()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    fun setClickPosition(clickPosition: Int) {
        this.clickPosition = clickPosition
    }

    private fun initData() {
        // A single entry is taken to mean the servers have not been loaded yet, so the fetch runs
        // only in that case.
        if (serverLists.size == 1) {

            viewLifecycleOwner.lifecycleScope.launch {
                showLoadingDialog = DialogUtils.showLoadingDialog()
                // The fetch is capped at 9200 ms. The finally block rebuilds the list and closes
                // the dialog whether getServer returns or throws.
                withTimeout(9200L){
                    try {
                        GetServers().getServer()

                    }catch (e:Exception){
                        e.printStackTrace()

                    }finally {

                        // The list is read again after the fetch, and the current city is looked
                        // up in it by name.
                        serverLists = ServerListUtils.getServerLists()
                        val element: CountryItem? = serverLists.firstOrNull { item ->
                            item.name == MainFragment.currentSSCity.value?.name
                        }
                        // If the current city is missing from the new list, both the shared and
                        // the pending city fall back to "Fastest Server". indexOf(null) then
                        // returns -1, so no row matches clickPosition.
                        if (element == null) {
                            MainFragment.currentSSCity.value = CountryItem("Fastest Server")
                            chosenSSCity = CountryItem("Fastest Server")
                        }
                        setClickPosition(serverLists.indexOf(element))
                        setStatus(true)
                        serverListAdapter.setList(serverLists)
                        showLoadingDialog?.dismiss()
                    }
                }
            }
        }
    }

    private fun getMainBackAd() {
        AdRequesterManager.request(mainBack, requireActivity())
    }

    /**
     * While connecting, the button is disabled with the "Connected" label for any position.
     * Otherwise it is enabled as "Connect" unless position equals clickPosition. For example,
     * clickPosition 3 and position 3 show the label that matches row 3's isConnected flag.
     */
    private fun resetConnectButtonStatus(position: Int?) {
        if (MainFragment.state.value == BaseService.State.Connecting) {
            dataBinding.connectButton.isEnabled = false
            dataBinding.connectButton.setCenterString("Connected").setCenterTvDrawableLeft(null)
                .setBackgroundResource(R.drawable.connected_bg)
            return
        }
        Timber.e("clickPosition==${clickPosition}---position==${position}")
        if (position == null || clickPosition != position) {
            dataBinding.connectButton.isEnabled = true
            dataBinding.connectButton.setCenterString("Connect")
                .setCenterTvDrawableLeft(resources.getDrawable(R.mipmap.connect_default_icon))
                .setBackgroundResource(R.drawable.connect_bg)
            return
        }
        // position must be a valid index into serverLists.
        if (serverLists[position].isConnected) {
            dataBinding.connectButton.isEnabled = false

            dataBinding.connectButton.setCenterString("Connected").setCenterTvDrawableLeft(null)
                .setBackgroundResource(R.drawable.connected_bg)
        }else{
            dataBinding.connectButton.isEnabled = true
            dataBinding.connectButton.setCenterString("Connect")
                .setCenterTvDrawableLeft(resources.getDrawable(R.mipmap.connect_default_icon))
                .setBackgroundResource(R.drawable.connect_bg)
        }
    }

    private fun initView(){
        dataBinding.recyclerView.layoutManager = LinearLayoutManager(activity)
        ImmersionBar.with(this)
            .navigationBarColor(R.color.color_212429)
            .titleBar(dataBinding.title)
            .keyboardEnable(false)
            .init()

        // On each state change the flags are synced without checking any row. The button is
        // updated only when the current city is in the list.
        MainFragment.state.observe(viewLifecycleOwner) {

            val element: CountryItem? = serverLists.firstOrNull { item ->
                item.name == MainFragment.currentSSCity.value?.name
            }
            val position = serverLists.indexOf(element)
            setStatus()
            serverListAdapter.notifyDataSetChanged()
            if (position!=-1){
                resetConnectButtonStatus(position)
            }
        }

        // Initial sync when the view is built: it records the current city's row as clickPosition
        // and checks it.
        val element: CountryItem? = serverLists.firstOrNull { item ->
            item.name == MainFragment.currentSSCity.value?.name
        }
        val position = serverLists.indexOf(element)
        setClickPosition(position)
        setStatus(true)
        serverListAdapter.notifyDataSetChanged()
        if (position!=-1){
            resetConnectButtonStatus(position)
        }

        connectButtonEvent.observe(viewLifecycleOwner) {
            dataBinding.connectButton.callOnClick()
        }

        // Tapping the row that is already checked does nothing.
        serverListAdapter.setOnItemClickListener { _, _, position ->
            if (serverLists[position].isChecked) {
                return@setOnItemClickListener
            }

            // The current city is switched right away only while the service is idle or stopped;
            // otherwise the choice waits in chosenSSCity until the connect button is pressed.
            if (MainFragment.state.value == BaseService.State.Idle
                ||MainFragment.state.value == BaseService.State.Stopped){
                MainFragment.currentSSCity.value = serverLists[position]
            }
            //上报当前选择的城市
            val bundle2 = Bundle()
            // Row 0 is reported as "sky". Other rows report their shortName, or "sky" when it is
            // null.
            if (position == 0) {
                bundle2.putString("t", "sky")
            } else {
                bundle2.putString("t", serverLists[position].shortName ?: "sky")
            }
            FireBaseUtils.logEvent("myListSelect", bundle2)

            // clickPosition is set before resetConnectButtonStatus, so the two positions match and
            // the button follows the tapped row's isConnected flag.
            setClickPosition(position)
            chosenSSCity = serverLists[position] ?: this@ServerListFragment.element
            resetCheckStatus(position)
            resetConnectButtonStatus(position)
        }

        //连接按钮
        dataBinding.connectButton.setOnClickListener {
            // Presses during Connecting are ignored.
            if (MainFragment.state.value == BaseService.State.Connecting) {
                return@setOnClickListener
            }
            //如断开成功前连接的有节点，需要把所有有链接的节点状态全都设置成未链接
            if (MainFragment.state.value == BaseService.State.Connected) {
                // Every row is cleared, not just the current city, so no stale connected mark
                // remains.
                serverLists.forEach {
                    it.isConnected = false
                }
            }
            serverListAdapter.notifyDataSetChanged()
            MainFragment.currentSSCity.value = chosenSSCity
            // The pick is saved under "currentChosenCity" as Gson JSON.
            MMKV.defaultMMKV().encode("currentChosenCity", Gson().toJson(chosenSSCity))

            // Sets currentEvent to 1 and then switches to the main fragment. The cast requires the
            // host activity to be MainActivity.
            MainFragment.currentEvent.value = 1
            (this@ServerListFragment.activity as MainActivity).switchFragmentToMain()
        }

        // Checks the activity type before casting, and clears MainFragment.needPrintMainAll before
        // switching to the main fragment.
        showResultActivity.observe(viewLifecycleOwner){
            if (activity is MainActivity) {
                MainFragment.needPrintMainAll = false
                (activity as MainActivity).changeToMainFragment()
            }
        }
    }

    /**
     * Single choice: after this call exactly one row is checked. position must be a valid index.
     */
    fun resetCheckStatus(position: Int) {
        serverLists.forEach {
            it.isChecked = false
        }
        serverLists[position].isChecked = true
        serverListAdapter.notifyDataSetChanged()
    }
}
