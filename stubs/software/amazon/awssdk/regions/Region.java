// Stand-in for the AWS SDK (not fetched): the local stand-in service has no regions.
package software.amazon.awssdk.regions;

public final class Region {
}
