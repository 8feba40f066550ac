package logging;

public class Logger {

    public static enum LogLevel {
        ERROR,
        WARNING,
        INFO,
        DETAIL
    }

    public static LogLevel parseLevel(String level) {
        try {
            return LogLevel.valueOf(level);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return null;
        }
    }
}
