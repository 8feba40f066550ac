/*
 * Tells the observers of a form mapping what kind of change happened and to which object.
 * Receivers test the subject's class before they act on it.
 */
package connection;

/**
 * What changed in a form mapping, sent to its observers.
 */
public class MappingEvent {

    public enum EventType {
        ADD,
        UPDATE,
        REMOVE,
        QUAL_CHANGE,
        VARIABLE_REMOVE
    }

    private final EventType type;
    /**
     * The changed object, held untyped. A receiver checks its class, for example whether it is a
     * temporary variable.
     */
    private final Object subject;

    public MappingEvent(EventType type, Object subject) {
        this.type = type;
        this.subject = subject;
    }

    public EventType getType() {
        return type;
    }

    public Object getSubject() {
        return subject;
    }
}
