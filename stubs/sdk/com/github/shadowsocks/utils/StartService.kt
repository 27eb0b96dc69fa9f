/*
 * Stand-in for the shadowsocks core (not served): the contract that starts the VPN service, asking
 * for the VPN permission first in "vpn" mode. Its result is true when the permission was denied.
 */
package com.github.shadowsocks.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import com.github.shadowsocks.Core
import com.github.shadowsocks.preference.DataStore

class StartService : ActivityResultContract<Void?, Boolean>() {
    private var cachedIntent: Intent? = null

    override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? {
        if (DataStore.serviceMode == "vpn") {
            val intent = VpnService.prepare(context)
            if (intent != null) {
                cachedIntent = intent
                return null
            }
        }
        Core.startService()
        return SynchronousResult(false)
    }

    override fun createIntent(context: Context, input: Void?): Intent {
        val intent = cachedIntent!!
        cachedIntent = null
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        if (resultCode != Activity.RESULT_OK) return true
        Core.startService()
        return false
    }
}
