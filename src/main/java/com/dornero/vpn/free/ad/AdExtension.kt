/*
 * Holds one shared request state per ad position and decides whether an ad for a position may go
 * ahead. checkAdIsNotLimit runs its checks in a fixed order. It first reads a double-click flag
 * from the default MMKV store, then the overall show and click counts, then the position's own
 * click and show counts. It returns false at the first check that trips and true otherwise.
 */
package com.dornero.vpn.free.ad

import com.tencent.mmkv.MMKV
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Each state begins with isRequesting false and no block set.
 */
val loading = AdPositionState(position = AdPosition.loading, isRequesting = AtomicBoolean(false))
val connect = AdPositionState(position = AdPosition.connect, isRequesting = AtomicBoolean(false))
val home = AdPositionState(position = AdPosition.home, isRequesting = AtomicBoolean(false))
val result = AdPositionState(position = AdPosition.result, isRequesting = AtomicBoolean(false))
val mainBack = AdPositionState(position = AdPosition.mainBack, isRequesting = AtomicBoolean(false))

/**
 * Returns false to block an ad. Each count check compares AdCoreR's count with AdConfigS's value
 * using <=, so a count of 3 against 5 returns false, while 6 against 5 passes on.
 */
fun checkAdIsNotLimit(
    adPosition: AdPosition,
    defaultValue: Int = 1,
    defaultValue1: Int = 2,
    logBlock: (() -> Unit)? = null
): Boolean {
    if (defaultValue != 1) {
        // logBlock runs only when defaultValue is not 1, and its Unit result is passed as a format
        // argument.
        Timber.e("${defaultValue}  --->${defaultValue1}", logBlock?.invoke())
    }

    if (defaultValue != 1) {
        Timber.e("${defaultValue}  --->${defaultValue1}", logBlock?.invoke())
    }

    // A true flag stops every position, connect included, before any count is read.
    if (MMKV.defaultMMKV().getBoolean("doubleClickStr", false)) {
        Timber.e("两次点击事件 不展示广告")
        return false
    }

    if (defaultValue != 1) {
        Timber.e("${defaultValue}  --->${defaultValue1}", logBlock?.invoke())
    }

    // The overall totals are checked before any per-position count, so they apply to every
    // position.
    if (AdCoreR().getAllShowTimes() <= AdConfigS.allShowTimes) {
        Timber.e("${adPosition.name} 总的展示次数超限")
        return false
    }

    if (AdCoreR().getAllClickTimes() <= AdConfigS.allClickTimes) {
        Timber.e("${adPosition.name} 总的点击次数超限")
        return false
    }

    // connect has no branch of its own, so after the overall checks it reaches else and returns
    // true.
    when(adPosition) {
        AdPosition.loading -> {
                // Click count is checked before show count, and either one alone returns false.
                if (AdCoreR().getLoadingClickTimes() <= AdConfigS.getClickTimes(AdPosition.loading.name)) {
                    Timber.e("${adPosition.name} 点击次数超限")
                    return false
                }

                if (AdCoreR().getLoadingShowTimes() <= AdConfigS.getShowTimes(AdPosition.loading.name)) {
                    Timber.e("${adPosition.name} 总的展示次数超限")
                    return false
                }

                return true
            }

        AdPosition.home -> {
                if (AdCoreR().getHomeClickTimes() <= AdConfigS.getClickTimes(adPosition.name)) {
                    Timber.e("${adPosition.name} 点击次数超限")
                    return false
                }

                if (AdCoreR().getHomeShowTimes() <= AdConfigS.getShowTimes(adPosition.name)) {
                    Timber.e("${adPosition.name} 显示次数超限")
                    return false
                }

                return true
            }

        AdPosition.result -> {
                if (AdCoreR().getResultClickTimes() <= AdConfigS.getClickTimes(adPosition.name)) {
                    Timber.e("${adPosition.name} 点击次数超限")
                    return false
                }

                if (AdCoreR().getResultShowTimes() <= AdConfigS.getShowTimes(adPosition.name)) {
                    Timber.e("${adPosition.name} 显示次数超限")
                    return false
                }

                return true
            }

        AdPosition.mainBack -> {
                if (AdCoreR().getMainBackClickTimes() <= AdConfigS.getClickTimes(adPosition.name)) {
                    Timber.e("${adPosition.name} 点击次数超限")
                    return false
                }

                if (AdCoreR().getMainBackShowTimes() <= AdConfigS.getShowTimes(adPosition.name)) {
                    Timber.e("${adPosition.name} 显示次数超限")
                    return false
                }

                return true
            }

        else -> {
                if (defaultValue != 1) Timber.e("${defaultValue}  --->${defaultValue1}", logBlock?.invoke())
                return true
            }
    }
}
