// Stand-in for the AWS SDK's HTTP client (not fetched): the local stand-in service needs no HTTP.
package software.amazon.awssdk.http.apache;

public final class ApacheHttpClient {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
    }
}
