package software.amazon.codeguruprofilerjavaagent.profile

/**
 * The heap's content in one profiling period: for each class, its instance count and total size in bytes, as the
 * period's last heap inspection found them.
 */
class HeapSummary(val entries: Map<String, Entry>) {
    class Entry(val instanceCount: Long, val totalSizeInBytes: Long)

    class Builder {
        private val entries = HashMap<String, Entry>()

        fun add(className: String, instanceCount: Long, totalSizeInBytes: Long) {
            entries[className] = Entry(instanceCount, totalSizeInBytes)
        }

        fun clear() = entries.clear()

        fun build() = HeapSummary(entries.toMap())
    }
}
