/*
 * Stores the first-run time in the default MMKV store and sets the Firebase property myDay to a
 * bucket of days elapsed since then.
 */
package com.dornero.vpn.free.utils

import com.tencent.mmkv.MMKV

object InstallDay {

    fun getInstallDay(){
        val defaultMMKV = MMKV.defaultMMKV()
        val installTime = defaultMMKV.getLong("installTime", 0L)
        if (installTime==0L){
            FireBaseUtils.setUserProperty("myDay","z0")
            defaultMMKV.encode("installTime",System.currentTimeMillis())
        }else{
            val currentTimeMillis = System.currentTimeMillis()
            // Integer division floors the result: 36 hours gives 1, reported as z1.
            val myDay = (currentTimeMillis - installTime ) / (1000L * 3600L * 24)
            // A negative count matches no branch and sets nothing.
            if (myDay in 0..6){
                FireBaseUtils.setUserProperty("myDay","z$myDay")
            }
            if (myDay in 7..28){
                if (myDay in 7..13) { FireBaseUtils.setUserProperty("myDay","z7") }
                if (myDay in 14..20) { FireBaseUtils.setUserProperty("myDay","z8")}
                if (myDay in 21..27) { FireBaseUtils.setUserProperty("myDay","z9")}
            }
            // Day 28 lands here as z10, since the z9 range stops at 27; anything over 60 gives
            // z11.
            if (myDay>=28){
                if (myDay<=60){
                    FireBaseUtils.setUserProperty("myDay","z10")
                }else{
                    FireBaseUtils.setUserProperty("myDay","z11")
                }
            }
        }

    }
}
