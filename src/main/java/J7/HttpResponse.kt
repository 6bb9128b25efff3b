/* An HTTP response and its builder. */
package J7

data class HttpResponse(val code: Int, val body: String?) {
    fun toBuilder() = HttpResponseBuilder(code, body)
}

class HttpResponseBuilder(var code: Int, var body: String?) {
    fun build() = HttpResponse(code, body)
}
