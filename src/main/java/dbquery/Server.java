/*
 * Defines the contract of every connected server: abstract methods cover connecting, reading form
 * and field definitions, fetching entries and converting values, while most optional abilities
 * default to throwing UnsupportedOperationException or answering false, so a subclass opts in by
 * overriding. The nested types carry queries between callers and servers: a QualResult pairs a
 * translated filter with its variable bindings and a Placement worked out from the qualifier, and
 * a ValueCursor feeds values to applyValueSet. Each server owns one FieldCache built on itself and
 * emptied by reset, and inherits keyword evaluation and date formats from QueryUtil.
 */
package dbquery;

import app.cache.FieldCache;
import app.connection.ConnectParameters;
import app.connection.DataManagerDef;
import app.connection.QualifierResult;
import app.connection.VariableValue;
import app.expr.Assignment.DataType;
import app.expr.AssignmentValue;
import app.expr.Keyword.KeywordType;
import app.expr.LookupQualifier;
import app.logging.LogContext;
import data.DataSet;
import data.Entry;
import data.EntryValue;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.util.Callback;
import logging.Logger;
import migration.MigrateStatus;
import schema.FieldDefinition;
import schema.FormInfo;
import app.expr.BaseExpression;
import app.expr.Variable;
import java.util.TimeZone;

/**
 * The base of every source and target server the program connects to.
 * Type ids: 0 Remedy, 1 ServiceNow, 2 Oracle, 3 SQL Server.
 */
public abstract class Server extends QueryUtil implements LogContext {

    /** How entries are written to a target server. */
    public static enum ImportMode {
        /**
         * Order matters: MODE_NAMES is indexed by ordinal, so DEFAULT shows as "Define at
         * Execution", and a new constant needs a name there in the same place.
         */
        DEFAULT,
        NONE,
        DIRECT,
        MERGE,
        IMPORT_SET
    }

    /** The qualifier features a server may support. */
    public static enum SupportFeature {
        SUPPORT_QUALIFIER_LIKE,
        SUPPORT_QUAL_VARIABLES,
        SUPPORT_QUALIFIER_NOT,
        SUPPORT_QUALIFIER_ARITH
    }

    /** A value with the data type it is to be used as; a variable marker of a query is one. */
    public static class TypedValue {

        /**
         * For a query variable bound by QualifierEncoder this holds the variable's name, not its
         * runtime value.
         */
        public final Object value;
        public final DataType dataType;
        /**
         * Marks a temporary variable; QualResult.hasTempVars scans this flag.
         */
        public final boolean temporary;

        /**
         * No equals or hashCode is defined, so as a map key each instance is distinct even when
         * all fields match.
         */
        public TypedValue(Object value, DataType dataType, boolean temporary) {
            this.value = value;
            this.dataType = dataType;
            this.temporary = temporary;
        }
    }

    /** The values a query is to be limited to. */
    public static class ValueCursor implements Iterator<TypedValue> {

        private final Iterator<TypedValue> values;

        public ValueCursor(List<TypedValue> values) {
            // The iterator is taken at construction, so a cursor passes over the list once and
            // cannot be rewound.
            this.values = values.iterator();
        }

        /**
         * Only hasNext and next delegate; remove keeps Iterator's default, which throws
         * UnsupportedOperationException.
         */
        @Override
        public boolean hasNext() {
            return values.hasNext();
        }

        @Override
        public TypedValue next() {
            return values.next();
        }
    }

    /** Where a lookup qualifier searches and which entries its variables take their values from. */
    public static class Placement {

        private final boolean target;
        private final boolean source;
        private final boolean temp;

        public Placement(LookupQualifier qualifier) {
            Map<String, Variable> variables;
            // A failure reading the variables is treated as no variables, so source can still come
            // from the context while temp becomes false.
            try {
                // A null qualifier gives an empty map and leaves all three flags false.
                variables = qualifier == null ? Map.of() : qualifier.getVariables();
            } catch (Exception ex) {
                variables = Map.of();
            }
            target = qualifier != null && qualifier.getContext() == BaseExpression.ExpressionContext.TARGET_LOOKUP;
            // A target lookup also counts as source-referring when any variable reads the current
            // source entry, so target and source can both be true.
            source = qualifier != null && (qualifier.getContext() == BaseExpression.ExpressionContext.SOURCE_LOOKUP
                    || variables.values().stream().anyMatch(Variable::isCurrentSource));
            temp = variables.values().stream().anyMatch(Variable::isTemporary);
        }

        /** The qualifier searches the target server. */
        public boolean refersToTarget() {
            return target;
        }

        /** The qualifier's variables take their values from the source entries. */
        public boolean refersToSource() {
            return source;
        }

        /** The qualifier uses temporary variables. */
        public boolean refersToTemp() {
            return temp;
        }
    }

    /** A qualifier translated for a server: its filter text and the variables bound in it. */
    public static class QualResult {

        /**
         * QualifierEncoder fills this with the server's display name.
         */
        public final String key;
        public final LookupQualifier qualifier;
        /**
         * Typed as Object so each server can keep its own filter form; QualifierEncoder stores a
         * String.
         */
        public final Object filter;
        public final Map<TypedValue, String> bindings;
        /**
         * The only non-final field; it starts null and the constructor never sets it.
         */
        public Object inclusionClause = null;
        /**
         * Worked out once from the qualifier at construction.
         */
        public final Placement placement;

        public QualResult(String key, LookupQualifier qualifier, Object filter, Map<TypedValue, String> bindings) {
            this.key = key;
            this.qualifier = qualifier;
            this.filter = filter;
            this.bindings = bindings;
            this.placement = new Placement(qualifier);
        }

        public boolean hasTempVars() {
            // Looks only at bound variables, whereas placement.refersToTemp looks at every
            // variable of the qualifier.
            return bindings.keySet().stream().anyMatch(v -> v.temporary);
        }
    }

    /**
     * Indexed by ImportMode ordinal, one display name per constant in declaration order.
     */
    private static final String[] MODE_NAMES = {"Define at Execution", "None", "Direct", "Merge", "Import Set"};

    /**
     * All these constants are the same three QueryUtil instances, so a change to one, such as its
     * time zone, shows through every alias.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = QueryUtil.TIMESTAMP_FORMAT;
    protected static final SimpleDateFormat timestampFormat = QueryUtil.TIMESTAMP_FORMAT;
    protected static final SimpleDateFormat dateFormat = QueryUtil.DATE_FORMAT;
    protected static final SimpleDateFormat timeFormat = QueryUtil.TIME_FORMAT;
    protected static final SimpleDateFormat outputTimestampFormat = QueryUtil.TIMESTAMP_FORMAT;
    protected static final SimpleDateFormat outputDateFormat = QueryUtil.DATE_FORMAT;
    protected static final SimpleDateFormat outputTimeFormat = QueryUtil.TIME_FORMAT;

    protected final Logger logger;
    private final FieldCache fieldCache = new FieldCache(this);

    protected Server(Logger logger) {
        this.logger = logger;
    }

    public static String getConnectionName(ImportMode mode) {
        // A null mode gives null; DIRECT gives "Direct".
        return mode == null ? null : MODE_NAMES[mode.ordinal()];
    }

    public static ImportMode parseMode(String name, boolean allowDefault) {
        ImportMode mode = null;
        // Matches the constant name or the display name, so "IMPORT_SET" and "Import Set" both
        // give IMPORT_SET; an unknown or null name gives null.
        for (ImportMode m : ImportMode.values()) {
            if (m.name().equals(name) || MODE_NAMES[m.ordinal()].equals(name)) {
                mode = m;
            }
        }
        // DEFAULT is refused unless allowed: "Define at Execution" with allowDefault false gives
        // null.
        return (mode == ImportMode.DEFAULT && !allowDefault) ? null : mode;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The forms and fields read from this server. */
    public FieldCache getFieldCache() {
        return fieldCache;
    }

    /** Forgets what was read from the server. */
    public void reset() {
        // Only the field cache is cleared; the connection is left as it is.
        fieldCache.clear();
    }

    public String getDescription() {
        return getDisplayName();
    }

    public SimpleDateFormat getTimestampFormat() {
        return timestampFormat;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    /** Creates a date format with the pattern, lenient or not, in UTC or in the local time zone. */
    protected static SimpleDateFormat createDateFormat(String pattern, boolean lenient, boolean utc) {
        // A new instance on each call, unlike the shared constants above.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(lenient);
        if (utc) {
            // Without utc the format keeps the JVM's default time zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format;
    }

    /** The address of the server in messages. */
    public String getServerUrlValue() {
        return getServerName();
    }

    public String getLabelFormat() {
        return "Name";
    }

    public Callback<FieldDefinition, String> getFieldLabelCallback() {
        // Labels fields by their definition label unless a subclass overrides it.
        return FieldDefinition::getLabel;
    }

    /** Returns the value of a temporary variable kept in the target entry. */
    public AssignmentValue getTempValue(String form, String name, EntryValue value) {
        // A null entry value or null content gives the empty AssignmentValue; anything else is
        // passed on as its toString text.
        return value == null || value.value == null ? new AssignmentValue() : new AssignmentValue(value.value.toString());
    }

    public boolean supports(ImportMode mode) {
        // By default a server supports DEFAULT and its own default mode, which is DIRECT unless
        // getDefaultMode is overridden.
        return mode == ImportMode.DEFAULT || mode == getDefaultMode(false);
    }

    public ImportMode getDefaultMode(boolean allowDefault) {
        // allowDefault lets the caller get the DEFAULT placeholder instead of a concrete mode.
        return allowDefault ? ImportMode.DEFAULT : ImportMode.DIRECT;
    }

    public abstract int getTypeId();

    public abstract String getDisplayName();

    public abstract String getServerName();

    public abstract void connectWithParams(ConnectParameters connectParameters) throws Exception;

    public abstract boolean isConnected();

    public abstract void disconnect();

    public abstract Map<String, FormInfo> buildFormMap() throws Exception;

    public abstract Map<String, FieldDefinition> buildFieldMap(String formName) throws Exception;

    public abstract List<String> getFieldTypeNames();

    public List<String> getObjectTypes() {
        // The methods from here on that throw UnsupportedOperationException are optional; callers
        // use them only on servers that override them, or catch the exception.
        throw new UnsupportedOperationException(String.format("%s does not support getObjectTypes", getDisplayName()));
    }

    public String getFormLabel() {
        throw new UnsupportedOperationException(String.format("%s does not support getFormLabel", getDisplayName()));
    }

    public String getFieldLabel() {
        throw new UnsupportedOperationException(String.format("%s does not support getFieldLabel", getDisplayName()));
    }

    public Callback<FormInfo, String> getLabelCallback() {
        throw new UnsupportedOperationException(String.format("%s does not support getLabelCallback", getDisplayName()));
    }

    /**
     * Every subclass implements this; the LinkedHashMap parameter keeps the fields in the caller's
     * order.
     */
    public abstract DataSet fetchEntries(FormInfo form, QualResult serverQualObj, int startIndex, int retrieveSize, LinkedHashMap<String, FieldDefinition> fields) throws Exception;

    public DataSet fetchEntriesByIds(String formName, List<String> idList, int startIndex, int retrieveSize, LinkedHashMap<String, FieldDefinition> fields) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support fetchEntriesByIds", getDisplayName()));
    }

    public int countRecords(String form, QualResult qual) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support countRecords", getDisplayName()));
    }

    public QualResult buildQualifier(String form, Map<String, VariableValue> variableValues, String strQual) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support buildQualifier", getDisplayName()));
    }

    public QualResult buildQualifierFromDmd(String searchForm, DataManagerDef dmd, String strQual, boolean isTargetQuery) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support buildQualifierFromDmd", getDisplayName()));
    }

    public QualResult buildQualifierFromCache(FieldCache currentValueCache, String searchForm, String strQual, boolean isTargetQuery) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support buildQualifierFromCache", getDisplayName()));
    }

    public QualifierResult buildFilter(Map<String, FieldDefinition> currentFields, LookupQualifier qual) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support buildFilter", getDisplayName()));
    }

    /**
     * Takes a ValueCursor, which cannot be rewound, so each call needs a fresh cursor.
     */
    public void applyValueSet(QualResult baseQuery, ValueCursor inclusion, FieldDefinition valueSetField, boolean includeNULLs) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support applyValueSet", getDisplayName()));
    }

    public abstract DataType mapFieldType(String form, FieldDefinition field);

    public int convertTypeTo(DataType type, int targetDataType) {
        throw new UnsupportedOperationException(String.format("%s does not support convertTypeTo", getDisplayName()));
    }

    public int mapTypeCode(DataType type) {
        throw new UnsupportedOperationException(String.format("%s does not support mapTypeCode", getDisplayName()));
    }

    public abstract AssignmentValue convertToValue(String formName, String fieldName, EntryValue val) throws Exception;

    public Object parseStringValue(String strValue, int dType) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support parseStringValue", getDisplayName()));
    }

    public Object normalizeValue(String strValue, int dType) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support normalizeValue", getDisplayName()));
    }

    public Object formatTargetValue(String strTargetValue, int dType) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support formatTargetValue", getDisplayName()));
    }

    public String formatFieldValue(FieldDefinition field, Object value) {
        throw new UnsupportedOperationException(String.format("%s does not support formatFieldValue", getDisplayName()));
    }

    /** Converts an expression value to the server's value of the data type code. */
    public Object convertTo(Object value, int dataType) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support convertTo", getDisplayName()));
    }

    /**
     * Paired with getNullValue: each server decides what stands for null among its own values.
     */
    public abstract boolean isNullValue(Object val);

    public abstract Object getNullValue();

    public boolean isNullOrTimestampType(KeywordType type) {
        // False by default, so no keyword type is marked here unless a subclass overrides it.
        return false;
    }

    public FieldDefinition getKeyField(FormInfo form) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support getKeyField", getDisplayName()));
    }

    public FieldDefinition getParentField(FormInfo form) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support getParentField", getDisplayName()));
    }

    public Set<String> getRelatedForms(String formName) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support getRelatedForms", getDisplayName()));
    }

    public boolean compareFields(FieldDefinition f1, FieldDefinition f2) {
        // These false defaults mean a base server claims none of these abilities; a subclass turns
        // each on by overriding it.
        return false;
    }

    public boolean isSearchable(FormInfo f1) {
        return false;
    }

    public boolean isCalculated(FieldDefinition f1) {
        return false;
    }

    public String getDatabaseName() {
        throw new UnsupportedOperationException(String.format("%s does not support getDatabaseName", getDisplayName()));
    }

    public int getMaxInListSize() {
        throw new UnsupportedOperationException(String.format("%s does not support getMaxInListSize", getDisplayName()));
    }

    public boolean supportsFunction(SupportFeature function) {
        return false;
    }

    public boolean supportsSubqueries() {
        return false;
    }

    public boolean supportsJoins() {
        return false;
    }

    public boolean supportsRecordIds() {
        return false;
    }

    public boolean supportsLookups() {
        return false;
    }

    public boolean supportsQualifiedFields() {
        return false;
    }

    public boolean supportsFieldUpdates() {
        return false;
    }

    public boolean supportsTarget(String errorText) {
        return false;
    }

    public boolean supportsBulkLoad() {
        return false;
    }

    public boolean canQueryField(FieldDefinition field) {
        return false;
    }

    public boolean canUpdateField(FieldDefinition field) {
        return false;
    }

    public Object lookupRecordId(String strID) {
        throw new UnsupportedOperationException(String.format("%s does not support lookupRecordId", getDisplayName()));
    }

    public MigrateStatus.ResultStatus migrate(ImportMode migrateMethod, String form, Entry entry, List<FieldDefinition> fields) throws ServerConnectionException {
        // Declared to throw ServerConnectionException, but the base version throws the unchecked
        // UnsupportedOperationException instead.
        throw new UnsupportedOperationException(String.format("%s does not support migrate", getDisplayName()));
    }

    public int updateRecords() {
        throw new UnsupportedOperationException(String.format("%s does not support updateRecords", getDisplayName()));
    }

    public boolean deleteRecord(String form, String ID) throws Exception {
        // Returns false instead of throwing, so on a server that doesn't override it a delete
        // reads as not done.
        return false;
    }

    public abstract int getPageSize();

    public int getMaxRetries() {
        throw new UnsupportedOperationException(String.format("%s does not support getMaxRetries", getDisplayName()));
    }
}
