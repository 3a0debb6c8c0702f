package software.amazon.codeguruprofilerjavaagent;

import java.util.function.BiFunction;
import java.util.logging.Logger;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

/**
 * The customer-facing entry point for controlling the profiler.
 * <p>
 * The {@link ProfilingCommand} is actually controlling the profiler.
 * </p>
 */
public class Profiler extends ProfilingCommandAccessor implements IProfiler {

    private static final Logger LOG = Logger.getLogger(Profiler.class.getName());
    /**
     * Read and written only while holding the Profiler.class lock. At most one profiler is active
     * per loaded Profiler class.
     */
    private static Profiler singletonActiveProfiler;
    private final ProfilerParametersMerger parametersMerger;
    private final ProfilerParameters parameters;
    private final ProfilerFinalParameters profilerFinalParameters;

    public static class Builder {
        private final ProfilerParameters.ProfilerParametersBuilder parametersBuilder = ProfilerParameters.builder();
        private final ProfilerFinalParameters.ProfilerFinalParametersBuilder finalParametersBuilder = ProfilerFinalParameters.builder();
        private final CodeGuruProfilerSDKClientProvider.CodeGuruProfilerSDKClientProviderBuilder codeGuruClientBuilder;
        private final BiFunction<ProfilerParameters, ProfilerFinalParameters, Profiler> constructor;
        private final ErrorsMetadata errorsMetadata;
        public Builder() {
            this(CodeGuruProfilerSDKClientProvider.builder(), Profiler::new);
            // errorsMetadata is created in the delegated constructor, so it can only be wired
            // here. The same instance goes to the client builder and the final parameters, so both
            // record into one place.
            codeGuruClientBuilder.errorsMetadata(errorsMetadata);
            finalParametersBuilder.errorsMetadata(errorsMetadata)
                    .codeGuruClientBuilder(codeGuruClientBuilder);
        }

        /**
         * <p>
         * AwsCredentialsProvider to provide credentials to access the codeguru profiler backend.
         * </p>
         *
         * @param awsCredentialsProvider the property value to set for AwsCredentialsProvider
         * @return this builder
         */
        public Builder awsCredentialsProvider(final AwsCredentialsProvider awsCredentialsProvider) {
            codeGuruClientBuilder.awsCredentialsProvider(awsCredentialsProvider);
            return this;
        }

        /**
         * The aws region to report profiles to.
         *
         * @param awsRegion the property value to set for AwsRegionToReportTo
         * @return this builder
         */
        public Builder awsRegionToReportTo(final Region awsRegion) {
            this.codeGuruClientBuilder.awsRegion(awsRegion);
            return this;
        }

        /**
         * <p>
         * Flag which controls if profiler attempts to load fleet information from the EC2 and ECS instances
         * where it's running.
         * </p>
         *
         * @param enableFleetInfoLookup the property value to set for FleetInfoLookup
         * @return this builder
         */
        public Builder enableFleetInfoLookup(final boolean enableFleetInfoLookup) {
            finalParametersBuilder.enableFleetInfoLookup(enableFleetInfoLookup);
            return this;
        }

        /**
         * The profiling group name is used to identify where the profiles are reported to.
         *
         * @param profileName The new value.
         * @return this builder
         */
        public Builder profilingGroupName(final String profileName) {
            this.parametersBuilder.profilingGroupName(profileName);
            // The name is stored twice. The parameters copy decides whether start runs at all, and
            // the client copy is the name sent to the service.
            this.codeGuruClientBuilder.profilingGroupName(profileName);
            return this;
        }

        /**
         * Profile the application without any integrations.
         *
         * @return this builder
         */
        public Builder integrationModeStandalone() {
            this.parametersBuilder.integrationMode(AgentMetadata.AgentInfo.STANDALONE_INTEGRATION_MODE);
            return this;
        }

        /**
         * Enables the built-in heap summary profiling.
         *
         * @param shouldEnableHeapSummary the value to set to {@code HeapSummaryEnabled}
         * @return this builder
         */
        public Builder withHeapSummary(boolean shouldEnableHeapSummary) {
            this.parametersBuilder.heapSummaryEnabled(shouldEnableHeapSummary);
            return this;
        }

        /**
         * Enables allocation sampling.
         *
         * @param shouldEnableAllocationProfiling the value to set to {@code AllocationProfilingEnabled}
         * @return this builder
         */
        Builder withAllocationProfiling(boolean shouldEnableAllocationProfiling) {
            this.parametersBuilder.allocationProfilingEnabled(shouldEnableAllocationProfiling);
            return this;
        }

        public Profiler build() {
            return this.constructor.apply(parametersBuilder.build(), finalParametersBuilder.build());
        }

        /**
         * Reads the configured profilingGroupName.
         */
        public String getProfilingGroupName() {
            return this.parametersBuilder.getProfilingGroupName();
        }

        /**
         * Reads the configured awsCredentialsProvider.
         * @return returns configured AwsCredentialsProvider.
         */
        public AwsCredentialsProvider getAwsCredentialProvider() {
            return this.codeGuruClientBuilder.getAwsCredentialsProvider();
        }

        /**
         * Reads the configured awsRegion.
         * @return returns configured AwsRegion.
         */
        public Region getAwsRegion() {
            return this.codeGuruClientBuilder.getAwsRegion();
        }

        /**
         * Unlike the public constructor, this one does not pass errorsMetadata or the client
         * builder to finalParametersBuilder.
         */
        Builder(final CodeGuruProfilerSDKClientProvider.CodeGuruProfilerSDKClientProviderBuilder codeGuruClientBuilder, final BiFunction<ProfilerParameters, ProfilerFinalParameters,
                Profiler> constructor) {
            this.codeGuruClientBuilder = codeGuruClientBuilder;
            this.constructor = constructor;
            this.errorsMetadata = new ErrorsMetadata();
        }
    }

    Profiler(final ProfilerParameters parameters, final ProfilerFinalParameters profilerFinalParameters) {
        // The merger shares the ErrorsMetadata held by the final parameters.
        this.parametersMerger = new ProfilerParametersMerger(parameters, profilerFinalParameters.getErrorsMetadata());
        this.parameters = parameters;
        this.profilerFinalParameters = profilerFinalParameters;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Start the background profiler.
     */
    @Override
    public void start() {
        startWithProfilingCommand(this::createNewProfilingCommand);
    }


    /**
     * Stop the profiler. Will end the timer and not take new samples when the system stopped the profiler.
     */
    @Override
    public void stop() {
        // Uses the same lock as startWithProfilingCommand, so starts and stops of all instances
        // are serialized. Calling stop on a profiler that is not the active one does nothing.
        synchronized (Profiler.class) {
            if (singletonActiveProfiler == this) {
                getProfilingCommand().ifPresent(profilingCommand -> {
                    LOG.info("Stopping the profiler!");
                    profilingCommand.stopProfiling();
                    setProfilingCommand(profilingCommand, null);
                });
                // Cleared even when no command was present, so another profiler can start
                // afterwards.
                singletonActiveProfiler = null;
            }
        }
    }

    /**
     * The profiler is running and will execute on the next interval.
     * <p>
     * For example, a not-yet started or already-stopped profiler is not running.
     * </p>
     *
     * @return @{code true} for running
     */
    @Override
    public boolean isRunning() {
        // With no command (never started, or stopped) this is false.
        return getProfilingCommand().map(ProfilingCommands::isProfilingScheduled).orElse(false);
    }

    /**
     * Signals that the profiler is profiling or not profiling.
     *
     * @return true if the profiler is currently profiling.
     */
    @Override
    public boolean isProfiling() {
        return getProfilingCommand().map(ProfilingCommands::isProfiling).orElse(false);
    }

    @Override
    ProfilingCommand createNewProfilingCommand(final ProfilerParametersMerger parametersMerger,
                                               final ProfilerParameters params,
                                               final ProfilerFinalParameters finalParams) {
        return new ProfilingCommand(parametersMerger, params, finalParams);
    }

    @Override
    public void startWithProfilingCommand(TriFunction<ProfilerParametersMerger, ProfilerParameters, ProfilerFinalParameters,
            ProfilingCommands> profilingCommandProvider) {
        // Checked before taking the lock, so a profiler without a group name never claims the
        // singleton slot.
        if (this.parameters.getProfilingGroupName() == null) {
            LOG.info("Not starting the profiler as the profiling group name could not be determined automatically and no override was provided");
            return;
        }

        synchronized (Profiler.class) {
            // The first profiler to start claims the slot. Any other instance is refused while it
            // stays active, but the same instance may call start again.
            if (singletonActiveProfiler == null) {
                singletonActiveProfiler = this;
            }
            if (singletonActiveProfiler != this) {
                LOG.info(
                        "Starting multiple instances of profiler agents is not allowed. Please validate the configuration of the profiler. "
                                +
                                "If this is intentional, then stop the active profiler agent before starting a new one.");
                return;
            }

            // The command is created only after this instance holds the slot.
            ProfilingCommands profilingCommand = profilingCommandProvider.apply(this.parametersMerger, this.parameters,
                    this.profilerFinalParameters);
            // Scheduling happens only when setProfilingCommand returns true. Otherwise the new
            // command is not scheduled, and the slot stays claimed by this instance.
            if (setProfilingCommand(null, profilingCommand)) {
                LOG.info("Starting the profiler : " + parameters);
                profilingCommand.scheduleProfiling();
            }
        }
    }

    ProfilerParameters getParameters() {
        return this.parameters;
    }

    ProfilerFinalParameters getFinalParameters() {
        return this.profilerFinalParameters;
    }

    @Override
    public String toString() {
        // Calls isRunning and isProfiling, so the text reflects the current command state at the
        // time of the call.
        return "Profiler{" +
                "profilingGroupName=" + parameters.getProfilingGroupName() +
                ", isRunning=" + isRunning() +
                ", isProfiling=" + isProfiling() +
                '}';
    }
}
