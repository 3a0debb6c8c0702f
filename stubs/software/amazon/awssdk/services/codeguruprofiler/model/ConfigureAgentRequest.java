// Stand-in for the AWS SDK model (not fetched): the members this project and the stand-in client call.
package software.amazon.awssdk.services.codeguruprofiler.model;

import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

@lombok.Builder(builderClassName = "Builder")
@Getter
@Accessors(fluent = true)
public class ConfigureAgentRequest {
    private final String profilingGroupName;
    private final String fleetInstanceId;
    private final Map<String, String> metadata;

    public static class Builder {
        public Builder metadataWithStrings(final Map<String, String> metadata) {
            this.metadata = metadata;
            return this;
        }
    }
}
