/*
 * Wraps the CodeGuru Profiler SDK client so the agent can fetch its configuration, upload profiles
 * and create its profiling group, turning most SDK failures into empty or false results recorded
 * in errorsMetadata. The profiling group name, fleet instance id and compute platform are fixed at
 * construction and sent with each request. When configureAgent or report finds the profiling group
 * missing and the platform is AWS Lambda, it calls createProfilingGroup before answering.
 * configureAgent then asks the caller to keep profiling with a 300-second period, while report
 * rethrows the not-found exception. A ValidationException from configureAgent is also rethrown, so
 * the caller decides what stopping means.
 */
package software.amazon.codeguruprofilerjavaagent;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.codeguruprofiler.CodeGuruProfilerClient;
import software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import software.amazon.awssdk.services.codeguruprofiler.model.ComputePlatform;
import software.amazon.awssdk.services.codeguruprofiler.model.ConfigureAgentRequest;
import software.amazon.awssdk.services.codeguruprofiler.model.ConfigureAgentResponse;
import software.amazon.awssdk.services.codeguruprofiler.model.ConflictException;
import software.amazon.awssdk.services.codeguruprofiler.model.CreateProfilingGroupRequest;
import software.amazon.awssdk.services.codeguruprofiler.model.CreateProfilingGroupResponse;
import software.amazon.awssdk.services.codeguruprofiler.model.PostAgentProfileRequest;
import software.amazon.awssdk.services.codeguruprofiler.model.ProfilingGroupDescription;
import software.amazon.awssdk.services.codeguruprofiler.model.ResourceNotFoundException;
import software.amazon.awssdk.services.codeguruprofiler.model.ValidationException;
import software.amazon.codeguruprofilerjavaagent.profile.Profile;
import software.amazon.codeguruprofilerjavaagent.profile.ProfileIonKeys.SDK_ERROR_TYPE;
import software.amazon.codeguruprofilerjavaagent.profile.ProfileIonSerializer;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

/**
 * A facade for CodeGuruProfilerClient.
 */
class CodeGuruProfilerSDKClient implements AgentOrchestrator, ProfileReporter<Profile>, ProfilingGroupManager {
    private static final Logger LOG = Logger.getLogger(CodeGuruProfilerSDKClient.class.getName());
    /**
     * Seconds, 5 * 60 = 300. This is the period returned whenever the profiling group is missing,
     * and it matches the "after 5 minutes" wording in the log messages.
     */
    private static final int INTERVAL_ON_RESOURCE_NOT_FOUND = 5 * 60;

    @Getter(value = AccessLevel.PACKAGE)
    private final String fleetInstanceId;
    @Getter(value = AccessLevel.PACKAGE)
    private final String computePlatform;
    @Getter(value = AccessLevel.PACKAGE)
    private final CodeGuruProfilerClient client;
    @Getter(value = AccessLevel.PACKAGE)
    private final String profilingGroupName;
    /**
     * Always created in the constructor rather than passed in, even when the client itself is
     * injected.
     */
    @Getter(value = AccessLevel.PACKAGE)
    private final ProfileIonSerializer serializer;
    /**
     * Shared sink for SDK failures. Conflicts on create and validation errors on configure are
     * only logged and never reach it.
     */
    @Getter(value = AccessLevel.PACKAGE)
    private final ErrorsMetadata errorsMetadata;


    /**
     * Builds the underlying CodeGuruProfilerClient with an Apache HTTP client.
     */
    CodeGuruProfilerSDKClient(final String profilingGroupName,
                              final String fleetInstanceId,
                              final String computePlatform,
                              final AwsCredentialsProvider awsCredentialsProvider,
                              final Region awsRegion,
                              final ClientOverrideConfiguration clientOverrideConfiguration,
                              final ErrorsMetadata errorsMetadata) {
        // Delegates to the injected-client constructor. Credentials, region and override
        // configuration only shape the built client and are not kept as fields.
        this(profilingGroupName, fleetInstanceId, computePlatform,
                CodeGuruProfilerClient.builder()
                        .credentialsProvider(awsCredentialsProvider)
                        .region(awsRegion)
                        .overrideConfiguration(clientOverrideConfiguration)
                        .httpClientBuilder(ApacheHttpClient.builder())
                        .build()
                , errorsMetadata);
    }

    /**
     * Takes an already built client. None of the arguments is checked for null.
     */
    CodeGuruProfilerSDKClient(final String profilingGroupName, final String fleetInstanceId, String computePlatform,
                              final CodeGuruProfilerClient client, final ErrorsMetadata errorsMetadata) {
        this.profilingGroupName = profilingGroupName;
        this.fleetInstanceId = fleetInstanceId;
        this.computePlatform = computePlatform;
        this.client = client;
        this.serializer = new ProfileIonSerializer();
        this.errorsMetadata = errorsMetadata;
    }

    /**
     * Configure the agent without configuration metadata.
     */
    @Override
    public Optional<AgentConfiguration> configureAgent() {
        // Null means the request is built without a metadata field.
        return configureAgent(null);
    }

    /**
     * Configure the application with the CodeGuru profiler Service.
     */
    @Override
    public Optional<AgentConfiguration> configureAgent(final Map<String, String> configureAgentMetadata) {
        try {
            ConfigureAgentRequest.Builder configureAgentRequestBuilder = ConfigureAgentRequest.builder()
                    .profilingGroupName(profilingGroupName)
                    .fleetInstanceId(fleetInstanceId);
            // Null and empty maps both leave metadata unset, so an empty map is never sent to the
            // service.
            if (configureAgentMetadata != null && !configureAgentMetadata.isEmpty()) {
                configureAgentRequestBuilder.metadataWithStrings(configureAgentMetadata);
            }

            final ConfigureAgentResponse response = client.configureAgent(configureAgentRequestBuilder.build());
            // A null response or null configuration falls through to Optional.empty(), the same
            // result as a generic failure.
            if (response != null && response.configuration() != null) {
                return Optional.of(response.configuration());
            }
        } catch (final ResourceNotFoundException e) {
            // Auto-creation happens only when computePlatform is exactly the Lambda enum string.
            // For example, the DEFAULT platform supplied by the provider never matches.
            if (shouldAutoCreateProfilingGroup()) {
                errorsMetadata.recordSdk(LOG, Level.INFO, String.format("Profiling group not found. Will try to create"
                                + " a profiling group with name = %s and compute platform = %s and retry calling configure agent after 5"
                                + " minutes, Make sure Lambda's execution role has AmazonCodeGuruProfilerAgentAccess policy added.",
                        profilingGroupName, computePlatform), null, SDK_ERROR_TYPE.CONFIGURE_AGENT_RNFE_AUTO_CREATE_ENABLED_ERRORS);
                // The result of the create call is ignored. Whether it succeeds, conflicts or
                // fails, the method still returns shouldProfile true with a 300-second period, so
                // samples keep accumulating for a group that may exist by the next call.
                createProfilingGroup();
                // keep profiling so the profile is reported once the profiling group exists
                return Optional.of(AgentConfiguration.builder()
                        .shouldProfile(true)
                        .periodInSeconds(INTERVAL_ON_RESOURCE_NOT_FOUND)
                        .build());
            }
            // On other platforms the group is not created. Profiling pauses, and the caller is
            // told to try configuring again in 300 seconds.
            errorsMetadata.recordSdk(LOG, Level.INFO, "Profiling group not found. Will retry after 5 minutes.", null, SDK_ERROR_TYPE.CONFIGURE_AGENT_ERRORS);

            // do not profile and wait before retrying to configure the agent
            return Optional.of(AgentConfiguration.builder()
                    .shouldProfile(false)
                    .periodInSeconds(INTERVAL_ON_RESOURCE_NOT_FOUND)
                    .build());
        } catch (final ValidationException e) {
            // Rethrown so that profiling is stopped.
            LOG.log(Level.INFO, "Validation exception received while configuring the agent." +
                    " Profiling will be stopped");
            // Unlike the other failures, this one is not recorded in errorsMetadata.
            throw e;
        } catch (final Exception e) {
            // Any other failure, including runtime exceptions, is recorded and yields
            // Optional.empty(), leaving the caller to decide how to proceed.
            errorsMetadata.recordSdk(LOG, Level.INFO, "Exception while calling agent orchestration.", e, SDK_ERROR_TYPE.CONFIGURE_AGENT_ERRORS);
        }
        return Optional.empty();
    }


    /**
     * Report the provided profile to the CodeGuru Profiler Service.
     */
    @Override
    public boolean report(final Profile profile) {
        try {
            // The whole profile is serialized in memory before upload. Closing a
            // ByteArrayOutputStream does not affect the later toByteArray call.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            serializer.serialize(profile, baos);
            baos.close();

            // The bytes are sent as opaque octet-stream content. Returning without an exception is
            // what counts as a successful report.
            client.postAgentProfile(
                    PostAgentProfileRequest.builder()
                            .profilingGroupName(profilingGroupName)
                            .agentProfile(SdkBytes.fromByteArray(baos.toByteArray()))
                            .contentType("application/octet-stream")
                            .build());

            return true;
        } catch (final ResourceNotFoundException rnfe) {
            if (shouldAutoCreateProfilingGroup()) {
                errorsMetadata.recordSdk(LOG, Level.INFO, String.format("Profiling group not found. Will try to create"
                        + " a profiling group with name = %s and compute platform = %s and retry reporting profile during "
                        + "next invocation. Make sure Lambda's execution role has AmazonCodeGuruProfilerAgentAccess policy added.",
                        profilingGroupName, computePlatform), null, SDK_ERROR_TYPE.POST_AGENT_PROFILE_RNFE_AUTO_CREATE_ENABLED_ERRORS);
                // The group is created first, and then the original exception is rethrown so the
                // caller still sees the failed report. The profile is not resent here.
                createProfilingGroup();
                throw rnfe;
            }
            // On non-Lambda platforms the missing group is only recorded, and the report counts as
            // failed.
            errorsMetadata.recordSdk(LOG, Level.INFO, "Exception while reporting profile.", rnfe, SDK_ERROR_TYPE.POST_AGENT_PROFILE_ERRORS);
        } catch (final Exception e) {
            errorsMetadata.recordSdk(LOG, Level.INFO, "Exception while reporting profile.", e, SDK_ERROR_TYPE.POST_AGENT_PROFILE_ERRORS);
        }
        return false;
    }

    /**
     * Creates the group with the stored name and platform. Returns its description on success, and
     * empty when the group already exists, when the response carries no group, or when any other
     * failure has been recorded.
     */
    @Override
    public Optional<ProfilingGroupDescription> createProfilingGroup() {
        try {
            final CreateProfilingGroupResponse response = client.createProfilingGroup(
                    CreateProfilingGroupRequest.builder()
                            .profilingGroupName(profilingGroupName)
                            .computePlatform(computePlatform)
                            .build());

            if (response != null && response.profilingGroup() != null) {
                LOG.log(
                        Level.INFO,
                        String.format("Profiling group with name %s was successfully created.", profilingGroupName));
                return Optional.of(response.profilingGroup());
            }
        } catch (final ConflictException ce) {
            // An existing group is treated as non-fatal and is logged without being recorded as an
            // SDK error.
            LOG.log(Level.INFO, String.format("ProfilingGroup %s already exists.", profilingGroupName), ce);
        } catch (final Exception e) {
            errorsMetadata.recordSdk(LOG,
                    Level.INFO, String.format("Exception while creating profiling group with" +
                            " name = %s" + "and compute platform = %s.", profilingGroupName, computePlatform),
                    e,
                    SDK_ERROR_TYPE.CREATE_PROFILING_GROUP_ERRORS);
        }
        return Optional.empty();
    }

    private boolean shouldAutoCreateProfilingGroup() {
        // The enum's string form is compared exactly. A null computePlatform returns false,
        // because equals is called on the constant.
        return ComputePlatform.AWS_LAMBDA.toString().equals(computePlatform);
    }
}
