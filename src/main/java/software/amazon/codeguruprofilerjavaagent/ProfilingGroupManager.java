/*
 * Declares one call that creates a profiling group and returns its description, or empty.
 */
package software.amazon.codeguruprofilerjavaagent;

import java.util.Optional;

import software.amazon.awssdk.services.codeguruprofiler.model.ProfilingGroupDescription;

interface ProfilingGroupManager {
    Optional<ProfilingGroupDescription> createProfilingGroup();
}
