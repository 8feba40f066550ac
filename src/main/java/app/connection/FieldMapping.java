package app.connection;

import java.util.Observable;

/**
 * How one target field (or temporary variable) of a form mapping gets its value.
 */
public abstract class FieldMapping extends Observable {

    public enum FieldMappingType {
        Simple,
        Reference,
        Assignment,
        Value,
        Lookup
    }

    /** What a mapping writes to: a field of the target form or a temporary variable. */
    public enum TargetType {
        FIELD,
        VARIABLE
    }

    private final String targetField;
    private final TargetType targetType;

    protected FieldMapping(String targetField, TargetType targetType) {
        this.targetField = targetField;
        this.targetType = targetType;
    }

    public abstract FieldMappingType getMappingType();

    public String getTargetField() {
        return targetField;
    }

    public TargetType getTargetType() {
        return targetType;
    }
}
