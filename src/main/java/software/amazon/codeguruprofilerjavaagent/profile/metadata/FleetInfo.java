package software.amazon.codeguruprofilerjavaagent.profile.metadata;

import com.amazon.ion.IonWriter;

import java.io.IOException;

/**
 * Where the profiled application runs; written into each profile's agent metadata.
 */
public interface FleetInfo {
    String getFleetInstanceId();

    FleetInstanceType getFleetInstanceType();

    void write(IonWriter out) throws IOException;
}
