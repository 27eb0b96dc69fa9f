/*
 * Applies a VPN service state to MainFragment. It shows a toast when an error message is given and
 * notifies stateListener first. Each state then updates the connect animation, the traffic labels
 * and the repeating handler message 1. Connected and Stopped also set analytics properties, upload
 * a ping, and open ResultActivity at most once per raised flag. MainFragment.state is assigned
 * last, but the Stopping and Stopped branches return early during a reconnect and skip that
 * assignment.
 */
package com.dornero.vpn.free.ui.fragment

import android.content.Intent
import android.widget.Toast
import com.github.shadowsocks.bg.BaseService
import com.dornero.vpn.free.R
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.net.UpLoadPing
import com.dornero.vpn.free.ui.ResultActivity
import com.dornero.vpn.free.utils.FireBaseUtils

fun MainFragment.changeState(state: BaseService.State, msg: String? = null, animate: Boolean = false) {
    if (msg != null) Toast.makeText(activity, getString(R.string.vpn_error, msg), Toast.LENGTH_SHORT).show()
    MainFragment.stateListener?.invoke(state)

    when (state) {
        BaseService.State.Idle -> {
            MainFragment.isReconnect = false
            binding.connectView.reset()
            handler.removeMessages(1)
            binding.up.text = formatTraffic(0)
            binding.down.text = formatTraffic(0)
            binding.total.text = "0 Kb/s"
        }
        BaseService.State.Connecting -> {
            binding.connectView.startConnecting()
        }
        BaseService.State.Connected -> {
            MainFragment.isReconnect = false
            // The time is recorded only while it is zero, so a repeated Connected keeps the first
            // timestamp.
            if (startConnectTime == 0L) {
                startConnectTime = System.currentTimeMillis()
            }
            binding.connectView.setConnected()
            MainFragment.currentConnectedCountry?.run {
                FireBaseUtils.setUserProperty("myConCountry", this.shortName)
                FireBaseUtils.setUserProperty("myConIP", this.ip)
                // The success print happens once, and only after both the fastest-server and admin
                // fetches have succeeded. It then resets those two flags.
                if (!isPrintConnectSuccess && isGetFastServerSuccess && isGetAdminSuccess) {
                    isPrintConnectSuccess = true
                    isGetFastServerSuccess = false
                    isGetAdminSuccess = false
                }
                //上报PING值
                UpLoadPing().send(this.ip, true)
                }
            // Message 1 is queued one second ahead, only when none is pending, to avoid duplicate
            // ticks; Idle and Stopped remove it.
            if (!handler.hasMessages(1)) {
                handler.sendEmptyMessageDelayed(1, 1000)
            }
            // The result screen opens only when the app is in the foreground, the flag is set and
            // the fragment is not paused. The flag is then cleared so it opens only once.
            if (!SkyApplication.isInBack && MainFragment.isNeedToResultActivity && !isPaused) {
                startActivity(Intent(activity, ResultActivity::class.java))
                MainFragment.isNeedToResultActivity = false
            }

        }

        BaseService.State.Stopping -> {
            // During a reconnect the disconnect animation is skipped, and returning here also
            // leaves MainFragment.state unchanged.
            if (MainFragment.isReconnect) {
                return
            }
            binding.connectView.setDisConnecting()
        }
        BaseService.State.Stopped -> {
            MainFragment.currentConnectedCountry?.run {
                // The properties and ping upload run before the reconnect check, so they also fire
                // during a reconnect.
                FireBaseUtils.setUserProperty("myConCountry", "skynet")
                FireBaseUtils.setUserProperty("myConIP", "skynet")
                //上报PING值
                UpLoadPing().send(this.ip)
            }
            if (MainFragment.isReconnect) {
                return
            }
            binding.up.text = formatTraffic(0)
            binding.down.text = formatTraffic(0)
            binding.total.text = "0 Kb/s"
            handler.removeMessages(1)
            if (!SkyApplication.isInBack && MainFragment.isNeedToResultActivity && !isPaused) {
                startActivity(Intent(activity, ResultActivity::class.java))
                MainFragment.isNeedToResultActivity = false
            }
            MainFragment.isReconnect = false
            binding.connectView.reset()
        }
    }
    MainFragment.state.value = state
}
