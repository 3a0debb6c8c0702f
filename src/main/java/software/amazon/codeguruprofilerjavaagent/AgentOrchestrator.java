/*
 * Declares two ways to fetch an agent configuration, the second sending a map of metadata with the
 * request; both answer with an Optional.
 */
package software.amazon.codeguruprofilerjavaagent;

import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;

/**
 * Asks the profiling service how to profile.
 */
interface AgentOrchestrator {
    Optional<AgentConfiguration> configureAgent();

    Optional<AgentConfiguration> configureAgent(Map<String, String> configureAgentMetadata);
}
