/*
 * Pairs a message with its log level for validation results, and turns a throwable's full stack
 * trace into one string.
 */
package common;

import java.io.PrintWriter;
import java.io.StringWriter;
import logging.Logger.LogLevel;

public class ErrorDetail {

    private final String message;
    private final LogLevel level;

    public ErrorDetail(String message, LogLevel level) {
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }

    /**
     * Prints the stack trace into a StringWriter, so the whole trace, including causes, becomes
     * one string.
     */
    public static String format(Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }
}
