/* A request for a font family: its context, name and config. */
package fonts

class FontRequest(val context: Any?, val name: Any?, val config: Any?)
