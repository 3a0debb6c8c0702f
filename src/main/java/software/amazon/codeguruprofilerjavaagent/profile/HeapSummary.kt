package software.amazon.codeguruprofilerjavaagent.profile

/**
 * The heap's content in one profiling period.
 */
class HeapSummary {
    class Builder {
        fun clear() {
        }
    }
}
