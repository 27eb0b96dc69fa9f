/*
 * Checks the user property myDay that InstallDay.getInstallDay logs, worked out from the install
 * time kept in MMKV under "installTime". Each case rewrites that time, calls getInstallDay and
 * reads the last "FirebaseAnalytics" log line.
 */
package com.dornero.vpn.free

import com.dornero.vpn.free.utils.InstallDay
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Job 12: the install-day buckets. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private fun myDayAfter(days: Long): String {
        // The install time is set to days × 86_400_000 ms plus one more second in the past, so the
        // whole days elapsed equal days. For example, 7 gives 604_801_000 ms.
        MMKV.defaultMMKV().encode("installTime", System.currentTimeMillis() - days * 24 * 3600 * 1000 - 1000)
        InstallDay.getInstallDay()
        return ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg
    }

    @Test
    fun installDayBucketsAreDailyThenWeeklyThenTwoLongOnes() {
        // With no install time stored beforehand, the first call reports bucket z0.
        InstallDay.getInstallDay()
        assertEquals("property myDay=z0", ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg)
        // Days 1 to 6 each have their own bucket. Days 7 and 13 both give z7, 14 gives z8, 21 and
        // 27 give z9, 28 and 60 give z10, and 61 gives z11.
        val buckets = mapOf(1L to "z1", 6L to "z6", 7L to "z7", 13L to "z7", 14L to "z8", 21L to "z9", 27L to "z9",
            28L to "z10", 60L to "z10", 61L to "z11")
        buckets.forEach { (days, bucket) -> assertEquals("after $days days", "property myDay=$bucket", myDayAfter(days)) }
    }
}
