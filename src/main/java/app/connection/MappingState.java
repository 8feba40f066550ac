/*
 * Names the states a mapping can be in: new, unchanged, changed or deleted.
 */
package app.connection;

public class MappingState {

    public static enum MappingStateKind {
        NEW,
        UNCHANGED,
        CHANGED,
        DELETED
    }
}
