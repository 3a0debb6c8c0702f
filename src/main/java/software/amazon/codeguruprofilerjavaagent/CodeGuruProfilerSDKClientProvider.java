/*
 * Keeps the settings for the profiler's SDK client and builds the client on the first getClient
 * call, reusing that instance afterward. The Lombok builder gains getters for region and
 * credentials, so these can be read back before any client exists.
 */
package software.amazon.codeguruprofilerjavaagent;

import lombok.Builder;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.codeguruprofiler.model.ComputePlatform;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInfo;

/**
 * Provides an instance of {@link CodeGuruProfilerSDKClient}. Initializes lazily and overriding the
 * client before initialization is possible.
 */
@Builder
class CodeGuruProfilerSDKClientProvider {
    private final String profilingGroupName;
    private final String computePlatform;
    private final AwsCredentialsProvider awsCredentialsProvider;
    private final Region awsRegion;
    private final ErrorsMetadata errorsMetadata;
    private final AgentMetadata agentMetadata;
    /**
     * Null until the first getClient call, then returned unchanged by every later call.
     */
    private CodeGuruProfilerSDKClient client;

    public CodeGuruProfilerSDKClient getClient() {
        if (client == null) {
            // Without fleet info the fleet instance id becomes an empty string rather than null.
            // agentMetadata must be non-null.
            final String fleetInstanceId = agentMetadata.getFleetInfo()
                    .map(FleetInfo::getFleetInstanceId)
                    .orElse("");
            // A null platform falls back to DEFAULT, which never triggers Lambda auto-creation in
            // the client.
            final String computePlatform = this.computePlatform == null ? ComputePlatform.DEFAULT.toString() : this.computePlatform;
            client = new CodeGuruProfilerSDKClient(profilingGroupName, fleetInstanceId, computePlatform,
                    awsCredentialsProvider, awsRegion, CodeGuruProfilerSDKClientOverrideConfiguration.DEFAULT, errorsMetadata);
        }
        return client;
    }

    /**
     * Adds read access to the Lombok-generated builder class; Lombok supplies the setters and
     * build method.
     */
    public static class CodeGuruProfilerSDKClientProviderBuilder {
        public Region getAwsRegion() {
            return awsRegion;
        }

        public AwsCredentialsProvider getAwsCredentialsProvider() {
            return awsCredentialsProvider;
        }
    }
}
