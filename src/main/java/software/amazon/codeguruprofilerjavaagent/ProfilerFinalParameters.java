package software.amazon.codeguruprofilerjavaagent;

import lombok.Builder;
import lombok.Getter;

import software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

/**
 * The parts {@link Profiler.Builder} wires together for the profiling command.
 */
@Builder
@Getter
class ProfilerFinalParameters {
    private final boolean enableFleetInfoLookup;
    private final ErrorsMetadata errorsMetadata;
    private final CodeGuruProfilerSDKClientProvider.CodeGuruProfilerSDKClientProviderBuilder codeGuruClientBuilder;
}
