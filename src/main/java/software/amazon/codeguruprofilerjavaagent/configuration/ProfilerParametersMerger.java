/*
 * Holds the live profiling settings that ProfilingCommand reads on each pass. The five mutable
 * fields start at fixed defaults and only merge changes them, while the heap-summary and
 * allocation flags are read straight from the program's parameters and never change. merge applies
 * whatever an answer contains and leaves every other field alone.
 */
package software.amazon.codeguruprofilerjavaagent.configuration;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;

import software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import software.amazon.codeguruprofilerjavaagent.ProfilerParameters;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

/**
 * Merges the parameters a program set with the agent configuration that the profiling service answers. The defaults
 * hold until the service says otherwise; an agent parameter that doesn't parse is recorded and the last good value
 * stays.
 */
@Getter
public class ProfilerParametersMerger {
    private static final Logger LOG = Logger.getLogger(ProfilerParametersMerger.class.getName());
    @Getter(AccessLevel.NONE)
    private final ProfilerParameters parameters;
    @Getter(AccessLevel.NONE)
    private final ErrorsMetadata errorsMetadata;
    private boolean shouldProfile = true;
    private int periodInSeconds = 300;
    private long samplingIntervalInMilliseconds = 1000;
    /**
     * 5 * 60 * 1000 = 300000 ms, the same span as the 300-second default period.
     */
    private long reportingIntervalInMilliseconds = 5 * 60 * 1000;
    private int maxStackDepth = 1000;

    public ProfilerParametersMerger(final ProfilerParameters parameters, final ErrorsMetadata errorsMetadata) {
        this.parameters = parameters;
        this.errorsMetadata = errorsMetadata;
    }

    public boolean isHeapSummaryEnabled() {
        return parameters.isHeapSummaryEnabled();
    }

    public boolean isAllocationProfilingEnabled() {
        return parameters.isAllocationProfilingEnabled();
    }

    public void merge(final AgentConfiguration configuration) {
        // A null field means the answer did not set it; the check also keeps the unboxing below
        // from throwing NullPointerException.
        if (configuration.shouldProfile() != null) {
            shouldProfile = configuration.shouldProfile();
        }
        if (configuration.periodInSeconds() != null) {
            periodInSeconds = configuration.periodInSeconds();
        }
        // A missing map counts as empty, so each parse below keeps its last value.
        final Map<String, String> agentParameters = configuration.agentParameters() == null
                ? Map.of() : configuration.agentParameters();
        samplingIntervalInMilliseconds = parse(agentParameters, "SamplingIntervalInMilliseconds", samplingIntervalInMilliseconds);
        reportingIntervalInMilliseconds = parse(agentParameters, "ReportingIntervalInMilliseconds", reportingIntervalInMilliseconds);
        // The cast keeps the low 32 bits, so "4294967297" becomes 1.
        maxStackDepth = (int) parse(agentParameters, "MaxStackDepth", maxStackDepth);
    }

    /**
     * A missing key keeps the last value rather than the default. Any long parses, zero and
     * negatives included, while text such as "abc" is recorded as a warning in the errors metadata
     * and also keeps the last value.
     */
    private long parse(final Map<String, String> agentParameters, final String name, final long lastValue) {
        final String value = agentParameters.get(name);
        if (value == null) {
            return lastValue;
        }
        try {
            return Long.parseLong(value);
        } catch (final NumberFormatException e) {
            errorsMetadata.record(LOG, Level.WARNING, "Ignoring agent parameter " + name + "=" + value, e);
            return lastValue;
        }
    }
}
