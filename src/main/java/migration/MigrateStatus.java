package migration;

/**
 * The outcome of writing one entry to a server, with the server's message when it failed.
 */
public class MigrateStatus {

    public static enum ResultStatus {
        CREATED,
        UPDATED,
        SKIPPED,
        ERROR
    }

    private final ResultStatus status;
    private final String message;

    public MigrateStatus(ResultStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
