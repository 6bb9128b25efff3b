/* The text-transform values of a text style. */
package styles

enum class TextTransform { NONE, UPPERCASE, LOWERCASE, CAPITALIZE }
