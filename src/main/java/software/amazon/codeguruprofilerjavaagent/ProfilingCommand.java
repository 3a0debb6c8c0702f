/*
 * scheduleProfiling starts the single daemon thread that runs run(). That thread looks up fleet
 * info once, then loops until the latch is counted down, refreshing the agent configuration when
 * due, sampling the other threads' stacks into the current ProfileBuilder and reporting when the
 * interval is up. Within a period the order startPeriod, sample, report matters, because report
 * subtracts the start baselines and divides by the sample count. One latch serves as both the stop
 * signal and the loop's sleep, and every exit from the loop discards the unreported period.
 */
package software.amazon.codeguruprofilerjavaagent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.management.OperatingSystemMXBean;
import com.sun.management.ThreadMXBean;
import jdk.jfr.Recording;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedFrame;

import software.amazon.awssdk.services.codeguruprofiler.model.ResourceNotFoundException;
import software.amazon.awssdk.services.codeguruprofiler.model.ValidationException;
import software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import software.amazon.codeguruprofilerjavaagent.flightrecorder.FlightRecorderEventType;
import software.amazon.codeguruprofilerjavaagent.flightrecorder.RecordingHandler;
import software.amazon.codeguruprofilerjavaagent.profile.Profile;
import software.amazon.codeguruprofilerjavaagent.profile.ProfileBuilder;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.AgentMetadata;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.EC2;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.ECS;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.FleetInfo;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.SamplingMetadata;

/**
 * Profiles on one daemon thread: asks the profiling service how to profile every period, samples the stacks of the
 * application's threads every sampling interval and reports a profile every reporting interval. With heap summary or
 * allocation profiling on, a JFR recording runs over each reporting period and its events go into the profile.
 */
class ProfilingCommand implements ProfilingCommands {
    private static final Logger LOG = Logger.getLogger(ProfilingCommand.class.getName());
    /**
     * Integer division truncates, so 3,000,000 bytes allocated by the profiler thread report as 2
     * MB of overhead.
     */
    private static final long BYTES_IN_MB = 1024 * 1024;
    private static final String ALLOCATION_COUNTER = "ALLOCATIONS";
    private final ProfilerParametersMerger parametersMerger;
    private final ProfilerParameters params;
    private final ProfilerFinalParameters finalParams;
    private final ErrorsMetadata errorsMetadata;
    private final EnvironmentReader environmentReader;
    private final ThreadMXBean threadBean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
    private final OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    /**
     * Counted down once, by stopProfiling; it is both the flag the loop tests and the sleep it
     * waits on, so a stop wakes the thread at once instead of after a full interval.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    /**
     * Started by scheduleProfiling; a Thread starts only once, so a second scheduleProfiling
     * throws IllegalThreadStateException.
     */
    private final Thread thread = new Thread(this::run, "profiler");
    private volatile boolean profiling;

    // The period being profiled; touched by the profiler's own thread only.
    private ProfileBuilder profileBuilder;
    private RecordingHandler recordingHandler;
    private int maxStackDepth;
    private Instant periodStart;
    private long numTimesSampled;
    private long threadsSampled;
    private long processCpuNanosAtStart;
    private long agentCpuNanosAtStart;
    private long agentAllocatedBytesAtStart;

    ProfilingCommand(final ProfilerParametersMerger parametersMerger, final ProfilerParameters params,
                     final ProfilerFinalParameters finalParams) {
        this(parametersMerger, params, finalParams, System::getenv);
    }

    ProfilingCommand(final ProfilerParametersMerger parametersMerger, final ProfilerParameters params,
                     final ProfilerFinalParameters finalParams, final EnvironmentReader environmentReader) {
        this.environmentReader = environmentReader;
        this.parametersMerger = parametersMerger;
        this.params = params;
        this.finalParams = finalParams;
        this.errorsMetadata = finalParams.getErrorsMetadata();
        thread.setDaemon(true);
    }

    @Override
    public void scheduleProfiling() {
        thread.start();
    }

    /**
     * Ends the profiler's thread and waits for it, so no profile is reported afterwards.
     */
    @Override
    public void stopProfiling() {
        // Counting down first wakes the thread from any await so the loop exits, then join waits
        // for its finally block to drop the period. Before scheduleProfiling, join returns at
        // once; if the caller is interrupted, join throws, the flag is set again and the method
        // returns without waiting.
        stopped.countDown();
        try {
            thread.join();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isProfilingScheduled() {
        return thread.isAlive() && stopped.getCount() > 0;
    }

    @Override
    public boolean isProfiling() {
        return profiling;
    }

    private void run() {
        final FleetInfo fleetInfo = finalParams.isEnableFleetInfoLookup() ? lookUpFleetInfo(environmentReader).orElse(null) : null;
        final AgentMetadata agentMetadata = new AgentMetadata(fleetInfo, errorsMetadata, params.getIntegrationMode());
        final CodeGuruProfilerSDKClient client = finalParams.getCodeGuruClientBuilder()
                .agentMetadata(agentMetadata).build().getClient();
        // Zero is always in the past, so the first pass asks for a configuration at once.
        long nextConfigureAt = 0;
        try {
            while (stopped.getCount() > 0) {
                final long now = System.currentTimeMillis();
                if (now >= nextConfigureAt) {
                    // an empty answer keeps the last configuration until the next period
                    client.configureAgent().ifPresent(parametersMerger::merge);
                    // Uses the period just merged, so a new value applies right away: with 300
                    // seconds the next call comes 300000 ms after now.
                    nextConfigureAt = now + TimeUnit.SECONDS.toMillis(parametersMerger.getPeriodInSeconds());
                }
                profiling = parametersMerger.isShouldProfile();
                if (!profiling) {
                    // Discards any partial data and sleeps until the next configuration call, the
                    // only thing that can turn profiling back on; a stop wakes it early.
                    dropPeriod();
                    stopped.await(nextConfigureAt - now, TimeUnit.MILLISECONDS);
                    continue;
                }
                // Rebuilt on the first profiling pass and whenever the maximum stack depth
                // changes, after dropPeriod discards data sampled at the old depth. profileBuilder
                // is null only before that first pass, so the recording handler is created once
                // and keeps the first depth.
                if (profileBuilder == null || maxStackDepth != parametersMerger.getMaxStackDepth()) {
                    dropPeriod();
                    maxStackDepth = parametersMerger.getMaxStackDepth();
                    if (profileBuilder == null) {
                        // JFR's stack depth is set once: raising it while threads hold shorter stack buffers
                        // crashes the JVM
                        recordingHandler = createRecordingHandler();
                    }
                    profileBuilder = new ProfileBuilder(maxStackDepth);
                }
                if (periodStart == null) {
                    startPeriod();
                }
                if (recordingHandler != null) {
                    recordingHandler.startRecording();
                }
                sample();
                // With 1000 ms sampling and a 300000 ms reporting interval, about 300 samples go
                // into each report.
                if (Duration.between(periodStart, Instant.now()).toMillis() >= parametersMerger.getReportingIntervalInMilliseconds()) {
                    report(client, agentMetadata);
                }
                stopped.await(parametersMerger.getSamplingIntervalInMilliseconds(), TimeUnit.MILLISECONDS);
            }
        } catch (final ValidationException e) {
            LOG.log(Level.INFO, "Profiling stopped", e);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Every exit, other runtime exceptions included, clears the flag and discards
            // unreported data, so a stopped command never reports.
            profiling = false;
            dropPeriod();
        }
    }

    static Optional<FleetInfo> lookUpFleetInfo(final EnvironmentReader environmentReader) {
        return ECS.lookUpMetadata(environmentReader).or(() -> EC2.lookUpMetadata(environmentReader));
    }

    /**
     * The two current-thread readings measure the caller, which is always the profiler thread
     * here, so the baselines cover the agent's own cost only.
     */
    private void startPeriod() {
        periodStart = Instant.now();
        numTimesSampled = 0;
        threadsSampled = 0;
        processCpuNanosAtStart = osBean.getProcessCpuTime();
        agentCpuNanosAtStart = threadBean.getCurrentThreadCpuTime();
        agentAllocatedBytesAtStart = threadBean.getCurrentThreadAllocatedBytes();
    }

    private void dropPeriod() {
        if (profileBuilder != null) {
            profileBuilder.clear(true);
        }
        if (recordingHandler != null) {
            recordingHandler.stopRecording(true);
        }
        periodStart = null;
    }

    /**
     * Builds the event list from the two program flags; with neither on it returns null, and every
     * use of recordingHandler checks for null.
     */
    private RecordingHandler createRecordingHandler() {
        final List<FlightRecorderEventType> eventTypes = new ArrayList<>();
        if (parametersMerger.isHeapSummaryEnabled()) {
            eventTypes.add(FlightRecorderEventType.OBJECT_COUNT);
        }
        if (parametersMerger.isAllocationProfilingEnabled()) {
            eventTypes.add(FlightRecorderEventType.OBJECT_ALLOCATION_SAMPLE);
        }
        if (eventTypes.isEmpty()) {
            return null;
        }
        return new RecordingHandler((prefix, suffix) -> {
            try {
                return File.createTempFile(prefix, suffix);
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }, Recording::new, maxStackDepth, eventTypes);
    }

    /**
     * Stops the period's recording and adds its events to the profile builder.
     */
    private void processRecording() {
        recordingHandler.stopRecording(false);
        for (final RecordedEvent event : recordingHandler.processRecordedEvents()) {
            final String className = event.getClass("objectClass").getName();
            // ObjectCount events fill the heap summary by class name; HeapSummary.Builder replaces
            // an entry, so a later count for the same class wins.
            if (event.getEventType().getName().equals(FlightRecorderEventType.OBJECT_COUNT.getEventName())) {
                profileBuilder.getHeapSummaryBuilder().add(className, event.getLong("count"), event.getLong("totalSize"));
                continue;
            }
            if (event.getStackTrace() == null) {
                continue;
            }
            final List<String> frames = new ArrayList<>();
            for (final RecordedFrame frame : event.getStackTrace().getFrames()) {
                frames.add(frame.getMethod().getType().getName() + "." + frame.getMethod().getName());
            }
            // The event's weight is added to the leaf's allocation count, while the unscaled
            // sample count grows by one per event.
            profileBuilder.getCallGraphBuilder().addStack(frames, ALLOCATION_COUNTER, event.getLong("weight"));
            profileBuilder.getMemoryProfileSamplingMetadata().getUnscaledSamples().merge(ALLOCATION_COUNTER, 1, Integer::sum);
        }
    }

    private void sample() {
        for (final Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // The profiler's own thread and threads with empty stacks are left out and do not
            // count toward threadsSampled.
            if (entry.getKey() == thread || entry.getValue().length == 0) {
                continue;
            }
            final List<String> frames = new ArrayList<>(entry.getValue().length);
            for (final StackTraceElement element : entry.getValue()) {
                frames.add(element.getClassName() + "." + element.getMethodName());
            }
            // The counter type is the thread's state name, such as RUNNABLE or WAITING, so each
            // leaf counts samples per state.
            profileBuilder.getCallGraphBuilder().addStack(frames, entry.getKey().getState().name(), 1);
            threadsSampled++;
        }
        numTimesSampled++;
    }

    private void report(final CodeGuruProfilerSDKClient client, final AgentMetadata agentMetadata) {
        if (recordingHandler != null) {
            processRecording();
        }
        final Instant end = Instant.now();
        final Duration duration = Duration.between(periodStart, end);
        // sample() always runs earlier in the same pass, so numTimesSampled is at least 1 and both
        // divisions are defined. Sample weight is milliseconds per sample over 1000, rounded to 3
        // places: 300000 ms over 300 samples gives 1.000. Average threads is threadsSampled over
        // numTimesSampled, e.g. 1200 over 300 gives 4.0.
        final SamplingMetadata samplingMetadata = new SamplingMetadata(
                BigDecimal.valueOf(duration.toMillis()).divide(BigDecimal.valueOf(numTimesSampled * 1000), 3, RoundingMode.HALF_UP),
                duration,
                new SamplingMetadata.AgentOverhead(
                        Duration.ofNanos(threadBean.getCurrentThreadCpuTime() - agentCpuNanosAtStart),
                        (threadBean.getCurrentThreadAllocatedBytes() - agentAllocatedBytesAtStart) / BYTES_IN_MB),
                Duration.ofNanos(osBean.getProcessCpuTime() - processCpuNanosAtStart),
                (double) threadsSampled / numTimesSampled,
                profileBuilder.getMemoryProfileSamplingMetadata().getUnscaledSamples(),
                numTimesSampled);
        final Profile profile = new Profile(periodStart, end, profileBuilder.getCallGraphBuilder(),
                parametersMerger.isHeapSummaryEnabled() ? profileBuilder.getHeapSummaryBuilder().build() : null,
                agentMetadata, samplingMetadata, errorsMetadata);
        try {
            // Only a true result resets the errors metadata; a false one still falls through and
            // clears the period's data below.
            if (client.report(profile)) {
                errorsMetadata.reset();
            }
        } catch (final ResourceNotFoundException e) {
            // the profiling group is being created: this period's data goes out with the next report
            return;
        }
        // Skipped after a ResourceNotFoundException: periodStart stays, so the interval check
        // stays true and the report is retried on each following pass with the data gathered
        // since.
        profileBuilder.clear(false);
        startPeriod();
    }
}
