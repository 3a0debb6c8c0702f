// Stand-in for the AWS SDK client of the profiling service (neither can be had here). It does the service's work in
// a local folder, named by the system property profiling.service.dir (default: profiling-service): a profiling group
// is a sub-folder, its agent configuration is read from agent.properties in it, the fleetInstanceId that configureAgent
// was last sent is written to the file fleetInstanceId in it, and each posted profile is a file.
package software.amazon.awssdk.services.codeguruprofiler;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import software.amazon.awssdk.services.codeguruprofiler.model.ConfigureAgentRequest;
import software.amazon.awssdk.services.codeguruprofiler.model.ConfigureAgentResponse;
import software.amazon.awssdk.services.codeguruprofiler.model.ConflictException;
import software.amazon.awssdk.services.codeguruprofiler.model.CreateProfilingGroupRequest;
import software.amazon.awssdk.services.codeguruprofiler.model.CreateProfilingGroupResponse;
import software.amazon.awssdk.services.codeguruprofiler.model.PostAgentProfileRequest;
import software.amazon.awssdk.services.codeguruprofiler.model.ProfilingGroupDescription;
import software.amazon.awssdk.services.codeguruprofiler.model.ResourceNotFoundException;
import software.amazon.awssdk.services.codeguruprofiler.model.ValidationException;

/**
 * The SDK's CodeGuruProfilerClient is an interface; this stub is a concrete class whose calls only
 * touch the local folder.
 */
public class CodeGuruProfilerClient {
    private static final int DEFAULT_PERIOD_IN_SECONDS = 300;
    private final Path root = Paths.get(System.getProperty("profiling.service.dir", "profiling-service"));

    public static Builder builder() {
        return new Builder();
    }

    public ConfigureAgentResponse configureAgent(final ConfigureAgentRequest request) {
        final Path group = existingGroup(request.profilingGroupName());
        final Path settingsFile = group.resolve("agent.properties");
        final Properties settings = new Properties();
        try {
            // A null fleetInstanceId makes Files.writeString throw NullPointerException here,
            // where the SDK sends the request without that field.
            Files.writeString(group.resolve("fleetInstanceId"), request.fleetInstanceId());
            if (Files.exists(settingsFile)) {
                try (Reader reader = Files.newBufferedReader(settingsFile)) {
                    settings.load(reader);
                }
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        final String shouldProfile = (String) settings.remove("shouldProfile");
        final String periodInSeconds = (String) settings.remove("periodInSeconds");
        final Map<String, String> agentParameters = new HashMap<>();
        settings.forEach((key, value) -> agentParameters.put((String) key, (String) value));
        return ConfigureAgentResponse.builder().configuration(AgentConfiguration.builder()
                .shouldProfile(shouldProfile == null || Boolean.parseBoolean(shouldProfile))
                .periodInSeconds(periodInSeconds == null ? DEFAULT_PERIOD_IN_SECONDS : Integer.parseInt(periodInSeconds))
                .agentParameters(agentParameters)
                .build()).build();
    }

    public CreateProfilingGroupResponse createProfilingGroup(final CreateProfilingGroupRequest request) {
        final Path group = group(request.profilingGroupName());
        if (Files.isDirectory(group)) {
            throw new ConflictException("Profiling group " + request.profilingGroupName() + " already exists");
        }
        try {
            Files.createDirectories(group);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return CreateProfilingGroupResponse.builder().profilingGroup(ProfilingGroupDescription.builder()
                .name(request.profilingGroupName()).computePlatform(request.computePlatform()).build()).build();
    }

    /**
     * Returns nothing, unlike the SDK's postAgentProfile, which returns a
     * PostAgentProfileResponse.
     */
    public void postAgentProfile(final PostAgentProfileRequest request) {
        final Path group = existingGroup(request.profilingGroupName());
        try {
            // written whole under another name first, so a reader of the folder never sees half a profile
            final Path part = Files.write(Files.createTempFile(group, "profile-" + System.currentTimeMillis() + "-", ".part"),
                    request.agentProfile().asByteArray());
            Files.move(part, part.resolveSibling(part.getFileName().toString().replace(".part", ".ion")),
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path existingGroup(final String name) {
        final Path group = group(name);
        if (!Files.isDirectory(group)) {
            throw new ResourceNotFoundException("Profiling group " + name + " does not exist");
        }
        return group;
    }

    private Path group(final String name) {
        if (name == null || !name.matches("[A-Za-z0-9_-]+")) {
            throw new ValidationException("Invalid profiling group name: " + name);
        }
        return root.resolve(name);
    }

    /** Takes the real client's settings; the local stand-in needs none of them. */
    public static class Builder {
        public Builder credentialsProvider(final AwsCredentialsProvider credentialsProvider) {
            return this;
        }

        public Builder region(final Region region) {
            return this;
        }

        public Builder overrideConfiguration(final ClientOverrideConfiguration overrideConfiguration) {
            return this;
        }

        public Builder httpClientBuilder(final ApacheHttpClient.Builder httpClientBuilder) {
            return this;
        }

        public CodeGuruProfilerClient build() {
            return new CodeGuruProfilerClient();
        }
    }
}
