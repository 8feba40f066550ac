/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls. A field of a form.
 */
package com.bmc.arsys.api;

import java.util.List;

public class Field {

    private final int fieldId;
    private final String name;
    private final DataType dataType;
    private final boolean required;
    private final List<String> enumValues;

    public Field(int fieldId, String name, DataType dataType, boolean required, List<String> enumValues) {
        this.fieldId = fieldId;
        this.name = name;
        this.dataType = dataType;
        this.required = required;
        this.enumValues = enumValues;
    }

    public int getFieldID() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType.toInt();
    }

    public boolean isRequired() {
        return required;
    }

    /** The names of an enumeration field's values, in the order of their numbers. */
    public List<String> getEnumValues() {
        return enumValues;
    }
}
