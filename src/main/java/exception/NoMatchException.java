package exception;

/**
 * A lookup found no matching record.
 */
public class NoMatchException extends Exception {

    public NoMatchException() {
        super("No matching record found");
    }
}
