// Stand-in for the Ion library (com.amazon.ion, not fetched): a UTC timestamp in Ion's text form.
package com.amazon.ion;

import java.time.Instant;
import java.util.Date;

public final class Timestamp {
    private final Instant instant;

    private Timestamp(final Instant instant) {
        this.instant = instant;
    }

    public static Timestamp forDateZ(final Date date) {
        return new Timestamp(date.toInstant());
    }

    @Override
    public String toString() {
        return instant.toString();
    }
}
