/*
 * Builds Lambda fleet metadata from a function ARN and two environment variables read through an
 * EnvironmentReader, and writes it as an Ion struct. lookUpMetadata gathers the three values and
 * constructs an instance only when each one is present and non-blank. Otherwise callers get an
 * empty Optional, and no partial object is ever created. An instance reports its ARN as the fleet
 * instance id and writes all three values next to a fixed compute type.
 */
package software.amazon.codeguruprofilerjavaagent.profile.metadata;

import com.amazon.ion.IonWriter;
import com.amazonaws.services.lambda.runtime.Context;

import java.io.IOException;
import java.util.Optional;

import lombok.AllArgsConstructor;

import software.amazon.codeguruprofilerjavaagent.EnvironmentReader;
import software.amazon.codeguruprofilerjavaagent.profile.IonUtils;
import software.amazon.codeguruprofilerjavaagent.utils.ext.StringUtils;

/**
 * Lombok generates a constructor whose parameters follow the field declaration order, and the call
 * in lookUpMetadata depends on that order. Since all three fields are Strings, reordering them
 * would swap values without any compile error.
 */
@AllArgsConstructor
public class AWSLambda implements FleetInfo {
    private static final String LAMBDA_MEMORY_SIZE = "AWS_LAMBDA_FUNCTION_MEMORY_SIZE";
    private static final String LAMBDA_EXECUTION_ENV = "AWS_EXECUTION_ENV";

    private final String functionArn;
    private final String memoryLimitInMB;
    private final String executionEnvironment;

    public static Optional<FleetInfo> lookUpMetadata(
            final Context context, final String invokedFunctionArn, final EnvironmentReader environmentReader) {
        final Optional<String> functionArn = getLambdaFunctionArn(context, invokedFunctionArn);
        final Optional<String> memoryLimitInMB = lookUpMemoryLimit(environmentReader);
        final Optional<String> executionEnvironment = lookUpExecutionEnvironment(environmentReader);
        // All three values must pass. A memory size of "  " yields an empty result, just as a
        // missing variable does.
        if (isAvailable(functionArn)
                && isAvailable(memoryLimitInMB)
                && isAvailable(executionEnvironment)) {
            return Optional.of(new AWSLambda(functionArn.get(), memoryLimitInMB.get(), executionEnvironment.get()));
        }
        return Optional.empty();
    }

    /**
     * Looks up the `AWS_LAMBDA_FUNCTION_MEMORY_SIZE` environment variable.
     */
    private static Optional<String> lookUpMemoryLimit(final EnvironmentReader environmentReader) {
        return Optional.ofNullable(environmentReader.get(LAMBDA_MEMORY_SIZE));
    }

    /**
     * Looks up the `AWS_EXECUTION_ENV` environment variable.
     */
    private static Optional<String> lookUpExecutionEnvironment(final EnvironmentReader environmentReader) {
        return Optional.ofNullable(environmentReader.get(LAMBDA_EXECUTION_ENV));
    }

    private static boolean isAvailable(final Optional<String> systemVariable) {
        // Presence is checked first, so get() is never called on an empty Optional.
        return systemVariable.isPresent() && StringUtils.isNotBlank(systemVariable.get());
    }

    /**
     * Uses the invoked function ARN from the Lambda Context when a context is given; otherwise
     * falls back to the invokedFunctionArn passed in. If neither is available, returns empty.
     */
    private static Optional<String> getLambdaFunctionArn(final Context context, final String invokedFunctionArn) {
        // A non-null context wins even when its ARN is null. With such a context and
        // invokedFunctionArn "arn-x", the result is empty and the fallback is never tried.
        if (context != null) {
            return Optional.ofNullable(context.getInvokedFunctionArn());
        } else if (invokedFunctionArn != null) {
            return Optional.of(invokedFunctionArn);
        }
        return Optional.empty();
    }


    @Override
    public void write(final IonWriter out) throws IOException {
        IonUtils.writeStruct(out, () -> {
            // computeType is a constant tag rather than a field, so every instance writes
            // "aws_lambda" here.
            IonUtils.writeString(out, "computeType", "aws_lambda");
            IonUtils.writeString(out, "functionArn", functionArn);
            IonUtils.writeString(out, "memoryLimitInMB", memoryLimitInMB);
            IonUtils.writeString(out, "executionEnv", executionEnvironment);
        });
    }

    @Override
    public String getFleetInstanceId() {
        return functionArn;
    }

    @Override
    public FleetInstanceType getFleetInstanceType() {
        return FleetInstanceType.AWSLambda;
    }

    @Override
    public String toString() {
        return "AWSLambda{"
                + "functionArn=" + functionArn
                + ", memoryLimitInMB=" + memoryLimitInMB
                + ", executionEnvironment=" + executionEnvironment + '}';
    }
}
