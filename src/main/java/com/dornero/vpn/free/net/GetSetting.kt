/*
 * Loads ad configuration as a GoogleAd from three sources in turn: the "fpl/" server response, a
 * copy cached in MMKV under "serverAd", and the bundled asset adMob.json. getSetting expects the
 * decoded result to be a JSON array whose third element is itself an array. When that array's
 * first element is 0, the cached or bundled config is used; any other value is parsed as GoogleAd
 * and cached for later runs. Each failure path falls back to getGoogleAdFromJson, so a GoogleAd is
 * returned unless that fallback itself throws.
 */
package com.dornero.vpn.free.net

import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.dornero.vpn.free.app.SkyApplication
import com.dornero.vpn.free.bean.GoogleAd
import com.dornero.vpn.free.bean.Response
import com.dornero.vpn.free.utils.FireBaseUtils
import com.tencent.mmkv.MMKV
import okio.buffer
import okio.source
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.toResponse

class GetSetting {

    suspend fun getSetting(): GoogleAd {
        var googleAd: GoogleAd? = null
        val resSetting: Response
        try {
            resSetting = RxHttp.get("fpl/").toResponse<Response>().await()
        } catch (e: Exception) {
            e.printStackTrace()
            val bundle = Bundle()
            bundle.putString("s", "fpl/")
            FireBaseUtils.logEvent("AFalse", bundle)
            return getGoogleAdFromJson()
        }
        try {
            val (code, result) = resSetting
            if (code==0) {
                val jsonArray = JSON.parseArray(result)
                // With fewer than three elements an "ATrue" event is logged and googleAd stays
                // null, to be filled in by the fallback below.
                if (jsonArray.size >= 3) {
                    val jsonArray1 = JSON.parseArray(jsonArray[2].toString())
                    // The element is compared to the integer 0, so only a numeric zero selects the
                    // fallback.
                    if (jsonArray1[0] == 0) {
                        googleAd = getGoogleAdFromJson()
                    } else {
                        googleAd = Gson().fromJson(
                            JSON.parseObject(jsonArray1[0].toString())
                                .toJSONString(), GoogleAd::class.java
                        )
                        // The new config is written back so that later failed requests can reuse
                        // it through getGoogleAdFromJson.
                        MMKV.defaultMMKV().encode("serverAd", JSON.toJSONString(googleAd))
                    }
                } else {
                    val bundle = Bundle()
                    bundle.putString("s", "fpl/")
                    FireBaseUtils.logEvent("ATrue", bundle)
                }
            } else {
                val bundle = Bundle()
                bundle.putString("s", "fpl/")
                FireBaseUtils.logEvent("AFalse", bundle)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val bundle = Bundle()
            bundle.putString("s", "fpl/")
            FireBaseUtils.logEvent("AFalse", bundle)
            googleAd = getGoogleAdFromJson()
        }
        // googleAd is still null here after a non-zero code or a short array.
        if (googleAd == null) {
            googleAd = getGoogleAdFromJson()
        }

        return googleAd
    }

    fun getGoogleAdFromJson(): GoogleAd {
        // A missing key and an empty stored string both lead to the bundled asset.
        val serJson = MMKV.defaultMMKV().decodeString("serverAd", "")
        return if (serJson.isNullOrEmpty()) {
            val inputStream = SkyApplication.instance.assets.open("adMob.json")
            // use closes the buffered source, and with it the asset stream, even when reading
            // throws.
            val str: String = inputStream.source().buffer().use { it.readUtf8() }
            Gson().fromJson(str, GoogleAd::class.java)
        } else {
            Gson().fromJson(serJson, GoogleAd::class.java)
        }
    }

}
