/*
 * Writes Ion values through an IonWriter, each helper setting a field name first when given one,
 * which the writer uses only while inside a struct. Container helpers step into a struct or list,
 * run the caller's block to write the children into it, then step out, so the block must end at
 * the same nesting level. Inline lambda versions serve Kotlin callers; IonWriting versions serve
 * Java.
 */
package software.amazon.codeguruprofilerjavaagent.profile

import com.amazon.ion.IonType
import com.amazon.ion.IonWriter
import com.amazon.ion.Timestamp

import java.io.IOException
import java.math.BigDecimal
import java.time.Instant
import java.util.Date

object IonUtils {
    @JvmStatic
    fun writeString(out: IonWriter, fieldName: String?, value: String?) {
        out.setFieldName(fieldName)
        out.writeString(value)
    }

    @JvmStatic
    fun writeDecimal(out: IonWriter, fieldName: String?, value: BigDecimal?) {
        out.setFieldName(fieldName)
        out.writeDecimal(value)
    }

    @JvmStatic
    fun writeInt(out: IonWriter, fieldName: String?, value: Long) {
        out.setFieldName(fieldName)
        out.writeInt(value)
    }

    @JvmStatic
    fun writeTimestamp(out: IonWriter, fieldName: String?, date: Instant?) {
        out.setFieldName(fieldName)
        // Date keeps only milliseconds, so finer Instant precision is dropped; forDateZ writes the
        // timestamp with a UTC offset.
        out.writeTimestamp(Timestamp.forDateZ(Date.from(date)))
    }

    inline fun writeStruct(out: IonWriter, fieldName: String?, applyInside: () -> Unit) {
        out.setFieldName(fieldName)
        out.stepIn(IonType.STRUCT)
        applyInside()
        out.stepOut()
    }

    inline fun writeStruct(out: IonWriter, applyInside: () -> Unit) {
        out.stepIn(IonType.STRUCT)
        applyInside()
        out.stepOut()
    }

    @JvmStatic
    inline fun writeList(out: IonWriter, fieldName: String?, applyInside: () -> Unit) {
        out.setFieldName(fieldName)
        out.stepIn(IonType.LIST)
        applyInside()
        out.stepOut()
    }

    @JvmStatic
    inline fun writeList(out: IonWriter, applyInside: () -> Unit) {
        out.stepIn(IonType.LIST)
        applyInside()
        out.stepOut()
    }

    @JvmStatic
    fun writeStruct(out: IonWriter, fieldName: String?, applyInside: IonWriting) {
        out.setFieldName(fieldName)
        writeStruct(out, applyInside)
    }

    @JvmStatic
    fun writeStruct(out: IonWriter, applyInside: IonWriting) {
        out.stepIn(IonType.STRUCT)
        applyInside.apply()
        out.stepOut()
    }

    interface IonWriting {
        @Throws(IOException::class)
        fun apply()
    }
}
