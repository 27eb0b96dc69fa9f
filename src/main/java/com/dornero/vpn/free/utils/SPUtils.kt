/*
 * Wraps one private-mode SharedPreferences file; getInstance builds a new wrapper on each call.
 * put uses apply, so the write to disk is asynchronous, while a later getString on the same file
 * sees the value at once.
 */
package com.dornero.vpn.free.utils

import android.content.Context
import android.content.SharedPreferences
import com.dornero.vpn.free.app.SkyApplication

/**
 * Strings kept in the SharedPreferences file of the given name.
 */
class SPUtils private constructor(private val sp: SharedPreferences) {
    companion object {
        fun getInstance(name: String): SPUtils {
            return SPUtils(SkyApplication.instance.getSharedPreferences(name, Context.MODE_PRIVATE))
        }
    }

    fun getString(key: String, defaultValue: String): String? {
        return sp.getString(key, defaultValue)
    }

    fun put(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }
}
