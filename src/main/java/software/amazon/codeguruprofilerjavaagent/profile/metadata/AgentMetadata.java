/*
 * Gathers the metadata the agent reports about itself: agent type and version, code release
 * version and instant, an optional fleet description and a runtime description string. The
 * convenience constructors build a default AgentInfo from an integration-mode suffix, a fixed
 * CodeInfo and a runtime string read from system properties. A failure while reading those
 * properties is recorded into the given ErrorsMetadata. The nested info classes each write
 * themselves as a named Ion struct field.
 */
package software.amazon.codeguruprofilerjavaagent.profile.metadata;

import com.amazon.ion.IonWriter;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import software.amazon.codeguruprofilerjavaagent.profile.IonUtils;

public class AgentMetadata {
    private static final Logger LOG = Logger.getLogger(AgentMetadata.class.getName());
    private final AgentInfo agentInfo;
    private final CodeInfo codeInfo;
    private final FleetInfo fleetInfo;
    private final String runtimeVersion;

    public AgentMetadata(final AgentInfo agentInfo,
                         final CodeInfo codeInfo,
                         final FleetInfo fleetInfo,
                         final String runtimeVersion) {
        this.agentInfo = agentInfo;
        this.codeInfo = codeInfo;
        this.fleetInfo = fleetInfo;
        this.runtimeVersion = runtimeVersion;
    }

    /**
     * errorsMetadata is used only if reading the system properties throws.
     */
    public AgentMetadata(final FleetInfo fleetInfo,
                         final ErrorsMetadata errorsMetadata,
                         final String integrationMode) {
        this(new AgentInfo(integrationMode), new CodeInfo(), fleetInfo, findRuntimeVersion(errorsMetadata));
    }

    // Without fleet info
    public AgentMetadata(final ErrorsMetadata errorsMetadata,
                         final String integrationMode) {
        // Fleet info is stored as null here. getFleetInfo wraps it in an Optional, so callers
        // receive an empty Optional instead of the null.
        this(new AgentInfo(integrationMode), new CodeInfo(), null, findRuntimeVersion(errorsMetadata));
    }

    public static class AgentInfo {
        private static final String JAVA_AGENT = "CodeGuruProfiler-java";
        public static final String STANDALONE_INTEGRATION_MODE = "-standalone";
        public static final String JAVA_AGENT_VERSION = "1.2.6";
        public static final String CODE_INTEGRATION_MODE = "";

        private final String type;
        private final String version;

        public AgentInfo(final String integrationMode) {
            // The mode is appended as a suffix. STANDALONE_INTEGRATION_MODE gives
            // "CodeGuruProfiler-java-standalone", while the empty CODE_INTEGRATION_MODE leaves the
            // base name unchanged.
            this.type = JAVA_AGENT + integrationMode;
            this.version = JAVA_AGENT_VERSION;
        }

        public AgentInfo(final String type, final String version) {
            this.type = type;
            this.version = version;
        }

        public void write(final IonWriter out, final String fieldName) throws IOException {
            IonUtils.writeStruct(out, fieldName, () -> {
                IonUtils.writeString(out, "type", type);
                IonUtils.writeString(out, "version", version);
            });
        }

        public String getType() {
            return type;
        }

        public String getVersion() {
            return version;
        }
    }

    public static class CodeInfo {
        private final String releaseVersion;
        private final Instant releaseDate;

        /**
         * Defaults to a fixed release version and release instant instead of values read at
         * runtime.
         */
        public CodeInfo() {
            this.releaseVersion = "1.0";
            this.releaseDate = Instant.parse("2019-12-02T00:00:00.000Z");
        }

        public CodeInfo(final String releaseVersion, final Instant releaseDate) {
            this.releaseVersion = releaseVersion;
            this.releaseDate = releaseDate;
        }

        public void write(final IonWriter out, final String fieldName) throws IOException {
            IonUtils.writeStruct(out, fieldName, () -> {
                IonUtils.writeString(out, "releaseVersion", releaseVersion);
                // The release instant is written as an Ion timestamp, unlike the string fields
                // around it.
                IonUtils.writeTimestamp(out, "releaseDate", releaseDate);
            });
        }

        String getReleaseVersion() {
            return releaseVersion;
        }

        Instant getReleaseDate() {
            return releaseDate;
        }
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public CodeInfo getCodeInfo() {
        return codeInfo;
    }

    public Optional<FleetInfo> getFleetInfo() {
        return Optional.ofNullable(fleetInfo);
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    private static String findRuntimeVersion(final ErrorsMetadata errorsMetadata) {
        try {
            // Joins seven system properties with single spaces. An unset property is concatenated
            // as the text "null" rather than skipped, so the result always has seven parts.
            return System.getProperty("java.vm.name") + " " +
                    System.getProperty("java.vm.version") + " " +
                    System.getProperty("java.runtime.version") + " " +
                    System.getProperty("java.vendor") + " " +
                    System.getProperty("os.name") + " " +
                    System.getProperty("os.arch") + " " +
                    System.getProperty("os.version");
        } catch (Exception e) {
            errorsMetadata.record(LOG, Level.INFO, "Could not extract java runtime version: " + e.getMessage(), null);
            return "";
        }
    }

    @Override
    public String toString() {
        // Only the fleet info is included; the agent, code and runtime details do not appear in
        // the text.
        return "AgentMetadata{fleetInfo=" + fleetInfo + '}';
    }
}
