/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): the request types and the
 * results that load callbacks receive.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class ResponseInfo {
    val mediationAdapterClassName: String? = null
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message) {
    val responseInfo: ResponseInfo? = null
}
