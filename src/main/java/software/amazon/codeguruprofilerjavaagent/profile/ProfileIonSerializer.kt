/*
 * Writes one profile as a single Ion struct: start and end timestamps, agent and sampling
 * metadata, error counts, the call tree and, when present, the heap summary, in that order. Every
 * helper writes one named struct through IonUtils, and writeNode calls itself so the output nests
 * exactly as the call tree does. The writer is flushed at the end; nothing here closes it or the
 * stream.
 */
package software.amazon.codeguruprofilerjavaagent.profile

import com.amazon.ion.IonWriter
import java.io.OutputStream
import java.math.BigDecimal

/**
 * Writes a [Profile] as Ion.
 */
class ProfileIonSerializer {
    fun serialize(profile: Profile, outputStream: OutputStream) {
        val out = IonWriter(outputStream)
        IonUtils.writeStruct(out) {
            IonUtils.writeTimestamp(out, "start", profile.start)
            IonUtils.writeTimestamp(out, "end", profile.end)
            writeAgentMetadata(out, profile)
            writeSamplingMetadata(out, profile)
            profile.errorsMetadata.write(out, "errors")
            IonUtils.writeStruct(out, "callgraph") { writeNode(out, profile.callGraph.root) }
            profile.heapSummary?.let { writeHeapSummary(out, it) }
        }
        out.flush()
    }

    private fun writeAgentMetadata(out: IonWriter, profile: Profile) {
        val metadata = profile.agentMetadata
        IonUtils.writeStruct(out, "agentMetadata") {
            metadata.agentInfo.write(out, "agentInfo")
            metadata.codeInfo.write(out, "codeInfo")
            // FleetInfo writes an unnamed struct, as EC2 and ECS show, so the field name is set
            // first; with no fleet info the field is left out.
            metadata.fleetInfo.ifPresent {
                out.setFieldName("fleetInfo")
                it.write(out)
            }
            IonUtils.writeString(out, "runtimeVersion", metadata.runtimeVersion)
        }
    }

    private fun writeSamplingMetadata(out: IonWriter, profile: Profile) {
        val metadata = profile.samplingMetadata
        IonUtils.writeStruct(out, "samplingMetadata") {
            IonUtils.writeDecimal(out, "sampleWeight", metadata.sampleWeight)
            IonUtils.writeInt(out, "durationInMs", metadata.samplingDuration.toMillis())
            IonUtils.writeInt(out, "cpuTimeInMs", metadata.cpuTime.toMillis())
            metadata.agentOverhead.write(out, "agentOverhead")
            IonUtils.writeDecimal(out, "avgNumThreads", BigDecimal.valueOf(metadata.avgNumThreads))
            IonUtils.writeStruct(out, "numUnscaledSamples") {
                // Counts arrive as Int, summed per counter with Integer::sum in ProfilingCommand,
                // and are widened to long.
                metadata.numUnscaledSamples.forEach { (counterType, count) -> IonUtils.writeInt(out, counterType, count.toLong()) }
            }
            IonUtils.writeInt(out, "numTimesSampled", metadata.numTimesSampled)
        }
    }

    private fun writeHeapSummary(out: IonWriter, heapSummary: HeapSummary) {
        IonUtils.writeStruct(out, "heapSummary") {
            heapSummary.entries.forEach { (className, entry) ->
                IonUtils.writeStruct(out, className) {
                    IonUtils.writeInt(out, "instanceCount", entry.instanceCount)
                    IonUtils.writeInt(out, "totalSizeInBytes", entry.totalSizeInBytes)
                }
            }
        }
    }

    /**
     * Empty counts or children are left out. Frames [A.f, Main.main] with one RUNNABLE sample give
     * children{Main.main{children{A.f{counts{RUNNABLE:1}}}}}, since addStack puts the outermost
     * frame nearest the root.
     */
    private fun writeNode(out: IonWriter, node: CallGraphBuilder.Node) {
        if (node.counts.isNotEmpty()) {
            IonUtils.writeStruct(out, "counts") {
                node.counts.forEach { (counterType, count) -> IonUtils.writeInt(out, counterType, count) }
            }
        }
        if (node.children.isNotEmpty()) {
            IonUtils.writeStruct(out, "children") {
                node.children.forEach { (frame, child) -> IonUtils.writeStruct(out, frame) { writeNode(out, child) } }
            }
        }
    }
}
