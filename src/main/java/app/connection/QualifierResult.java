package app.connection;

import app.cache.FieldCache;
import app.expr.Assignment.DataType;
import app.expr.Literal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import schema.ChoiceValue;

/**
 * The variables a qualifier needs, with the data types of the values they stand for.
 */
public class QualifierResult {

    /** A temporary variable of a form mapping: a value kept during the migration of one entry. */
    public static class TempVariable implements ConfigItem, ConnectionInfo {

        private final String name;
        private final DataType dataType;

        public TempVariable(String name, DataType dataType) {
            this.name = name;
            this.dataType = dataType;
        }

        public String getName() {
            return name;
        }

        public DataType getDataType() {
            return dataType;
        }

        /* A variable takes any value: it has no value list. */
        @Override public String getTitle() { return name; }
        /**
         * For example, "count (INTEGER)".
         */
        @Override public String getDescription() { return String.format("%s (%s)", name, dataType); }
        /**
         * A variable has no credentials: its login is its name, it has no password, and isValid()
         * is always false.
         */
        @Override public String getLogin() { return name; }
        @Override public boolean isAuthenticated() { return false; }
        @Override public String getPassword() { return null; }
        @Override public String getType() { return dataType.name(); }
        @Override public boolean isPooled() { return false; }
        @Override public boolean hasProperty(String value) { return false; }
        @Override public boolean isValid() { return false; }
        @Override public ChoiceValue lookup(String value) { return null; }
        @Override public List<ChoiceValue> listEntries() { return List.of(); }
        @Override public String resolve(String label) { return label; }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The data types a variable can have, by name. */
    public static List<String> getTypeNames() {
        // The names come in the declaration order of DataType.
        List<String> names = new ArrayList<>();
        for (DataType t : DataType.values()) {
            names.add(t.name());
        }
        return names;
    }

    private final FieldCache cache;
    /**
     * Keyed by name in insertion order. Adding a name again replaces its value but keeps its first
     * position.
     */
    private final Map<String, VariableValue> variableValues = new LinkedHashMap<>();

    public QualifierResult(FieldCache cache) {
        this.cache = cache;
    }

    /** Adds a variable; until an entry gives it a value it holds the default value of its type. */
    public void addVariable(String name, DataType dataType) {
        // The value is the text of the default literal for the type.
        variableValues.put(name, new VariableValue(Literal.defaultValueFor(null, dataType).getText(), dataType));
    }

    /**
     * When two variables share a name, the later one's type and value win.
     */
    public void addTempVariables(Collection<TempVariable> tempVariables) {
        for (TempVariable v : tempVariables) {
            addVariable(v.getName(), v.getDataType());
        }
    }

    /**
     * This is the live map, so callers' changes show here.
     */
    public Map<String, VariableValue> getVariableValues() {
        return variableValues;
    }
}
