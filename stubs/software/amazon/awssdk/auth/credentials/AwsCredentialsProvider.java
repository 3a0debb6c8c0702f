// Stand-in for the AWS SDK (not fetched): credentials are not checked by the local stand-in service.
package software.amazon.awssdk.auth.credentials;

public interface AwsCredentialsProvider {
}
