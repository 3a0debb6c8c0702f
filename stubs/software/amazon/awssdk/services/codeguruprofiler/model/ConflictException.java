// Stand-in for the AWS SDK (not fetched): an error the profiling service answers.
package software.amazon.awssdk.services.codeguruprofiler.model;

public class ConflictException extends RuntimeException {
    public ConflictException(final String message) {
        super(message);
    }
}
