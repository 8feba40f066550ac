package app.connection;

/**
 * A target field that takes the value of a source field.
 */
public class SimpleFieldMapping extends FieldMapping {

    private final String sourceField;

    public SimpleFieldMapping(String targetField, TargetType targetType, String sourceField) {
        super(targetField, targetType);
        this.sourceField = sourceField;
    }

    @Override
    public FieldMappingType getMappingType() {
        return FieldMappingType.Simple;
    }

    public String getSourceField() {
        return sourceField;
    }
}
