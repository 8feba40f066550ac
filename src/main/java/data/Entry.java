package data;

import java.util.ArrayList;
import java.util.List;

/**
 * One record read from or written to a server: its field names, their values and its id.
 */
public class Entry {

    private final List<String> fieldNames;
    private final EntryValue[] values;
    private String id;

    public Entry(List<String> fieldNames) {
        this(fieldNames, new EntryValue[fieldNames.size()]);
    }

    public Entry(List<String> fieldNames, EntryValue[] values) {
        this(fieldNames, values, null);
    }

    public Entry(List<String> fieldNames, EntryValue[] values, String id) {
        this.fieldNames = new ArrayList<>(fieldNames);
        this.values = values;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public EntryValue getField(String name) {
        int index = fieldNames.indexOf(name);
        return index < 0 ? null : values[index];
    }

    public EntryValue getValue(int index) {
        return values[index];
    }

    public void set(int index, EntryValue value) {
        values[index] = value;
    }
}
