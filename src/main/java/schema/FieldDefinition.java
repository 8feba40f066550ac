/*
 * Holds a form field's metadata (name, label, type, mandatory flag, server type code and id),
 * free-form properties and an ordered list of choice values. It also answers the ConnectionInfo
 * interface from that data, so the value mapping pane can treat the field like a connection entry.
 * The option list stands for its entries, lookup finds an option by its stored value, and resolve
 * turns a label back into its value.
 */
package schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.connection.ConnectionInfo;

/**
 * A field (or column) of a form on a server.
 */
public class FieldDefinition implements ConnectionInfo {

    private final String name;
    private final String label;
    private final String typeName;
    private final boolean mandatory;
    private int dataType;
    private String fieldId;
    private boolean hasValueSet = false;
    private final Map<String, String> properties = new HashMap<>();
    private final List<ChoiceValue> options = new ArrayList<>();

    public FieldDefinition(String name, String label, String typeName, boolean mandatory) {
        this.name = name;
        this.label = label;
        this.typeName = typeName;
        this.mandatory = mandatory;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isLabelDistinct() {
        return label != null && !label.equals(name);
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /** The server's type code of the field, such as a java.sql.Types code. */
    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /** The field's id on servers that number their fields, such as Remedy. */
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setHasValueSet(boolean hasValueSet) {
        this.hasValueSet = hasValueSet;
    }

    public void addOption(String value, String label, int order) {
        // The order is clamped into 0..size before insertion. With two options, order 5 appends at
        // index 2, order -1 inserts first, and order 1 goes between them, shifting the rest down.
        options.add(Math.min(Math.max(order, 0), options.size()), new ChoiceValue(value, label));
    }

    public List<ChoiceValue> getOptions() {
        return options;
    }

    /* As the value mapping pane sees a field: its value list, exclusive (valid) or open (pooled). */
    @Override public String getTitle() { return name; }
    @Override public String getDescription() { return String.format("%s [%s] (%s)", label, name, typeName); }
    @Override public String getLogin() { return name; }
    /**
     * Reports the mandatory flag, while login and title both give the field name.
     */
    @Override public boolean isAuthenticated() { return mandatory; }
    @Override public String getPassword() { return null; }
    @Override public String getType() { return typeName; }
    @Override public boolean isPooled() { return !options.isEmpty(); }
    @Override public boolean hasProperty(String value) { return lookup(value) != null; }
    /**
     * A field counts as valid only when it is marked as having a value set and holds at least one
     * option. Being pooled needs only the options.
     */
    @Override public boolean isValid() { return hasValueSet && !options.isEmpty(); }
    @Override public List<ChoiceValue> listEntries() { return options; }

    @Override
    public ChoiceValue lookup(String value) {
        return options.stream().filter(c -> c.getValue().equals(value)).findFirst().orElse(null);
    }

    @Override
    public String resolve(String label) {
        // Maps a shown label back to its stored value, or returns the label itself when no option
        // has it. With option ("1", "New"), "New" gives "1" and "Open" stays "Open".
        return options.stream().filter(c -> c.getLabel().equals(label)).map(ChoiceValue::getValue).findFirst().orElse(label);
    }

    @Override
    public String toString() {
        return name;
    }
}
