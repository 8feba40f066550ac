package app.connection;

import schema.FieldDefinition;

/**
 * A target field that takes a field of the record a lookup query finds.
 */
public class LookupFieldMapping extends FieldMapping {

    /** The lookup query: the form it searches, on the source or the target server, and its qualifier. */
    public static class Lookup {

        private final String form;
        private final String qualifier;
        private final boolean targetLookup;

        public Lookup(String form, String qualifier, boolean targetLookup) {
            this.form = form;
            this.qualifier = qualifier;
            this.targetLookup = targetLookup;
        }

        public String getForm() {
            return form;
        }

        public String getQualifier() {
            return qualifier;
        }

        public boolean isTargetLookup() {
            return targetLookup;
        }
    }

    private final Lookup lookup;
    private final FieldDefinition returnField;

    public LookupFieldMapping(String targetField, TargetType targetType, Lookup lookup, FieldDefinition returnField) {
        super(targetField, targetType);
        this.lookup = lookup;
        this.returnField = returnField;
    }

    @Override
    public FieldMappingType getMappingType() {
        return FieldMappingType.Lookup;
    }

    public Lookup getLookup() {
        return lookup;
    }

    public FieldDefinition getReturnField() {
        return returnField;
    }
}
