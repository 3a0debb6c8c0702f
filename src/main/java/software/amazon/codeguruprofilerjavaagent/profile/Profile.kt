package software.amazon.codeguruprofilerjavaagent.profile

import java.time.Instant
import software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata
import software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata
import software.amazon.codeguruprofilerjavaagent.profile.metadata.SamplingMetadata

/**
 * One profiling period, as it is reported to the profiling service.
 */
class Profile(
        val start: Instant,
        val end: Instant,
        val callGraph: CallGraphBuilder,
        val heapSummary: HeapSummary?,
        val agentMetadata: AgentMetadata,
        val samplingMetadata: SamplingMetadata,
        val errorsMetadata: ErrorsMetadata
)
