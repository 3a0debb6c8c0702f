// Stand-in for the AWS SDK model (not fetched): the members this project and the stand-in client call.
package software.amazon.awssdk.services.codeguruprofiler.model;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

import software.amazon.awssdk.core.SdkBytes;

@Builder
@Getter
@Accessors(fluent = true)
public class PostAgentProfileRequest {
    private final String profilingGroupName;
    private final SdkBytes agentProfile;
    private final String contentType;
}
