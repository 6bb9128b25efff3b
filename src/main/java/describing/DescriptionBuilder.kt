/* Builds a description "name{v1, v2}" from the chain of nodes after its head. */
package describing

import billing.HolderNode

class DescriptionBuilder(private val name: String) {
    private val head = HolderNode()
    var tail = head

    override fun toString() =
        generateSequence(head.next) { it.next }.joinToString(", ", "$name{", "}") { it.value.toString() }
}
