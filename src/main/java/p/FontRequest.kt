/* A request for a font family: its context, name and config. */
package p

class FontRequest(val context: Any?, val name: Any?, val config: Any?)
