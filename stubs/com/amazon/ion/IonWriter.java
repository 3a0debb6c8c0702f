// Stand-in for the Ion library (com.amazon.ion, not fetched): writes Ion text, with the members this project calls.
package com.amazon.ion;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

public class IonWriter {
    private static final Pattern IDENTIFIER = Pattern.compile("(?!(null|true|false|nan)$)[A-Za-z_$][A-Za-z0-9_$]*");
    private final Writer out;
    private final Deque<IonType> containers = new ArrayDeque<>();
    private String fieldName;
    private boolean afterValue;

    /**
     * The Ion library's IonWriter is an interface obtained from a writer builder; this stub is a
     * class built straight on a stream and always writes text.
     */
    public IonWriter(final OutputStream out) {
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    public void setFieldName(final String name) {
        fieldName = name;
    }

    public void writeString(final String value) throws IOException {
        writeValue(value == null ? "null.string" : quote(value, '"'));
    }

    public void writeDecimal(final BigDecimal value) throws IOException {
        final String text = value == null ? "null.decimal" : value.toPlainString();
        // an Ion decimal needs a point or an exponent, or it reads as an int
        writeValue(text.contains(".") ? text : text + "d0");
    }

    public void writeInt(final long value) throws IOException {
        writeValue(Long.toString(value));
    }

    /**
     * A null timestamp throws NullPointerException here, where the Ion library writes
     * null.timestamp.
     */
    public void writeTimestamp(final Timestamp value) throws IOException {
        writeValue(value.toString());
    }

    public void stepIn(final IonType type) throws IOException {
        writeValue(type == IonType.STRUCT ? "{" : "[");
        containers.push(type);
        afterValue = false;
    }

    public void stepOut() throws IOException {
        out.write(containers.pop() == IonType.STRUCT ? '}' : ']');
        afterValue = true;
    }

    public void flush() throws IOException {
        out.flush();
    }

    private void writeValue(final String text) throws IOException {
        if (afterValue) {
            out.write(containers.isEmpty() ? "\n" : ",");
        }
        if (containers.peek() == IonType.STRUCT) {
            out.write(IDENTIFIER.matcher(fieldName).matches() ? fieldName : quote(fieldName, '\''));
            out.write(':');
        }
        fieldName = null;
        out.write(text);
        afterValue = true;
    }

    private static String quote(final String text, final char quote) {
        final StringBuilder quoted = new StringBuilder().append(quote);
        for (final char c : text.toCharArray()) {
            if (c == quote || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\x%02x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append(quote).toString();
    }
}
