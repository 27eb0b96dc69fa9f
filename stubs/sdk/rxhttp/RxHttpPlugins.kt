/*
 * Stand-in for RxHttp (not served): its plug-in settings. init keeps the OkHttpClient every request
 * goes through, setOnParamAssembly the callback that adds the common query values and headers.
 */
package rxhttp

import okhttp3.OkHttpClient
import rxhttp.wrapper.param.RxHttp

object RxHttpPlugins {
    internal var okHttpClient = OkHttpClient()
    internal var onParamAssembly: ((RxHttp) -> Unit)? = null

    fun init(client: OkHttpClient): RxHttpPlugins {
        okHttpClient = client
        return this
    }

    fun setDebug(debug: Boolean): RxHttpPlugins = this

    fun setOnParamAssembly(callback: (RxHttp) -> Unit): RxHttpPlugins {
        onParamAssembly = callback
        return this
    }
}

/** The reply body as text; a reply with an error status fails. */
fun RxHttp.toStr(): RxHttp.Await<String> = RxHttp.Await(this) {
    if (!it.isSuccessful) throw java.io.IOException("HTTP ${it.code}")
    it.body?.string() ?: ""
}
