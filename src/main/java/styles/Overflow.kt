/* The overflow values of a view style. */
package styles

enum class Overflow { VISIBLE, HIDDEN, SCROLL }
