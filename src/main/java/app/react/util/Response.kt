/* The cache key of a fetch request, built by NativeUtils. */
package app.react.util

import images.AuthConfig

data class Response(
    val uri: String,
    val resizeOptions: Any?,
    val rotationOptions: Any?,
    val decodeOptions: Any?,
    val authConfig: AuthConfig?,
    val pluginName: String?
) {
    var callerContext: Any? = null
}
