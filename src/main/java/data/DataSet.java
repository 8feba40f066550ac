package data;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries a query returned, with the names of their fields.
 */
public class DataSet extends ArrayList<Entry> {

    private final List<String> fieldNames;

    public DataSet(List<String> fieldNames, int capacity) {
        super(capacity);
        this.fieldNames = fieldNames;
    }

    public List<Entry> getEntries() {
        return this;
    }

    /** The entry of the key, such as the source entry a target entry was made from. */
    public Entry getEntry(String key) {
        return stream().filter(e -> key.equals(e.getKey())).findFirst().orElse(null);
    }

    public int count() {
        return size();
    }

    public Entry first() {
        return isEmpty() ? null : get(0);
    }

    public int getFieldIndex(String name) {
        return fieldNames.indexOf(name);
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }
}
