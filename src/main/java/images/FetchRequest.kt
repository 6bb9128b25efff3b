/* An image fetch request and the plugin that may supply its auth config. */
package images

import android.net.Uri

class FetchRequest(
    val sourceUri: Uri,
    val resizeOptions: Any?,
    val rotationOptions: Any?,
    val decodeOptions: Any?,
    val plugin: RequestPlugin?
)

interface RequestPlugin {
    fun buildConfig(): AuthConfig?
}
