package dbquery;

import app.expr.Assignment.DataType2;
import app.expr.AssignmentValue;
import data.EntryValue;
import java.util.Map;
import schema.FieldDefinition;

/**
 * The base of every source and target server the program connects to.
 * Type ids: 0 Remedy, 1 ServiceNow, 2 Oracle, 3 SQL Server.
 */
public abstract class Server extends QueryUtil {

    /** How entries are written to a target server. */
    public static enum ImportMode {
        DEFAULT,
        NONE,
        DIRECT,
        MERGE,
        IMPORT_SET
    }

    private static final String[] MODE_NAMES = {"Define at Execution", "None", "Direct", "Merge", "Import Set"};

    public static String getConnectionName(ImportMode mode) {
        return mode == null ? null : MODE_NAMES[mode.ordinal()];
    }

    public static ImportMode parseMode(String name, boolean allowDefault) {
        ImportMode mode = null;
        for (ImportMode m : ImportMode.values()) {
            if (m.name().equals(name) || MODE_NAMES[m.ordinal()].equals(name)) {
                mode = m;
            }
        }
        return (mode == ImportMode.DEFAULT && !allowDefault) ? null : mode;
    }

    public abstract int getTypeId();

    public abstract boolean supports(ImportMode mode);

    public abstract ImportMode getDefaultMode(boolean allowDefault);

    public abstract Map<String, FieldDefinition> buildFieldMap(String formName) throws Exception;

    public abstract DataType2 mapFieldType(String form, FieldDefinition field);

    public abstract AssignmentValue convertToValue(String formName, String fieldName, EntryValue val) throws Exception;

    /** Returns the value of a temporary variable kept in the target entry. */
    public AssignmentValue getTempValue(String form, String name, EntryValue value) {
        return value == null || value.value == null ? new AssignmentValue() : new AssignmentValue(value.value.toString());
    }
}
