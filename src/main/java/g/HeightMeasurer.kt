/* Reads the height of an item. */
package g

interface HeightMeasurer {
    fun getHeight(item: Any?): Int
}
