// Stand-in for the AWS SDK (not fetched): the local stand-in service takes no client settings.
package software.amazon.awssdk.core.client.config;

public final class ClientOverrideConfiguration {
}
