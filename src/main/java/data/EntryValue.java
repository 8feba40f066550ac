package data;

/**
 * One field value of an entry as the server returned it, with its java.sql.Types code.
 */
public class EntryValue {

    public Object value;
    public int sqlType;

    public EntryValue(Object value, int sqlType) {
        this.value = value;
        this.sqlType = sqlType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? null : value.toString();
    }
}
