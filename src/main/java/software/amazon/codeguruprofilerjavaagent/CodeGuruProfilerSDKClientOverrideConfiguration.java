/*
 * Holds one shared default client override configuration; the private constructor keeps the class
 * from being instantiated.
 */
package software.amazon.codeguruprofilerjavaagent;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;

final class CodeGuruProfilerSDKClientOverrideConfiguration {
    static final ClientOverrideConfiguration DEFAULT = new ClientOverrideConfiguration();

    private CodeGuruProfilerSDKClientOverrideConfiguration() {
    }
}
