package software.amazon.codeguruprofilerjavaagent;

/**
 * What a program can do with a profiler.
 */
public interface IProfiler {
    void start();

    void stop();

    boolean isRunning();

    boolean isProfiling();
}
