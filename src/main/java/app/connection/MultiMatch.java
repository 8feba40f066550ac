package app.connection;

/**
 * What a lookup does when several records match.
 */
public class MultiMatch {

    /**
     * name() and valueOf() use these constants exactly as written, underscores included.
     */
    public enum Option {
        Use_First,
        Concatenate_CSV
    }
}
