/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls. A time of day, as seconds since midnight.
 */
package com.bmc.arsys.api;

public class Time {

    private final long seconds;

    public Time(long seconds) {
        this.seconds = seconds;
    }

    public long getValue() {
        return seconds;
    }

    @Override
    public String toString() {
        return Long.toString(seconds);
    }
}
