/*
 * Describes the ECS task the program runs in as fleet info for profiles. The static lookup reads
 * the task ARN from the container metadata endpoint, and write emits a struct tagged aws_ecs with
 * that ARN.
 */
package software.amazon.codeguruprofilerjavaagent.profile.metadata;

import com.amazon.ion.IonWriter;

import java.io.IOException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import software.amazon.codeguruprofilerjavaagent.EnvironmentReader;
import software.amazon.codeguruprofilerjavaagent.profile.IonUtils;

@AllArgsConstructor
public class ECS implements FleetInfo {
    private static final String METADATA_URI = "ECS_CONTAINER_METADATA_URI_V4";
    /**
     * Finds a "TaskARN" key followed by a quoted value, with any whitespace around the colon;
     * group 1 holds the value without quotes.
     */
    private static final Pattern TASK_ARN = Pattern.compile("\"TaskARN\"\\s*:\\s*\"([^\"]+)\"");

    private final String taskArn;

    /**
     * Reads the task's ARN from the task metadata endpoint that `ECS_CONTAINER_METADATA_URI_V4` names. Returns empty
     * when the variable is not set or the endpoint does not answer.
     */
    public static Optional<FleetInfo> lookUpMetadata(final EnvironmentReader environmentReader) {
        final String metadataUri = environmentReader.get(METADATA_URI);
        if (metadataUri == null) {
            return Optional.empty();
        }
        // Requests the variable's value plus /task. filter must run find before map reads group(1)
        // on the same matcher; a body without a match gives empty, and with several matches the
        // first wins.
        return MetadataEndpoint.fetch("GET", metadataUri + "/task")
                .map(TASK_ARN::matcher)
                .filter(Matcher::find)
                .map(matcher -> new ECS(matcher.group(1)));
    }

    @Override
    public void write(final IonWriter out) throws IOException {
        IonUtils.writeStruct(out, () -> {
            IonUtils.writeString(out, "computeType", "aws_ecs");
            IonUtils.writeString(out, "taskArn", taskArn);
        });
    }

    @Override
    public String getFleetInstanceId() {
        // The task ARN doubles as the fleet instance id.
        return taskArn;
    }

    @Override
    public FleetInstanceType getFleetInstanceType() {
        return FleetInstanceType.ECS;
    }

    @Override
    public String toString() {
        return "ECS{taskArn=" + taskArn + '}';
    }
}
