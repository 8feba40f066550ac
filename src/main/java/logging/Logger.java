/*
 * Filters log calls by a fixed level and prints each accepted call as a timestamped line. Every
 * overload and alias leads into log(LogLevel, String, Object...), which holds the only level
 * check. A null level turns all output off. The file constructor falls back to the error stream
 * when no file is named or the file cannot be opened.
 */
package logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes log entries at or above its level to a stream.
 */
public class Logger {

    /**
     * The levels run from most to least severe. log compares ordinals, so an entry passes when its
     * ordinal is at most the logger's.
     */
    public static enum LogLevel {
        ERROR,
        WARNING,
        INFO,
        DETAIL
    }

    private final LogLevel level;
    private final PrintStream out;

    public Logger(LogLevel level, PrintStream out) {
        this.level = level;
        this.out = out;
    }

    /** A logger of errors to the named file, or to the error stream when no file is named. */
    public Logger(String fileName, boolean append) {
        this(LogLevel.ERROR, open(fileName, append));
    }

    private static PrintStream open(String fileName, boolean append) {
        try {
            return fileName == null || fileName.isEmpty() ? System.err : new PrintStream(new FileOutputStream(fileName, append), true);
        } catch (IOException ex) {
            return System.err;
        }
    }

    public static LogLevel parseLevel(String level) {
        try {
            // valueOf is case-sensitive, so both "warning" and null give null, and a logger built
            // with that level is disabled.
            return LogLevel.valueOf(level);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return null;
        }
    }

    public boolean isEnabled() {
        return level != null;
    }

    public boolean isDetailEnabled() {
        return level == LogLevel.DETAIL;
    }

    public void log(LogLevel entryLevel, String format, Object... args) {
        // For example, at level WARNING the ERROR and WARNING entries print, and INFO and DETAIL
        // entries are dropped.
        if (level != null && entryLevel.ordinal() <= level.ordinal()) {
            // With no arguments the format is printed as it is, so a message holding % is not
            // parsed. The level is padded to seven characters so the message columns line up.
            out.printf("%s %-7s %s%n", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), entryLevel,
                    args.length == 0 ? format : String.format(format, args));
        }
    }

    public void log(String message, LogLevel entryLevel) {
        log(entryLevel, "%s", message);
    }

    public void logFormat(LogLevel entryLevel, String format, Object... args) {
        log(entryLevel, format, args);
    }

    public void write(LogLevel entryLevel, String format, Object... args) {
        log(entryLevel, format, args);
    }

    public void write(String message, LogLevel entryLevel) {
        log(message, entryLevel);
    }

    public void warn(String message) {
        log(LogLevel.WARNING, "%s", message);
    }

    public void error(String message, Exception ex) {
        logError(message, ex);
    }

    public void error(Exception ex) {
        logException(ex);
    }

    public void logError(String message, Exception ex) {
        log(LogLevel.ERROR, "%s [%s]", message, ex.getMessage());
    }

    public void logException(Exception ex) {
        log(LogLevel.ERROR, "%s", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
    }
}
