/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls. A date and time, as seconds since 1970 (UTC).
 */
package com.bmc.arsys.api;

import java.util.Date;

public class Timestamp {

    private final long seconds;

    public Timestamp(long seconds) {
        this.seconds = seconds;
    }

    /** The current time. */
    public Timestamp() {
        this(new Date());
    }

    public Timestamp(Date date) {
        this(date.getTime() / 1000L);
    }

    public long getValue() {
        return seconds;
    }

    public Date toDate() {
        return new Date(seconds * 1000L);
    }

    @Override
    public String toString() {
        return Long.toString(seconds);
    }
}
