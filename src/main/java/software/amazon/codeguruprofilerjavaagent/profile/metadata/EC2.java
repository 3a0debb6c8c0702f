/*
 * Describes the EC2 instance the program runs on as fleet info for profiles. The static lookup
 * builds one from the instance metadata service, and write emits a struct tagged aws_ec2_instance
 * with the instance id and type.
 */
package software.amazon.codeguruprofilerjavaagent.profile.metadata;

import com.amazon.ion.IonWriter;

import java.io.IOException;
import java.util.Optional;

import lombok.AllArgsConstructor;

import software.amazon.codeguruprofilerjavaagent.EnvironmentReader;
import software.amazon.codeguruprofilerjavaagent.profile.IonUtils;

@AllArgsConstructor
public class EC2 implements FleetInfo {
    private static final String METADATA_ENDPOINT = "AWS_EC2_METADATA_SERVICE_ENDPOINT";
    private static final String DEFAULT_METADATA_ENDPOINT = "http://169.254.169.254";
    private static final String TOKEN_HEADER = "X-aws-ec2-metadata-token";

    private final String instanceId;
    private final String instanceType;

    /**
     * Asks the instance metadata service (IMDSv2: a token, then the instance's id and type) at the address that
     * `AWS_EC2_METADATA_SERVICE_ENDPOINT` names, or the usual one. Returns empty when it does not answer.
     */
    public static Optional<FleetInfo> lookUpMetadata(final EnvironmentReader environmentReader) {
        // Paths are appended to the value as it stands, so a value X asks X/latest/api/token for
        // the token.
        final String endpoint = Optional.ofNullable(environmentReader.get(METADATA_ENDPOINT)).orElse(DEFAULT_METADATA_ENDPOINT);
        // The PUT asks for a token whose lifetime, per the -ttl-seconds header, is 21600 seconds.
        final Optional<String> token = MetadataEndpoint.fetch("PUT", endpoint + "/latest/api/token",
                TOKEN_HEADER + "-ttl-seconds", "21600");
        // Without a token neither metadata request is made.
        if (token.isEmpty()) {
            return Optional.empty();
        }
        // Both GETs send the token back in the token header.
        final Optional<String> instanceId = MetadataEndpoint.fetch("GET", endpoint + "/latest/meta-data/instance-id",
                TOKEN_HEADER, token.get());
        final Optional<String> instanceType = MetadataEndpoint.fetch("GET", endpoint + "/latest/meta-data/instance-type",
                TOKEN_HEADER, token.get());
        // Both values are needed: if either request comes back empty, the other value is dropped
        // too.
        if (instanceId.isPresent() && instanceType.isPresent()) {
            return Optional.of(new EC2(instanceId.get(), instanceType.get()));
        }
        return Optional.empty();
    }

    @Override
    public void write(final IonWriter out) throws IOException {
        IonUtils.writeStruct(out, () -> {
            // The fixed computeType tells this struct apart from the aws_ecs one that ECS writes.
            IonUtils.writeString(out, "computeType", "aws_ec2_instance");
            IonUtils.writeString(out, "instanceId", instanceId);
            IonUtils.writeString(out, "instanceType", instanceType);
        });
    }

    @Override
    public String getFleetInstanceId() {
        return instanceId;
    }

    @Override
    public FleetInstanceType getFleetInstanceType() {
        return FleetInstanceType.EC2;
    }

    @Override
    public String toString() {
        return "EC2{instanceId=" + instanceId + ", instanceType=" + instanceType + '}';
    }
}
