/* Something that knows its own height. */
package measuring

interface HeightMeasurable {
    fun height(): Int
}
