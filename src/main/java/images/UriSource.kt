/* An image source by URI, and the auth config a request plugin builds. */
package images

interface AuthConfig

data class UriSource(val uri: String)
