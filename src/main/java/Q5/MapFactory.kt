/* Supplies a new concurrent map. */
package Q5

interface MapFactory {
    fun newConcurrentMap(): Any
}
