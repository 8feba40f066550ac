package exception;

/**
 * A lookup found several matching records where only one may match.
 */
public class MultipleMatchException extends Exception {

    public MultipleMatchException() {
        super("More than one matching record found");
    }
}
