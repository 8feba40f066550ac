package migration;

public class MigrateStatus {

    /** The outcome of migrating one entry. */
    public static enum ResultStatus {
        CREATED,
        UPDATED,
        SKIPPED,
        ERROR
    }
}
