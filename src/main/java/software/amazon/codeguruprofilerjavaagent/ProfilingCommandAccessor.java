/*
 * Keeps a profiler's current command in an AtomicReference so threads can read and swap it without
 * locks. Reads give an Optional that is empty until a command is set, and a swap succeeds only
 * while the expected command, compared by identity, is still current; subclasses decide how a
 * command is created and started.
 */
package software.amazon.codeguruprofilerjavaagent;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;

/**
 * Holds the current {@link ProfilingCommands} of a profiler.
 */
abstract class ProfilingCommandAccessor {
    private final AtomicReference<ProfilingCommands> profilingCommand = new AtomicReference<>();

    Optional<ProfilingCommands> getProfilingCommand() {
        return Optional.ofNullable(profilingCommand.get());
    }

    /**
     * Replaces the command only while the current one is {@code expected}.
     *
     * @return whether it was replaced
     */
    boolean setProfilingCommand(final ProfilingCommands expected, final ProfilingCommands replacement) {
        // Passing null as expected installs a command only if none is set yet.
        return profilingCommand.compareAndSet(expected, replacement);
    }

    abstract ProfilingCommands createNewProfilingCommand(ProfilerParametersMerger parametersMerger,
                                                         ProfilerParameters params,
                                                         ProfilerFinalParameters finalParams);

    public abstract void startWithProfilingCommand(TriFunction<ProfilerParametersMerger, ProfilerParameters,
            ProfilerFinalParameters, ProfilingCommands> profilingCommandProvider);
}
