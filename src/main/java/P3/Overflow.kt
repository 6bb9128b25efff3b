/* The overflow values of a view style. */
package P3

enum class Overflow { VISIBLE, HIDDEN, SCROLL }
