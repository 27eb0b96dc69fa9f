/*
 * Stand-in for the shadowsocks core (not served): the app's link to the VPN service. connect hands
 * the callback the service (onServiceConnected) and then every state change; while Connected and a
 * bandwidth timeout is set, it reports the rates worked out from this uid's byte counters.
 */
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Process
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

/**
 * The real class binds the VPN service and, when listenForDeath is true, reports its death through
 * onBinderDied; this stub binds nothing and never reads listenForDeath, so onBinderDied is never
 * called.
 */
class ShadowsocksConnection(private val listenForDeath: Boolean = false) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    var callback: Callback? = null
        private set
    private var bandwidthTimeout = 0L
    private var lastTx = 0L
    private var lastRx = 0L

    private val trafficReport = object : Runnable {
        override fun run() {
            val tx = android.net.TrafficStats.getUidTxBytes(Process.myUid())
            val rx = android.net.TrafficStats.getUidRxBytes(Process.myUid())
            if (Core.state == BaseService.State.Connected) {
                val stats = TrafficStats(
                    (tx - lastTx).coerceAtLeast(0) * 1000 / bandwidthTimeout,
                    (rx - lastRx).coerceAtLeast(0) * 1000 / bandwidthTimeout,
                    tx, rx
                )
                callback?.trafficUpdated(Core.currentProfile?.id ?: 0L, stats)
            }
            lastTx = tx
            lastRx = rx
            Core.handler.postDelayed(this, bandwidthTimeout)
        }
    }

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        Core.connections.add(this)
        Core.handler.post {
            callback.onServiceConnected(object : IShadowsocksService {
                override val state = Core.state.ordinal
            })
        }
    }

    fun disconnect(context: Context) {
        Core.connections.remove(this)
        Core.handler.removeCallbacks(trafficReport)
        callback?.onServiceDisconnected()
        callback = null
    }

    fun setBandwidthTimeout(timeout: Long) {
        bandwidthTimeout = timeout
        Core.handler.removeCallbacks(trafficReport)
        if (timeout > 0) {
            lastTx = android.net.TrafficStats.getUidTxBytes(Process.myUid())
            lastRx = android.net.TrafficStats.getUidRxBytes(Process.myUid())
            Core.handler.postDelayed(trafficReport, timeout)
        }
    }
}
