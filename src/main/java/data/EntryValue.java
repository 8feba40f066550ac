package data;

/**
 * One field value of an entry as the server returned it, with its java.sql.Types code.
 */
public class EntryValue {

    public Object value;
    public int type;

    public EntryValue(Object value, int type) {
        this.value = value;
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? null : value.toString();
    }
}
