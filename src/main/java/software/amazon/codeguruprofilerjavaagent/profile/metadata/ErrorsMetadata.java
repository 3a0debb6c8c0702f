/*
 * Keeps a running total of all errors and, for SDK client errors, a count per error type. Each
 * record call logs the error at the given level before counting it. Every method synchronizes on
 * the instance, so recording, writing and resetting from different threads never interleave. write
 * emits the total and one int per SDK error type seen into an Ion struct, and reset clears both.
 */
package software.amazon.codeguruprofilerjavaagent.profile.metadata;

import com.amazon.ion.IonWriter;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import software.amazon.codeguruprofilerjavaagent.profile.IonUtils;
import software.amazon.codeguruprofilerjavaagent.profile.ProfileIonKeys.SDK_ERROR_TYPE;

/**
 * Counts the errors the profiler met since the last profile was reported; each profile carries the counts.
 */
public class ErrorsMetadata {
    private long errorsCount;
    /**
     * EnumMap iterates in the enum's declaration order, so write emits SDK error keys in that
     * order; a type never recorded is absent, not written as 0.
     */
    private final Map<SDK_ERROR_TYPE, Long> sdkClientErrors = new EnumMap<>(SDK_ERROR_TYPE.class);

    public synchronized void record(final Logger log, final Level level, final String message, final Throwable error) {
        log.log(level, message, error);
        errorsCount++;
    }

    /**
     * An SDK error goes through record as well, so errorsCount is the total of all errors, SDK
     * ones included.
     */
    public synchronized void recordSdk(final Logger log, final Level level, final String message, final Throwable error,
                                       final SDK_ERROR_TYPE type) {
        record(log, level, message, error);
        // merge starts an unseen type at 1 and adds 1 on each later call, e.g. a type recorded
        // twice maps to 2.
        sdkClientErrors.merge(type, 1L, Long::sum);
    }

    /**
     * Starts the counts again, once a profile that carried them is reported.
     */
    public synchronized void reset() {
        errorsCount = 0;
        sdkClientErrors.clear();
    }

    /**
     * The struct always holds errorsCount, even at zero, e.g. errors:{errorsCount:0} right after
     * reset.
     */
    public synchronized void write(final IonWriter out, final String fieldName) throws IOException {
        IonUtils.writeStruct(out, fieldName, () -> {
            IonUtils.writeInt(out, "errorsCount", errorsCount);
            for (final Map.Entry<SDK_ERROR_TYPE, Long> entry : sdkClientErrors.entrySet()) {
                IonUtils.writeInt(out, entry.getKey().getIonKey(), entry.getValue());
            }
        });
    }
}
