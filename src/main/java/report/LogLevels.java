package report;

public class LogLevels {

    /** Migration report levels, in the order of Settings.LEVEL_DESCRIPTIONS. */
    public static enum Level {
        ERROR,
        UNMIGRATED,
        WARNING,
        ALL
    }
}
