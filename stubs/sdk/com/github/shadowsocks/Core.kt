/*
 * Stand-in for the shadowsocks core (not served; its VPN service is a host that is not rebuilt):
 * the service's state. startService goes Connecting then Connected, stopService Stopping then
 * Stopped; each change reaches every connected ShadowsocksConnection on the main thread, with the
 * name of the profile that switchProfile made the running one.
 */
package com.github.shadowsocks

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import kotlin.reflect.KClass

object Core {
    lateinit var app: Application
        private set
    internal var state = BaseService.State.Idle
    internal var currentProfile: Profile? = null
    internal val connections = LinkedHashSet<ShadowsocksConnection>()
    internal val handler by lazy { Handler(Looper.getMainLooper()) }

    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
        state = BaseService.State.Idle
        connections.clear()
    }

    fun switchProfile(id: Long): Profile? {
        currentProfile = ProfileManager.getProfile(id)
        return currentProfile
    }

    fun startService() {
        handler.post { changeState(BaseService.State.Connecting) }
        handler.post { changeState(BaseService.State.Connected) }
    }

    fun stopService() {
        if (state == BaseService.State.Idle || state == BaseService.State.Stopped) return
        handler.post { changeState(BaseService.State.Stopping) }
        handler.post { changeState(BaseService.State.Stopped) }
    }

    private fun changeState(newState: BaseService.State) {
        state = newState
        connections.toList().forEach { it.callback?.stateChanged(newState, currentProfile?.name, null) }
    }
}
