/*
 * Fetches the server list from "/fpl/" with show=1 and rebuilds ServerListUtils.countryList from
 * it. The decoded result is read as a JSON object whose "limb" array becomes a typed list of Limb.
 * Each item's closuren text becomes a CountryItem, which fixName splits into name and short name
 * when it holds "&&". A "Fastest Server" entry with an empty list always heads the new list, and
 * getServer must be called from a coroutine.
 */
package com.dornero.vpn.free.net

import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dornero.vpn.free.bean.CountryItem
import com.dornero.vpn.free.bean.Limb
import com.dornero.vpn.free.bean.Response
import com.dornero.vpn.free.utils.FireBaseUtils
import com.dornero.vpn.free.utils.ServerListUtils
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.toResponse

class GetServers {

    /**
     * Failures are logged and swallowed, so ServerListUtils.countryList keeps whatever value it
     * held before.
     */
    suspend fun getServer() {
        val resServers: Response
        try {
            resServers = RxHttp.get("/fpl/")
                .addQuery("show", "1")
                .toResponse<Response>().await()
        } catch (e: Exception) {
            val bundle = Bundle()
            bundle.putString("s", "/fpl/?show=1")
            FireBaseUtils.logEvent("AFalse", bundle)
            e.printStackTrace()
            return
        }
        try {
            val (code, result) = resServers
            if (code==0) {
                // fastjson pulls out "limb" and re-serialises it so that Gson can map it through
                // TypeToken; an absent "limb" throws and is logged by the outer catch.
                val json = JSON.parseObject(result).getJSONArray("limb").toJSONString()
                val limbs = Gson().fromJson<ArrayList<Limb>>(
                    json,
                    object : TypeToken<ArrayList<Limb>>() {}.type
                )
                val countryList = ArrayList<CountryItem>()
                for (i in limbs) {
                    // The item starts with the whole closuren text as its name, and a null
                    // closuren becomes an empty string.
                    val countryItem = CountryItem(i.closuren.orEmpty())
                    fixName(i.closuren.orEmpty(),countryItem)
                    countryList.add(countryItem)
                }
                // Inserted at index 0 after the loop so it stays first; with an empty "limb" array
                // the list holds only this entry.
                countryList.add(
                    0,
                    CountryItem(
                        "Fastest Server",
                        ArrayList()
                    )
                )
                // The shared list is replaced only on this path, so a non-zero code or an
                // exception leaves the previous list in place.
                ServerListUtils.countryList = countryList
            }else{
                val bundle = Bundle()
                bundle.putString("s", "/fpl/?tar=destCountryCode&conn=1")
                FireBaseUtils.logEvent("AFalse", bundle)
            }

        } catch (e: Exception) {
            val bundle = Bundle()
            bundle.putString("s", "/fpl/?show=1")
            FireBaseUtils.logEvent("AFalse", bundle)
            e.printStackTrace()
        }
    }

    fun fixName(name:String,countryItem:CountryItem){
        // Example: "Japan&&JP" gives name "Japan" and shortName "JP", and any text after a second
        // "&&" is ignored. Without "&&", the item keeps the values its constructor set.
        if (name.contains("&&")) {
            val split = name.split("&&")
            countryItem.name = split[0]
            countryItem.shortName = split[1]
        }
    }

}
