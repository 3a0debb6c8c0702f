/*
 * Runs whole profilers end to end against the local profiling service client, which keeps each
 * profiling group as a sub-folder. Before each test the system property profiling.service.dir
 * points at a fresh temporary folder. A test creates a group folder whose agent.properties sets
 * the agent's parameters, starts a Profiler, and reads the .ion profile files it posts. Every
 * profiler started through start or startWithEnvironment is kept in a list and stopped after each
 * test, so a failing test leaves none running. Fleet lookups get a map in place of the process
 * environment, pointing at a local metadata server.
 */
package software.amazon.codeguruprofilerjavaagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import metadata.MetadataService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.codeguruprofiler.model.AgentConfiguration;
import software.amazon.awssdk.services.codeguruprofiler.model.ComputePlatform;
import software.amazon.codeguruprofilerjavaagent.configuration.ProfilerParametersMerger;
import software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

class ProfilerTest {
    /**
     * Reports every 200 ms and samples every 20 ms, so a first profile comes well inside the
     * 10-second wait; these lines reach the agent as its parameters.
     */
    static final String FAST = "ReportingIntervalInMilliseconds=200\nSamplingIntervalInMilliseconds=20\n";
    @TempDir
    Path service;
    private final List<Profiler> profilers = new ArrayList<>();

    @BeforeEach
    void pointTheServiceAtATemporaryFolder() {
        // The service client reads this property when it is created, so it must be set before any
        // profiler makes one.
        System.setProperty("profiling.service.dir", service.toString());
    }

    @AfterEach
    void stopProfilers() {
        profilers.forEach(Profiler::stop);
    }

    @Test
    void reportsProfilesOfTheApplicationUntilStopped() throws Exception {
        final Path group = group("Group", FAST);
        final Profiler profiler = start(Profiler.builder().profilingGroupName("Group").build());

        final String profile = profiles(group, 1).get(0);
        // This method is on the test thread's stack while profiles polls, so the call graph must
        // name it.
        assertTrue(profile.contains("ProfilerTest.reportsProfilesOfTheApplicationUntilStopped"), profile);
        assertTrue(profile.contains("agentInfo:{type:\"CodeGuruProfiler-java\",version:\"1.2.6\"}"), profile);
        profiler.stop();
        assertFalse(profiler.isRunning());
        // Counting files at stop and again 500 ms later, over two 200 ms reporting intervals,
        // shows that no further profile is posted after stopping.
        final long reported = profileFiles(group).count();
        Thread.sleep(500);
        assertEquals(reported, profileFiles(group).count());
    }

    static class Allocated {
        final long[] payload = new long[4];
    }

    /**
     * A volatile field the allocation loops store into, so each new array is visibly used and is
     * not optimized away.
     */
    static volatile Object allocated;

    @Test
    void withHeapSummaryTheProfileListsTheHeapsClasses() throws Exception {
        final Path group = group("Group", FAST);
        final List<Allocated> kept = new ArrayList<>();
        // The 200 000 objects are allocated and held before the profiler starts, so the heap
        // summary must count exactly that many.
        for (int i = 0; i < 200_000; i++) {
            kept.add(new Allocated());
        }
        start(Profiler.builder().profilingGroupName("Group").withHeapSummary(true).build());

        final String profile = profiles(group, 1).get(0);
        // The class name holds dots, so it is a quoted Ion symbol, and its $ is escaped for the
        // regex; e.g. ProfilerTest$Allocated must map to instanceCount 200000 and a size starting
        // with a non-zero digit.
        assertTrue(profile.matches("(?s).*heapSummary:\\{.*'" + Allocated.class.getName().replace("$", "\\$")
                + "':\\{instanceCount:200000,totalSizeInBytes:[1-9].*"), profile);
        // Using kept after the profile is read keeps the list reachable until then.
        assertEquals(200_000, kept.size());
    }

    @Test
    void withAllocationProfilingTheCallGraphCountsAllocations() throws IOException {
        // Unlike FAST, only a one-second reporting interval is set, so sampling keeps the agent's
        // default.
        final Path group = group("Group", "ReportingIntervalInMilliseconds=1000\n");
        start(Profiler.builder().profilingGroupName("Group").withAllocationProfiling(true).build());
        // Allocates 32 KiB arrays (4096 longs of 8 bytes) until the first profile file appears or
        // 10 seconds pass, so allocations happen while profiling runs.
        for (final long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                && profileFiles(group).count() == 0; ) {
            allocated = new long[4096];
        }

        final String profile = profiles(group, 1).get(0);
        // The test method must carry a non-zero ALLOCATIONS count in the call graph, and
        // numUnscaledSamples must count allocation samples; without withHeapSummary no heapSummary
        // is written.
        assertTrue(profile.matches("(?s).*'" + getClass().getName()
                + ".withAllocationProfilingTheCallGraphCountsAllocations':\\{counts:\\{[^}]*ALLOCATIONS:[1-9].*"), profile);
        assertTrue(profile.matches("(?s).*numUnscaledSamples:\\{ALLOCATIONS:[1-9].*"), profile);
        assertFalse(profile.contains("heapSummary"), profile);
    }

    @Test
    void withFleetInfoLookupTheProfileAndTheServiceGetTheInstance() throws Exception {
        // Port 0 lets the system pick a free port, read back by url; with no task ARN only the EC2
        // answers exist.
        final HttpServer metadata = MetadataService.start(0, "i-0123", "t3.micro", null);
        try {
            final Path group = group("Group", FAST);
            // Only the EC2 endpoint variable is set, so the lookup can only find the EC2 instance.
            startWithEnvironment(Profiler.builder().profilingGroupName("Group").enableFleetInfoLookup(true),
                    Map.of("AWS_EC2_METADATA_SERVICE_ENDPOINT", url(metadata)));
            final String profile = profiles(group, 1).get(0);
            assertTrue(profile.contains("fleetInfo:{computeType:\"aws_ec2_instance\",instanceId:\"i-0123\",instanceType:\"t3.micro\"}"), profile);
            // The service client writes the fleetInstanceId each configureAgent call carries into
            // this file, so this shows the id reached the service as well.
            assertEquals("i-0123", Files.readString(group.resolve("fleetInstanceId")));
        } finally {
            metadata.stop(0);
        }
    }

    @Test
    void fleetInfoIsLookedUpOnlyWhenAskedForAndFromECSBeforeEC2() throws Exception {
        final HttpServer metadata = MetadataService.start(0, "i-0123", "t3.micro", "arn:task/1");
        try {
            final Map<String, String> both = Map.of("AWS_EC2_METADATA_SERVICE_ENDPOINT", url(metadata),
                    "ECS_CONTAINER_METADATA_URI_V4", url(metadata));
            // With both endpoints answering, the ECS task ARN is chosen over the EC2 instance id.
            assertEquals("arn:task/1", ProfilingCommand.lookUpFleetInfo(both::get).get().getFleetInstanceId());
            // Both variables point at loopback port 1; with no answer from either, the lookup
            // yields nothing.
            final Map<String, String> noAnswer = Map.of("AWS_EC2_METADATA_SERVICE_ENDPOINT", "http://127.0.0.1:1",
                    "ECS_CONTAINER_METADATA_URI_V4", "http://127.0.0.1:1");
            assertTrue(ProfilingCommand.lookUpFleetInfo(noAnswer::get).isEmpty());

            final Path group = group("Group", FAST);
            // Same environment but without enableFleetInfoLookup: the profile has no fleetInfo and
            // configureAgent is sent an empty instance id.
            startWithEnvironment(Profiler.builder().profilingGroupName("Group"), both);
            assertFalse(profiles(group, 1).get(0).contains("fleetInfo:"));
            assertEquals("", Files.readString(group.resolve("fleetInstanceId")));
        } finally {
            metadata.stop(0);
        }
    }

    @Test
    void onlyOneProfilerIsActiveAtATime() throws Exception {
        group("Group", FAST);
        // A profiler with no group name does not run, and of two profilers for one group only the
        // first started runs.
        final Profiler nameless = start(Profiler.builder().build());
        final Profiler first = start(Profiler.builder().profilingGroupName("Group").build());
        final Profiler second = start(Profiler.builder().profilingGroupName("Group").build());
        assertFalse(nameless.isRunning());
        assertTrue(first.isRunning());
        assertFalse(second.isRunning());

        // Once the first has stopped, the second can start.
        first.stop();
        second.start();
        assertTrue(second.isRunning());
    }

    @Test
    void doesNotProfileWhileTheServiceSaysNo() throws Exception {
        // The service client takes shouldProfile out of the settings and returns it as the
        // configuration's flag, so the profiler stays running but is not profiling.
        final Path group = group("Group", "shouldProfile=false\n" + FAST);
        final Profiler profiler = start(Profiler.builder().profilingGroupName("Group").build());
        Thread.sleep(500);
        assertTrue(profiler.isRunning());
        assertFalse(profiler.isProfiling());
        assertEquals(0, profileFiles(group).count());
    }

    @Test
    void anUnknownGroupIsWaitedForExceptOnLambdaWhereItIsCreated() throws Exception {
        // Missing has no folder, so the service answers ResourceNotFoundException; off Lambda the
        // profiler keeps running, does not profile and creates no group.
        final Profiler waiting = start(Profiler.builder().profilingGroupName("Missing").build());
        Thread.sleep(300);
        assertTrue(waiting.isRunning());
        assertFalse(waiting.isProfiling());
        assertFalse(Files.exists(service.resolve("Missing")));
        waiting.stop();

        final ErrorsMetadata errors = new ErrorsMetadata();
        // Built from its parts with the AWS_LAMBDA compute platform and one ErrorsMetadata shared
        // by profiler and client; here the missing group is created, seen as its folder appearing.
        start(new Profiler(ProfilerParameters.builder().profilingGroupName("Missing").build(),
                ProfilerFinalParameters.builder().errorsMetadata(errors).codeGuruClientBuilder(
                        CodeGuruProfilerSDKClientProvider.builder().profilingGroupName("Missing").errorsMetadata(errors)
                                .computePlatform(ComputePlatform.AWS_LAMBDA.toString())).build()));
        await(() -> Files.isDirectory(service.resolve("Missing")));
    }

    @Test
    void aValidationErrorStopsProfiling() {
        // Spaces fail the group-name check with ValidationException, after which the profiler
        // stops by itself.
        final Profiler profiler = start(Profiler.builder().profilingGroupName("not a valid name").build());
        await(() -> !profiler.isRunning());
    }

    @Test
    void errorsAreCountedInTheNextProfileOnly() throws Exception {
        // MaxStackDepth=deep is not a number; the first profile must count that one error and the
        // second must show errorsCount:0.
        final Path group = group("Group", FAST + "MaxStackDepth=deep\n");
        start(Profiler.builder().profilingGroupName("Group").build());
        final List<String> profiles = profiles(group, 2);
        assertTrue(profiles.get(0).contains("errors:{errorsCount:1}"), profiles.get(0));
        assertTrue(profiles.get(1).contains("errors:{errorsCount:0}"), profiles.get(1));
    }

    @Test
    void aMalformedAgentParameterKeepsTheLastGoodValue() {
        final ProfilerParametersMerger merger = new ProfilerParametersMerger(ProfilerParameters.builder().build(),
                new ErrorsMetadata());
        merger.merge(AgentConfiguration.builder().agentParameters(Map.of("SamplingIntervalInMilliseconds", "50")).build());
        // 5O, with a letter O, does not parse, so the merger keeps 50 from the first merge.
        merger.merge(AgentConfiguration.builder().agentParameters(Map.of("SamplingIntervalInMilliseconds", "5O")).build());
        assertEquals(50, merger.getSamplingIntervalInMilliseconds());
    }

    @Test
    void theProfilingCommandIsReplacedOnlyWhileItIsTheExpectedOne() {
        final Profiler profiler = Profiler.builder().profilingGroupName("Group").build();
        // Two commands created with no previous one, to exercise compare-and-set on the profiler's
        // current command.
        final ProfilingCommands first = profiler.createNewProfilingCommand(null, profiler.getParameters(), profiler.getFinalParameters());
        final ProfilingCommands second = profiler.createNewProfilingCommand(null, profiler.getParameters(), profiler.getFinalParameters());
        // Each call sets the command only if the current one equals the first argument: null to
        // first succeeds, then replacing null or second fails, and only first to null succeeds.
        assertTrue(profiler.setProfilingCommand(null, first));
        assertFalse(profiler.setProfilingCommand(null, second));
        assertFalse(profiler.setProfilingCommand(second, null));
        assertSame(first, profiler.getProfilingCommand().get());
        assertTrue(profiler.setProfilingCommand(first, null));
    }

    /**
     * Creates the sub-folder the service client treats as an existing group, with its
     * agent.properties.
     */
    Path group(final String name, final String agentProperties) throws IOException {
        final Path group = Files.createDirectories(service.resolve(name));
        Files.writeString(group.resolve("agent.properties"), agentProperties);
        return group;
    }

    Profiler start(final Profiler profiler) {
        profilers.add(profiler);
        profiler.start();
        return profiler;
    }

    /**
     * Builds the profiler and starts it with a ProfilingCommand that reads the given map instead
     * of the process environment.
     */
    void startWithEnvironment(final Profiler.Builder builder, final Map<String, String> environment) {
        final Profiler profiler = builder.build();
        profilers.add(profiler);
        profiler.startWithProfilingCommand((merger, params, finalParams) ->
                new ProfilingCommand(merger, params, finalParams, environment::get));
    }

    static String url(final HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits for the group's first {@code count} profiles, in the order they were reported. */
    static List<String> profiles(final Path group, final int count) throws IOException {
        await(() -> profileFiles(group).count() >= count);
        final List<String> profiles = new ArrayList<>();
        // Sorting by path orders files by the milliseconds in their names, since all share the
        // profile- prefix and 13-digit times sort as text the same as numbers.
        for (final Path file : (Iterable<Path>) profileFiles(group).sorted().limit(count)::iterator) {
            profiles.add(Files.readString(file));
        }
        return profiles;
    }

    static Stream<Path> profileFiles(final Path group) {
        try (Stream<Path> files = Files.list(group)) {
            // Copies the names into a list while the listing is open, so the returned stream
            // outlives the closed listing; .part files still being written are left out.
            return files.filter(file -> file.getFileName().toString().endsWith(".ion")).toList().stream();
        } catch (final IOException e) {
            throw new AssertionError(e);
        }
    }

    static void await(final BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Polls every 20 ms and fails with timed out after 10 seconds; a condition true at the
            // first check never fails.
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
