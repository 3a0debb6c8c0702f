/*
 * Holds per-key unscaled sample counts, emptied in place by clear.
 */
package software.amazon.codeguruprofilerjavaagent.profile

data class MemoryProfileSamplingMetadata(val unscaledSamples: MutableMap<String, Int> = mutableMapOf()) {
    fun clear() = unscaledSamples.clear()
}
