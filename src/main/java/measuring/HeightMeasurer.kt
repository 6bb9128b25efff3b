/* Reads the height of an item. */
package measuring

interface HeightMeasurer {
    fun getHeight(item: Any?): Int
}
