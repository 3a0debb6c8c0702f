// Stand-in for the AWS SDK model (not fetched): the members this project and the stand-in client call.
package software.amazon.awssdk.services.codeguruprofiler.model;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
public class AgentConfiguration {
    private final Boolean shouldProfile;
    private final Integer periodInSeconds;
    private final Map<String, String> agentParameters;
}
