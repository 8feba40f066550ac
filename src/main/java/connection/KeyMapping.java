package connection;

/**
 * The pair of fields that matches a source entry with the target record it updates.
 */
public class KeyMapping {

    private final String sourceField;
    private final String targetField;

    public KeyMapping(String sourceField, String targetField) {
        this.sourceField = sourceField;
        this.targetField = targetField;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetField() {
        return targetField;
    }

    @Override
    public String toString() {
        return String.format("%s -> %s", sourceField, targetField);
    }
}
