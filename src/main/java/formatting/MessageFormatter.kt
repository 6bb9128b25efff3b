/* Fills the %s places of a message template. */
package formatting

import java.util.Locale

object MessageFormatter {
    fun format(template: String, vararg args: Any?) = String.format(Locale.ROOT, template, *args)
}
