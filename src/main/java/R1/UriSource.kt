/* An image source by URI, and the auth config a request plugin builds. */
package R1

interface AuthConfig

data class UriSource(val uri: String)
