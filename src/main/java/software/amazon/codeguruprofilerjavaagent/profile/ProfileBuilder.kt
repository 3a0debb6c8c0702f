package software.amazon.codeguruprofilerjavaagent.profile

/**
 * Builds a profile for a profiling period. If the hardReset parameter passed to [clear] is false, the existing
 * builders are kept and only their data is cleared; otherwise they are replaced with new ones.
 */
data class ProfileBuilder(private val maxStackDepth: Int) {

    // These accumulate the data for the current period and are cleared when the profile is produced for the next
    // period
    var callGraphBuilder : CallGraphBuilder = CallGraphBuilder(maxStackDepth)
        private set

    var heapSummaryBuilder : HeapSummary.Builder = HeapSummary.Builder()
        private set

    var memoryProfileSamplingMetadata: MemoryProfileSamplingMetadata = MemoryProfileSamplingMetadata()
        private set

    /**
     * As a data class, equality covers only maxStackDepth and not the builders. A soft reset keeps
     * the same instances, so references handed out earlier see the cleared data. After a hard
     * reset, old references keep the old data.
     */
    fun clear(hardReset: Boolean = false) {
        // Hard resetting decides to de-reference these old builders and start from scratch
        if (hardReset) {
            callGraphBuilder = CallGraphBuilder(maxStackDepth)
            heapSummaryBuilder = HeapSummary.Builder()
            memoryProfileSamplingMetadata = MemoryProfileSamplingMetadata()
        } else {
            // Soft resetting simply clears all counters
            callGraphBuilder.resetCounters()
            heapSummaryBuilder.clear()
            memoryProfileSamplingMetadata.clear()
        }
    }
}
