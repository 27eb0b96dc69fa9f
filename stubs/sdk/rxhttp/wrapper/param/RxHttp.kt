/*
 * Stand-in for RxHttp (not served): a small HTTP client that hands the work to OkHttp. A relative
 * path goes to net.Uri's default domain, or to Uri.upLoadPingDomain after
 * setDomainToUpLoadPingIfAbsent; the param-assembly callback of RxHttpPlugins runs when the request
 * is built, unless setAssemblyEnabled(false).
 */
package rxhttp.wrapper.param

import com.dornero.vpn.free.net.ResponseParser
import com.dornero.vpn.free.net.Uri
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import rxhttp.RxHttpPlugins

class RxHttp private constructor(private val method: String, private val url: String) {
    companion object {
        fun get(url: String) = RxHttp("GET", url)
        fun postForm(url: String) = RxHttp("POST", url)
    }

    private val queries = ArrayList<Pair<String, String>>()
    private val headers = ArrayList<Pair<String, String>>()
    private var assemblyEnabled = true
    private var domain: String? = null

    fun addQuery(key: String, value: Any?): RxHttp {
        queries.add(key to value.toString())
        return this
    }

    fun addHeader(key: String, value: String): RxHttp {
        headers.add(key to value)
        return this
    }

    fun setAssemblyEnabled(enabled: Boolean): RxHttp {
        assemblyEnabled = enabled
        return this
    }

    fun setDomainToUpLoadPingIfAbsent(): RxHttp {
        domain = Uri.upLoadPingDomain
        return this
    }

    internal fun buildRequest(): Request {
        if (assemblyEnabled) RxHttpPlugins.onParamAssembly?.invoke(this)
        val absolute = if (url.startsWith("http")) url
        else (domain ?: Uri.defaultDomain).trimEnd('/') + "/" + url.trimStart('/')
        val httpUrl = absolute.toHttpUrl().newBuilder()
        queries.forEach { httpUrl.addQueryParameter(it.first, it.second) }
        val builder = Request.Builder().url(httpUrl.build())
        headers.forEach { builder.addHeader(it.first, it.second) }
        return builder.method(method, if (method == "POST") FormBody.Builder().build() else null).build()
    }

    /** One request and the parser of its reply; await() suspends until OkHttp answers. */
    class Await<T>(private val rxHttp: RxHttp, private val parser: (Response) -> T) {
        suspend fun await(): T = suspendCancellableCoroutine { continuation ->
            val call = RxHttpPlugins.okHttpClient.newCall(rxHttp.buildRequest())
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        continuation.resume(response.use(parser))
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                }
            })
        }
    }
}

/** The reply parsed by the app's ResponseParser (the parser registered under the name Response). */
@Suppress("UNCHECKED_CAST")
fun <T> RxHttp.toResponse(): RxHttp.Await<T> = RxHttp.Await(this) { ResponseParser().onParse(it) as T }
