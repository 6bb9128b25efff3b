/* The text-transform values of a text style. */
package f4

enum class TextTransform { NONE, UPPERCASE, LOWERCASE, CAPITALIZE }
