package software.amazon.codeguruprofilerjavaagent.flightrecorder

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.util.logging.Level
import java.util.logging.Logger

import javax.management.JMException
import javax.management.ObjectName

import jdk.jfr.Recording
import jdk.jfr.RecordingState
import jdk.jfr.consumer.RecordedEvent
import jdk.jfr.consumer.RecordingFile

/**
 * Records JFR. Events are enabled if they are included in the [eventTypes] parameter. [maxStackDepth] is set as the
 * configured value if possible, defaulting to [RecordingHandler.DEFAULT_MAX_STACK_DEPTH]. When a [RecordingHandler]
 * is created, a recording is created as well (the recording is only registered after the first [startRecording]
 * invocation). [RecordingHandler] also maintains a temp file for the duration of the JVM runtime. This file is used to
 * dump the JFR data in the binary file format, which is then read back as [RecordedEvent]s.
 */
class RecordingHandler(
        private val temporaryFileFactory: (prefix: String, suffix: String) -> File = File::createTempFile,
        private val recordingFactory: () -> Recording = { Recording() },
        private val maxStackDepth: Int = DEFAULT_MAX_STACK_DEPTH,
        private val eventTypes: List<FlightRecorderEventType>
) {
    // 50_000_000 bytes is about 50 MB of recording data kept on disk per recording.
    private companion object {
        const val TO_DISK = true
        const val RECORDING_MAX_SIZE_BYTES = 50_000_000L
        const val DEFAULT_MAX_STACK_DEPTH = 1000
    }

    private val logger = Logger.getLogger(RecordingHandler::class.java.name)
    // Created during construction, so an IOException from the file factory propagates out of the
    // constructor. One file is reused for every recording of this handler.
    private val recordingFile: File = createTempFile()
    private var recording: Recording = createRecording()
    var latestRecordingFileSizeBytes: Long? = null
        private set

    init {
        // Runs after the property initializers, so the temp file and the first recording already
        // exist. A failure here is only logged and does not stop construction.
        trySetFlightRecorderMaxStackDepth()
    }

    fun startRecording() {
        // A STOPPED recording still holds data that processRecordedEvents reads, so it is left
        // alone. A fresh recording is only created once the old one is closed or has never
        // started.
        when (recording.state) {
            // A new recording has to be created for each invocation.
            RecordingState.CLOSED, RecordingState.NEW -> {
                recording = createRecording()
                recording.start()
                logger.log(Level.FINE, "Started the JFR Recording!")
            }
            RecordingState.RUNNING, RecordingState.STOPPED, RecordingState.DELAYED -> return
        }
    }

    fun stopRecording(dropData: Boolean = false) {
        // Only a RUNNING recording is stopped or closed. For any other state this does nothing,
        // including when dropData is true.
        if (!isRecording()) {
            return
        }

        if (dropData) {
            // close will drop all the recorded data
            closeRecording()
        } else {
            recording.stop()
            logger.log(Level.FINE, "Stopped the JFR Recording!")
        }
    }

    fun isRecording(): Boolean {
        return recording.state == RecordingState.RUNNING
    }

    /**
     * Recording data is available as JFR event logs until it is processed. Once the recording is stopped, the data
     * is dumped to the temporary recording file and read back. Then, the recording is closed. During runtime the
     * data is on disk but **not** in memory.
     * @return list of recorded events if the recording was stopped, otherwise an empty list
     */
    fun processRecordedEvents(): List<RecordedEvent> {
        var recordedEvents = emptyList<RecordedEvent>()
        // Only a stopped recording is dumped. A NEW, RUNNING or CLOSED recording yields an empty
        // list, and the recording is left as it is.
        if (recording.state != RecordingState.STOPPED) {
            return recordedEvents
        }
        try {
            recording.dump(recordingFile.toPath())
            recordedEvents = RecordingFile.readAllEvents(recordingFile.toPath())
            // The size is read after the dump and before truncation, so it reports the bytes just
            // read back.
            latestRecordingFileSizeBytes = Files.size(recordingFile.toPath())
            // Truncating keeps the file for reuse but frees its disk space between periods.
            emptyRecordingFile()
        } catch (ioe: IOException) {
            logger.log(Level.FINE, "An IOException occurred while retrieving recorded events!", ioe)
        }
        // Runs even after an IOException, so a failed read still closes the recording and the next
        // startRecording creates a new one.
        closeRecording()
        return recordedEvents
    }

    private fun closeRecording() {
        // Closing twice is skipped, so repeated stop or process calls are harmless.
        if (recording.state == RecordingState.CLOSED) {
            return
        }
        recording.close()
        logger.log(Level.FINE, "Closed the JFR Recording!")
    }

    /**
     * Configures maxStackDepth of FlightRecorder. Each time a stackTrace is gathered in
     * FlightRecorder, the stack traces returned are bounded by this value. Anything beyond this
     * value is dropped. It sets this value by connecting to the MBeanServer and invoking the
     * "jfrConfigure" operation, passing in stackdepth option.
     * Note: setting this value too high can lead to performance bottlenecks
     */
    private fun trySetFlightRecorderMaxStackDepth() {
        val mBeanServer = ManagementFactory.getPlatformMBeanServer()
        try {
            val diagnosticCommandObjectName = ObjectName("com.sun.management:type=DiagnosticCommand")
            // jfrConfigure takes a single String[] argument, so the parameter array wraps one
            // array and the signature names the String[] type. On JMException the stack depth is
            // not changed.
            mBeanServer.invoke(
                    diagnosticCommandObjectName,
                    "jfrConfigure",
                    arrayOf(arrayOf("stackdepth=$maxStackDepth")),
                    arrayOf(Array<String>::class.java.name)
            )
        } catch (jmException: JMException) {
            logger.log(Level.FINE, "Failed to update stack depth of JFR, will fall back to default.", jmException)
        }
    }

    /**
     * Creates and returns a temporary file which expects one JVM Lifecycle. The file is set to be deleted on exit.
     */
    @Throws(IOException::class)
    private fun createTempFile(): File {
        val file = temporaryFileFactory("jfr-recording", ".jfr")
        file.deleteOnExit()
        return file
    }

    /** Empties the [Recording] file by writing an empty content  */
    @Throws(IOException::class)
    private fun emptyRecordingFile() {
        // Opening with append=false truncates the file to zero bytes. Closing right away leaves it
        // empty.
        FileWriter(recordingFile, false).close()
    }

    /**
     * Creates a new JFR recording.
     * **Note**: Call start to start this recording. The recording is only registered after the first
     * [Recording.start]
     * @return a new JFR recording
     */
    private fun createRecording(): Recording {
        val recording = recordingFactory()
        // maxSize applies to data kept on disk, so both settings are used together.
        recording.isToDisk = TO_DISK
        recording.maxSize = RECORDING_MAX_SIZE_BYTES
        eventTypes.forEach {
            // Only the listed event types are enabled. An empty eventTypes list gives a recording
            // with no events enabled.
            recording.enable(it.eventName)
        }
        logger.log(Level.FINE, "Created a new JFR Recording!")
        return recording
    }
}
