/*
 * Checks RecordingHandler with a real JFR Recording that dumps into a temporary folder and samples
 * object allocations. A running recording gives no events, and neither does one stopped with true;
 * one stopped with false after allocating gives some, and a new recording can start afterwards.
 */
package software.amazon.codeguruprofilerjavaagent.flightrecorder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import jdk.jfr.Recording;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingHandlerTest {
    static volatile Object allocated;

    @Test
    void eventsAreReadOnlyFromAStoppedRecordingAndANewOneStartsAfterwards(@TempDir final Path folder) {
        // The lambda names each dump file prefix plus suffix inside the temporary folder.
        final RecordingHandler handler = new RecordingHandler((prefix, suffix) -> folder.resolve(prefix + suffix).toFile(),
                Recording::new, 1000, List.of(FlightRecorderEventType.OBJECT_ALLOCATION_SAMPLE));
        handler.startRecording();
        assertTrue(handler.processRecordedEvents().isEmpty());
        handler.stopRecording(true);
        assertFalse(handler.isRecording());
        assertTrue(handler.processRecordedEvents().isEmpty());

        handler.startRecording();
        for (int i = 0; i < 10_000; i++) {
            // Each store puts a new 32 KiB array in a volatile field, so the allocations are kept
            // and some get sampled.
            allocated = new long[4096];
        }
        handler.stopRecording(false);
        assertFalse(handler.processRecordedEvents().isEmpty());
        handler.startRecording();
        assertTrue(handler.isRecording());
        handler.stopRecording(true);
    }
}
