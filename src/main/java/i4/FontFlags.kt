/* Font flags read when a font style is applied. */
package i4

object FontFlags {
    var flags = 0
}
