/* Tells whether a text sequence carries spans. */
package app.react.util

interface SpannableChecker {
    fun isSpannable(sequence: CharSequence): Boolean
}
