/*
 * Turns an OkHttp response into the app's Response, a pair of a code and decoded text. For a
 * successful reply, the body's JSON field "t" holds scrambled Base64. splitResponse cuts it into
 * four equal parts plus a tail, and swipeCase reorders them and decodes the result. The code is 0
 * for any successful reply, otherwise the HTTP status, and any exception yields empty text with
 * the HTTP status.
 */
package com.dornero.vpn.free.net

import com.alibaba.fastjson.JSON
import com.google.android.gms.common.util.Base64Utils
import com.dornero.vpn.free.bean.Response
import rxhttp.wrapper.parse.TypeParser

class ResponseParser : TypeParser<Response>() {
    override fun onParse(response: okhttp3.Response): Response {
        return try {

            var resultStr = ""
            // string() consumes the body, so it is read only once here; a null body becomes empty
            // text.
            val body = response.body?.string() ?: ""
            var originCode = ""
            if (response.isSuccessful) {
                // A successful reply without "t" leaves the text empty but still returns code 0,
                // so callers fail later when they parse it.
                originCode = if (JSON.parseObject(body).containsKey("t")) {
                    JSON.parseObject(body).getString("t")
                } else {
                    ""
                }
                if (originCode.isNotEmpty()) {
                    val parts = splitResponse(originCode)
                    resultStr = swipeCase(parts)
                }
            }
            log(response, resultStr)
            Response(if (response.isSuccessful) 0 else response.code, resultStr)
        } catch (e: Exception) {
            e.printStackTrace()
            Response(response.code, "")
        }
    }

    /**
     * Splits the text into four equal parts plus the leftover tail.
     * @param resultStr
     */
    private fun splitResponse(resultStr: String): ArrayList<String> {
        if (resultStr.isEmpty()) {
            return ArrayList()
        }
        var lastChar = ""
        var str = resultStr

        if (resultStr.length % 4 != 0) {
            // Example: with length 10 the last 2 characters form the tail, and the first 8 are
            // split into four parts of 2.
            lastChar = resultStr.substring(resultStr.length - resultStr.length % 4)
            str = resultStr.substring(0, resultStr.length - resultStr.length % 4)
        }
        val swipeStrList = ArrayList<String>()
        // Input shorter than 4 gives partLength 0, so the four parts are empty and the whole
        // string ends up in the tail.
        val partLength: Int = str.length / 4

        for (i in 0..3) {
            val splitStr = str.substring(partLength * i, partLength * (i + 1))
            swipeStrList.add(splitStr)
        }
        swipeStrList.add(lastChar)
        return swipeStrList
    }

    /**
     * Joins the parts in the order 3, 2, 0, 1, tail, pads with "=" and Base64-decodes them.
     */
    fun swipeCase(result: ArrayList<String>): String {
        if (result.size != 5) {
            return ""
        }
        // Example: parts "ab","cd","ef","gh" with tail "ij" join to "ghefabcdij".
        var base64Str = result[3] + result[2] + result[0] + result[1] + result[4]
        while (base64Str.length % 4 != 0) {
            base64Str += "="
        }
        val decodeByte = Base64Utils.decode(base64Str)
        // String(bytes) uses the platform default charset, which is UTF-8 on Android.
        return String(decodeByte)
    }

    fun log(response: okhttp3.Response, resultStr: String) {
    }

}
