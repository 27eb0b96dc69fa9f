/*
 * Names the places an ad can appear, mapped by Gson to strings matching each constant's name.
 */
package com.dornero.vpn.free.ad

import com.google.gson.annotations.SerializedName

enum class AdPosition {
    @SerializedName("loading")
    loading,
    @SerializedName("connect")
    connect,
    @SerializedName("result")
    result, // 结果页
    @SerializedName("home")
    home,
    @SerializedName("mainBack")
    mainBack,
}
