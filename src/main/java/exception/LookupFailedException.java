package exception;

/**
 * A lookup's query failed.
 */
public class LookupFailedException extends Exception {

    public LookupFailedException(String message) {
        super(message);
    }
}
