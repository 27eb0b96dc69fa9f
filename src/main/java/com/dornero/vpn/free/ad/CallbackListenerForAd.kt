/*
 * Reports ad show and close per position; implementing onAdShow is optional.
 */
package com.dornero.vpn.free.ad

interface CallbackListenerForAd {

    fun onAdShow(adPosition: AdPosition) {

    }

    /**
     * 当广告关闭时候
     */
    fun onAdClose(adPosition: AdPosition)


}
