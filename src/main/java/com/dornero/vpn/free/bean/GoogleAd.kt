/*
 * Holds five nullable lists of AdItem, each with a click count and a show count, plus two total
 * counts. Everything is readable but cannot be assigned from outside the class. The hand-written
 * equals, hashCode and toString cover all seventeen fields, so two instances match only when every
 * list and count matches.
 */
package com.dornero.vpn.free.bean

class GoogleAd {

    /**
     * Each list may stay null, because nothing in this class assigns it and the private setter
     * blocks assignment from outside.
     */
    var connect: List<AdItem>? = null
        private set
    /**
     * Has no getter, yet equals still compares it, hashCode mixes it in and toString prints it.
     */
    private var connectClickTimes: Int = 0
    private var connectShowTimes: Int = 0
    var home: List<AdItem>? = null
        private set
    var homeClickTimes: Int = 0
        private set
    var homeShowTimes: Int = 0
        private set
    var loading: List<AdItem>? = null
        private set
    var loadingClickTimes: Int = 0
        private set
    var loadingShowTimes: Int = 0
        private set
    var mainBack: List<AdItem>? = null
        private set
    var mainBackClickTimes: Int = 0
        private set
    var mainBackShowTimes: Int = 0
        private set
    var result: List<AdItem>? = null
        private set
    var resultClickTimes: Int = 0
        private set
    var resultShowTimes: Int = 0
        private set
    var s_appTotalClickTimes: Int = 0
        private set
    var s_appTotalShowTimes: Int = 0
        private set

    /**
     * Checks all seventeen fields in declaration order and returns false at the first mismatch.
     * Lists compare element by element, so equal elements in the same order match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GoogleAd) return false

        if (connect != other.connect) return false
        if (connectClickTimes != other.connectClickTimes) return false
        if (connectShowTimes != other.connectShowTimes) return false
        if (home != other.home) return false
        if (homeClickTimes != other.homeClickTimes) return false
        if (homeShowTimes != other.homeShowTimes) return false
        if (loading != other.loading) return false
        if (loadingClickTimes != other.loadingClickTimes) return false
        if (loadingShowTimes != other.loadingShowTimes) return false
        if (mainBack != other.mainBack) return false
        if (mainBackClickTimes != other.mainBackClickTimes) return false
        if (mainBackShowTimes != other.mainBackShowTimes) return false
        if (result != other.result) return false
        if (resultClickTimes != other.resultClickTimes) return false
        if (resultShowTimes != other.resultShowTimes) return false
        if (s_appTotalClickTimes != other.s_appTotalClickTimes) return false
        if (s_appTotalShowTimes != other.s_appTotalShowTimes) return false

        return true
    }

    override fun hashCode(): Int {
        // For a null list, Kotlin's nullable hashCode extension returns 0 instead of throwing. The
        // local is named result1 so that the later reference to result still means the property.
        var result1 = connect.hashCode()
        // Each step multiplies by 31 and adds the next field, and Int overflow wraps silently.
        // With every list null and every count 0 the hash is 0. With only s_appTotalClickTimes =
        // 1, the hash becomes 1 and then 1*31 + 0 = 31.
        result1 = 31 * result1 + connectClickTimes
        result1 = 31 * result1 + connectShowTimes
        result1 = 31 * result1 + home.hashCode()
        result1 = 31 * result1 + homeClickTimes
        result1 = 31 * result1 + homeShowTimes
        result1 = 31 * result1 + loading.hashCode()
        result1 = 31 * result1 + loadingClickTimes
        result1 = 31 * result1 + loadingShowTimes
        result1 = 31 * result1 + mainBack.hashCode()
        result1 = 31 * result1 + mainBackClickTimes
        result1 = 31 * result1 + mainBackShowTimes
        result1 = 31 * result1 + result.hashCode()
        result1 = 31 * result1 + resultClickTimes
        result1 = 31 * result1 + resultShowTimes
        result1 = 31 * result1 + s_appTotalClickTimes
        result1 = 31 * result1 + s_appTotalShowTimes
        return result1
    }

    /**
     * Prints every field, including the two private connect counts, and each list appears through
     * its own toString.
     */
    override fun toString(): String {
        return "GoogleAd(connect=$connect, connectClickTimes=$connectClickTimes, connectShowTimes=$connectShowTimes, home=$home, homeClickTimes=$homeClickTimes, homeShowTimes=$homeShowTimes, loading=$loading, loadingClickTimes=$loadingClickTimes, loadingShowTimes=$loadingShowTimes, mainBack=$mainBack, mainBackClickTimes=$mainBackClickTimes, mainBackShowTimes=$mainBackShowTimes, result=$result, resultClickTimes=$resultClickTimes, resultShowTimes=$resultShowTimes, s_appTotalClickTimes=$s_appTotalClickTimes, s_appTotalShowTimes=$s_appTotalShowTimes)"
    }


}
