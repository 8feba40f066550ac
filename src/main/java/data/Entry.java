package data;

import java.util.ArrayList;
import java.util.List;

/**
 * One record read from or written to a server: its field names, their values and its key.
 */
public class Entry {

    private final List<String> fieldNames;
    private final EntryValue[] values;
    private String key;

    public Entry(List<String> fieldNames) {
        this(fieldNames, new EntryValue[fieldNames.size()]);
    }

    public Entry(List<String> fieldNames, EntryValue[] values) {
        this(fieldNames, values, null);
    }

    public Entry(List<String> fieldNames, EntryValue[] values, String key) {
        this.fieldNames = new ArrayList<>(fieldNames);
        this.values = values;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public void setValue(int index, Object value, int sqlType) {
        values[index] = new EntryValue(value, sqlType);
    }
}
