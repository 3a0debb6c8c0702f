/*
 * Holds the figures for one sampling run: the weight of each sample, how long sampling lasted, the
 * agent's own time and memory overhead, CPU time, average thread count, unscaled sample counts per
 * key, and how many times sampling ran. Values are set once through the constructor and then only
 * read back through getters. Within this class, only the nested AgentOverhead writes itself to
 * Ion.
 */
package software.amazon.codeguruprofilerjavaagent.profile.metadata;

import com.amazon.ion.IonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Map;

import software.amazon.codeguruprofilerjavaagent.profile.IonUtils;

public class SamplingMetadata {
    private BigDecimal sampleWeight;
    private Duration samplingDuration;
    private AgentOverhead agentOverhead;
    private Duration cpuTime;
    private Map<String, Integer> numUnscaledSamples;
    private double avgNumThreads;
    /**
     * This is a boxed Long, so unlike avgNumThreads it can hold null.
     */
    private Long numTimesSampled;

    public SamplingMetadata(final BigDecimal sampleWeight,
                            final Duration samplingDuration,
                            final AgentOverhead agentOverhead,
                            final Duration cpuTime,
                            final double avgNumThreads,
                            final Map<String, Integer> numUnscaledSamples,
                            final Long numTimesSampled) {
        this.sampleWeight = sampleWeight;
        this.samplingDuration = samplingDuration;
        this.agentOverhead = agentOverhead;
        this.cpuTime = cpuTime;
        this.avgNumThreads = avgNumThreads;
        // The map is stored as given and its getter returns the same map, so later changes made by
        // the caller show through.
        this.numUnscaledSamples = numUnscaledSamples;
        this.numTimesSampled = numTimesSampled;
    }

    public BigDecimal getSampleWeight() {
        return sampleWeight;
    }

    public Duration getSamplingDuration() {
        return samplingDuration;
    }

    public AgentOverhead getAgentOverhead() {
        return agentOverhead;
    }

    public Duration getCpuTime() {
        return cpuTime;
    }

    public double getAvgNumThreads() {
        return avgNumThreads;
    }

    public Map<String, Integer> getNumUnscaledSamples() {
        return numUnscaledSamples;
    }

    public Long getNumTimesSampled() {
        return numTimesSampled;
    }

    public static class AgentOverhead {
        private final Duration time;
        private final long memoryInMB;

        public AgentOverhead(final Duration time,
                             final long memoryInMB) {
            this.time = time;
            this.memoryInMB = memoryInMB;
        }

        public void write(final IonWriter out, final String fieldName) throws IOException {
            IonUtils.writeStruct(out, fieldName, () -> {
                // toMillis truncates, so an overhead of 1.9 ms is written as 1. time must be
                // non-null when this runs.
                IonUtils.writeInt(out, "timeInMs", time.toMillis());
                IonUtils.writeInt(out, "memoryInMB", memoryInMB);
            });
        }

        public Duration getTime() {
            return time;
        }

        public long getMemoryInMB() {
            return memoryInMB;
        }
    }
}
