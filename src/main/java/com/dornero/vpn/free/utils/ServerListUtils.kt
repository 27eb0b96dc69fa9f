/*
 * Supplies the server list, checks network availability, maps country names to mipmap flag
 * resources and resets the saved default server. Until countryList is assigned, getServerLists
 * returns a one-entry "Fastest Server" list. The reset stores that same entry as currentSScity in
 * the "decrypt" SPUtils store, guarded by a version marker.
 */
package com.dornero.vpn.free.utils

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.bean.CountryItem
import com.tencent.mmkv.MMKV
import timber.log.Timber

object ServerListUtils {
    /**
     * Reading it before assignment throws, so getServerLists checks isInitialized first.
     */
    lateinit var countryList: ArrayList<CountryItem>
    fun getServerLists(isDebug: Boolean = false): ArrayList<CountryItem> {
        if (isDebug) {
            Timber.e("countryJson--->")
        }
        return if (!this::countryList.isInitialized) {
            // Each call made before assignment builds a fresh list, so changes to the returned
            // list are not kept.
            val mCountryLists = arrayListOf<CountryItem>()
            mCountryLists.add(
                CountryItem(
                    "Fastest Server", arrayListOf()
                )
            )
            mCountryLists
        } else {
            countryList
        }
    }

    fun isNetWorkConnected(isDebug: Boolean = false): Boolean {
        val manager =
            SkyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = manager.activeNetworkInfo
        // With no active network the result is false; otherwise it is that network's isAvailable
        // flag.
        if (networkInfo != null) {
            return networkInfo.isAvailable
        } else {
            if (isDebug) {
                Timber.e("activeNetworkInfo.isAvailable--->" + networkInfo?.isAvailable)
            }
        }
        return false
    }

    private fun getIcon(countryName: String, isDebug: Boolean = false): Int {
        if (isDebug) {
            Timber.e("$countryName--->")
        }
        // getIdentifier returns 0 when the app package has no mipmap with that name.
        return SkyApplication.instance.resources.getIdentifier(
            countryName, "mipmap", SkyApplication.instance.packageName
        )
    }

    @JvmStatic
    fun getIconV2(countryName: String, isDebug: Boolean = false): Int {
        if (isDebug) {
            Timber.e("$countryName--->")
        }
        // Names are trimmed and then matched case-sensitively: " Japan " maps to japan, but
        // "france" falls through to default_icon.
        return when (countryName.trim()) {
            "United States" -> {
                getIcon("united_states")
            }

            "United Kingdom" -> {
                getIcon("united_kingdom")
            }

            "Switzerland" -> {
                getIcon("switzerland")
            }

            "Australia" -> {
                getIcon("australia")
            }

            "Italy" -> {
                getIcon("italy")
            }

            "Japan" -> {
                getIcon("japan")
            }

            "Spain" -> {
                getIcon("spain")
            }

            "Singapore" -> {
                getIcon("singapore")
            }

            "Fastest" -> {
                getIcon("fastest")
            }

            "Fastest Server" -> {
                getIcon("fastest")
            }

            "Germany" -> {
                getIcon("germany")
            }

            "Brazil" -> {
                getIcon("brazil")
            }

            "France" -> {
                getIcon("france")
            }

            else -> {
                getIcon("default_icon")
            }
        }
    }

    /**
     * 重置默认服务器
     */
    fun resetDefaultServer(isDebug: Boolean = false) {
        if (isDebug) {
            // Debug only: logs every key in the default MMKV store, not in the decrypt store.
            val allKeys = MMKV.defaultMMKV().allKeys()
            allKeys?.forEach {
                Timber.e("$it--->")
            }
        }
        // versionName in the "decrypt" store records which version last reset the default server.
        val versionName: String? = SPUtils.getInstance("decrypt").getString("versionName", "")
        // A missing or empty marker, as on first run, saves Fastest Server as currentSScity and
        // writes the marker.
        if (versionName.isNullOrEmpty()) {
            SPUtils.getInstance("decrypt")
                .put("currentSScity", Gson().toJson(CountryItem("Fastest Server")))
            SPUtils.getInstance("decrypt").put("versionName", "1.3.2")
        } else {
            // A different marker triggers the same reset, while a matching one leaves
            // currentSScity untouched.
            if (versionName != "1.3.2") {
                SPUtils.getInstance("decrypt")
                    .put("currentSScity", Gson().toJson(CountryItem("Fastest Server")))
                SPUtils.getInstance("decrypt").put("versionName", "1.3.2")
            }
        }
    }
}
