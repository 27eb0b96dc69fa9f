/*
 * Stand-in for RxHttp (not served): the base class of a reply parser.
 */
package rxhttp.wrapper.parse

abstract class TypeParser<T> {
    abstract fun onParse(response: okhttp3.Response): T
}
