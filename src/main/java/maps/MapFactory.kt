/* Supplies a new concurrent map. */
package maps

interface MapFactory {
    fun newConcurrentMap(): Any
}
