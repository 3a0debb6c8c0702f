/*
 * Checks how AWSLambda.lookUpMetadata picks the function ARN and rejects blank settings, using a
 * map as the environment.
 */
package software.amazon.codeguruprofilerjavaagent.profile.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.codeguruprofilerjavaagent.EnvironmentReader;

class AWSLambdaTest {
    @Test
    void theContextsArnWinsAndBlankValuesGiveNothing() {
        final EnvironmentReader environment = Map.of("AWS_LAMBDA_FUNCTION_MEMORY_SIZE", "512",
                "AWS_EXECUTION_ENV", "AWS_Lambda_java17")::get;
        // A context that returns an ARN wins over the given ARN; with no context the given one is
        // used.
        assertEquals("arn:context", AWSLambda.lookUpMetadata(() -> "arn:context", "arn:given", environment)
                .get().getFleetInstanceId());
        assertEquals("arn:given", AWSLambda.lookUpMetadata(null, "arn:given", environment).get().getFleetInstanceId());
        // A context returning null gives nothing, rather than falling back to the given ARN.
        assertTrue(AWSLambda.lookUpMetadata(() -> null, "arn:given", environment).isEmpty());
        // A memory size of one space counts as blank, so no metadata results.
        assertTrue(AWSLambda.lookUpMetadata(null, "arn:given",
                Map.of("AWS_LAMBDA_FUNCTION_MEMORY_SIZE", " ", "AWS_EXECUTION_ENV", "AWS_Lambda_java17")::get).isEmpty());
    }
}
