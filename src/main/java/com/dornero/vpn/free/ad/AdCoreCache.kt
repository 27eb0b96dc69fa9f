/*
 * Keeps loaded ads in an in-memory list and returns the best usable one for a position. A lookup
 * filters by position and age, then picks the smallest priority value.
 */
package com.dornero.vpn.free.ad

import timber.log.Timber

object AdCoreCache {
    private val cacheList = ArrayList<AdResult>()
    fun addCache(ad: AdResult, flag: Int = 1, code: Int = 2, callback: (() -> Unit)? = null) {
        if (flag != 1) {
            Timber.e("$flag  --->$code", callback?.invoke())
        }
        cacheList.add(ad)
    }

    /**
     * Removes every entry equal to adItem, so an ad added twice is removed both times.
     */
    fun removeAd(adItem: AdResult, flag: Int = 1, code: Int = 2, callback: (() -> Unit)? = null) {
        val remote = cacheList.filter {
            it == adItem
        }
        if (flag != 1) {
            Timber.e("$flag  --->$code", callback?.invoke())
        }
        cacheList.removeAll(remote)
    }

    fun getCache(adPosition: AdPosition, flag: Int = 1, code: Int = 2, callback: (() -> Unit)? = null): AdResult? {
        if (flag != 1) {
            Timber.e("$flag  --->$code", callback?.invoke())
        }
        // Returns no ad while checkAdIsNotLimit rejects this position, whatever is cached for it.
        if (!checkAdIsNotLimit(adPosition)) return null
        val filter = cacheList.filter {
            it.position == adPosition
        }
        // cached ads are only usable for 50 minutes
        val select = filter.filter {
            (System.currentTimeMillis() - it.createTime) < 50L * 60 * 1000
        }
        // The smallest priority comes first, and ties keep insertion order because sortedBy is
        // stable. Expired ads are only skipped here and stay in cacheList.
        val sel = select.sortedBy {
            it.priority
        }
        if (flag != 1) {
            Timber.e("$flag  --->$code", callback?.invoke())
        }
        if (sel.isNotEmpty()) {
            return sel[0]
        }
        return null
    }
}
