// Stand-in for the AWS SDK model (not fetched).
package software.amazon.awssdk.services.codeguruprofiler.model;

public enum ComputePlatform {
    DEFAULT("Default"), AWS_LAMBDA("AWSLambda");

    private final String value;

    ComputePlatform(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
