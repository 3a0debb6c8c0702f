package software.amazon.codeguruprofilerjavaagent.flightrecorder

/**
 * The JFR events the profiler records.
 */
enum class FlightRecorderEventType(val eventName: String) {
    OBJECT_COUNT("jdk.ObjectCount"),
    OBJECT_ALLOCATION_SAMPLE("jdk.ObjectAllocationSample")
}
