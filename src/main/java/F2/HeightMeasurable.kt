/* Something that knows its own height. */
package F2

interface HeightMeasurable {
    fun height(): Int
}
