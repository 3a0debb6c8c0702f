/*
 * Carries what a program sets on the profiler: a profiling group name, two feature flags and an
 * integration mode that defaults to the code integration constant. The builder gains a
 * package-private getter so the group name can be read before build().
 */
package software.amazon.codeguruprofilerjavaagent;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;

/**
 * The parameters a program sets on {@link Profiler.Builder}.
 */
@Builder
@Getter
@ToString
public class ProfilerParameters {
    private final String profilingGroupName;
    @Builder.Default
    private final String integrationMode = AgentMetadata.AgentInfo.CODE_INTEGRATION_MODE;
    private final boolean heapSummaryEnabled;
    private final boolean allocationProfilingEnabled;

    static class ProfilerParametersBuilder {
        String getProfilingGroupName() {
            return profilingGroupName;
        }
    }
}
