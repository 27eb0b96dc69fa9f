/*
 * Stand-in for MMKV (served, but its native library cannot load on the JVM): the same calls, with
 * the values kept in SharedPreferences, one file per MMKV id, looked up on the context that
 * initialize was last given.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val id: String, private val mode: Int) {
    companion object {
        private lateinit var context: Context

        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.path + "/mmkv"
        }

        fun defaultMMKV(): MMKV = MMKV("mmkv.default", Context.MODE_PRIVATE)

        fun mmkvWithID(id: String, mode: Int): MMKV = MMKV(id, mode)
    }

    private val preferences: SharedPreferences
        get() = context.getSharedPreferences(id, mode)

    fun encode(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: Int) = preferences.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long) = preferences.edit().putLong(key, value).commit()
    fun encode(key: String, value: String?) = preferences.edit().putString(key, value).commit()

    fun decodeBool(key: String, defaultValue: Boolean = false) = preferences.getBoolean(key, defaultValue)
    fun decodeInt(key: String, defaultValue: Int = 0) = preferences.getInt(key, defaultValue)
    fun decodeLong(key: String, defaultValue: Long = 0L) = preferences.getLong(key, defaultValue)
    fun decodeString(key: String, defaultValue: String? = null): String? = preferences.getString(key, defaultValue)

    fun getLong(key: String, defaultValue: Long) = decodeLong(key, defaultValue)
    fun getBoolean(key: String, defaultValue: Boolean) = decodeBool(key, defaultValue)

    fun allKeys(): Array<String>? = preferences.all.keys.toTypedArray()

    fun clearAll() {
        preferences.edit().clear().commit()
    }
}
