package software.amazon.codeguruprofilerjavaagent;

/**
 * A running profiler, as {@link Profiler} controls it.
 */
interface ProfilingCommands {
    void scheduleProfiling();

    void stopProfiling();

    boolean isProfilingScheduled();

    boolean isProfiling();
}
