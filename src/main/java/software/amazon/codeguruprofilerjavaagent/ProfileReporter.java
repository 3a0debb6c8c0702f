package software.amazon.codeguruprofilerjavaagent;

/**
 * Sends a profile to the profiling service.
 */
interface ProfileReporter<T> {
    boolean report(T profile);
}
