// Stand-in for the AWS SDK (not fetched): a byte payload.
package software.amazon.awssdk.core;

public final class SdkBytes {
    private final byte[] bytes;

    private SdkBytes(final byte[] bytes) {
        this.bytes = bytes;
    }

    public static SdkBytes fromByteArray(final byte[] bytes) {
        return new SdkBytes(bytes.clone());
    }

    public byte[] asByteArray() {
        return bytes.clone();
    }
}
