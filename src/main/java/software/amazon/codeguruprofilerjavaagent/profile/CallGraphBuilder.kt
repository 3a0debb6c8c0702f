package software.amazon.codeguruprofilerjavaagent.profile

/**
 * Collects sampled stacks into a call tree. Each node counts, per counter type, the samples whose stack ended in it.
 */
class CallGraphBuilder(private val maxStackDepth: Int) {
    val root = Node()

    class Node {
        val children: MutableMap<String, Node> = HashMap()
        val counts: MutableMap<String, Long> = HashMap()
    }

    /**
     * [frames] start at the innermost call, as a stack trace does; only the innermost [maxStackDepth] are kept.
     */
    fun addStack(frames: List<String>, counterType: String, count: Long) {
        var node = root
        for (frame in frames.take(maxStackDepth).asReversed()) {
            node = node.children.getOrPut(frame) { Node() }
        }
        node.counts.merge(counterType, count, Long::plus)
    }

    /** Zeroes the counts and keeps the tree. */
    fun resetCounters() = resetCounters(root)

    private fun resetCounters(node: Node) {
        node.counts.clear()
        node.children.values.forEach { resetCounters(it) }
    }
}
