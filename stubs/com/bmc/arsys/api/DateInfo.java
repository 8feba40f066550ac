/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls. A date, as a Julian day number.
 */
package com.bmc.arsys.api;

import java.time.LocalDate;

public class DateInfo {

    private static final long JULIAN_DAY_OF_EPOCH = 2440588;

    private final int julianDate;

    public DateInfo(int julianDate) {
        this.julianDate = julianDate;
    }

    public DateInfo(int year, int month, int day) {
        this((int) (LocalDate.of(year, month, day).toEpochDay() + JULIAN_DAY_OF_EPOCH));
    }

    public LocalDate toLocalDate() {
        return LocalDate.ofEpochDay(julianDate - JULIAN_DAY_OF_EPOCH);
    }

    @Override
    public String toString() {
        return toLocalDate().toString();
    }
}
