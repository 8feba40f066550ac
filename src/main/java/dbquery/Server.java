package dbquery;

import app.cache.FieldCache;
import app.connection.ConnectParameters;
import app.connection.DataManagerDef;
import app.connection.QualifierResult;
import app.connection.VariableValue;
import app.expr.Assignment.DataType2;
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

/**
 * The base of every source and target server the program connects to.
 * Type ids: 0 Remedy, 1 ServiceNow, 2 Oracle, 3 SQL Server.
 */
public abstract class Server extends QueryUtil implements LogContext {

    /** How entries are written to a target server. */
    public static enum ImportMode {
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

        public final Object value;
        public final DataType2 dataType;
        public final boolean temporary;

        public TypedValue(Object value, DataType2 dataType, boolean temporary) {
            this.value = value;
            this.dataType = dataType;
            this.temporary = temporary;
        }
    }

    /** The values a query is to be limited to. */
    public static class ValueCursor implements Iterator<TypedValue> {

        private final Iterator<TypedValue> values;

        public ValueCursor(List<TypedValue> values) {
            this.values = values.iterator();
        }

        @Override
        public boolean hasNext() {
            return values.hasNext();
        }

        @Override
        public TypedValue next() {
            return values.next();
        }
    }

    /** A qualifier translated for a server: its filter text and the variables bound in it. */
    public static class QualResult {

        public final String key;
        public final LookupQualifier qualifier;
        public final Object filter;
        public final Map<TypedValue, String> bindings;
        public Object inclusionClause = null;

        public QualResult(String key, LookupQualifier qualifier, Object filter, Map<TypedValue, String> bindings) {
            this.key = key;
            this.qualifier = qualifier;
            this.filter = filter;
            this.bindings = bindings;
        }
    }

    private static final String[] MODE_NAMES = {"Define at Execution", "None", "Direct", "Merge", "Import Set"};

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
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(lenient);
        if (utc) {
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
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
        return FieldDefinition::getLabel;
    }

    /** Returns the value of a temporary variable kept in the target entry. */
    public AssignmentValue getTempValue(String form, String name, EntryValue value) {
        return value == null || value.value == null ? new AssignmentValue() : new AssignmentValue(value.value.toString());
    }

    public boolean supports(ImportMode mode) {
        return mode == ImportMode.DEFAULT || mode == getDefaultMode(false);
    }

    public ImportMode getDefaultMode(boolean allowDefault) {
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

    public abstract List<String> getObjectTypes();

    public abstract String getFormLabel();

    public abstract String getFieldLabel();

    public abstract Callback<FormInfo, String> getLabelCallback();

    public abstract DataSet fetchEntries(FormInfo form, QualResult serverQualObj, int startIndex, int retrieveSize, LinkedHashMap<String, FieldDefinition> fields) throws Exception;

    public abstract DataSet fetchEntriesByIds(String formName, List<String> idList, int startIndex, int retrieveSize, LinkedHashMap<String, FieldDefinition> fields) throws Exception;

    public abstract int countRecords(String form, QualResult qual) throws Exception;

    public abstract QualResult buildQualifier(String form, Map<String, VariableValue> variableValues, String strQual) throws Exception;

    public abstract QualResult buildQualifierFromDmd(String searchForm, DataManagerDef dmd, String strQual, boolean isTargetQuery) throws Exception;

    public abstract QualResult buildQualifierFromCache(FieldCache currentValueCache, String searchForm, String strQual, boolean isTargetQuery) throws Exception;

    public abstract QualifierResult buildFilter(Map<String, FieldDefinition> currentFields, LookupQualifier qual) throws Exception;

    public abstract void applyValueSet(QualResult baseQuery, ValueCursor inclusion, FieldDefinition valueSetField, boolean includeNULLs) throws Exception;

    public abstract DataType2 mapFieldType(String form, FieldDefinition field);

    public abstract int convertTypeTo(DataType2 type, int targetDataType);

    public abstract int mapTypeCode(DataType2 type);

    public abstract AssignmentValue convertToValue(String formName, String fieldName, EntryValue val) throws Exception;

    public abstract Object parseStringValue(String strValue, int dType) throws Exception;

    public abstract Object normalizeValue(String strValue, int dType) throws Exception;

    public abstract Object formatTargetValue(String strTargetValue, int dType) throws Exception;

    public abstract String formatFieldValue(FieldDefinition field, Object value);

    public abstract boolean isNullValue(Object val);

    public abstract Object getNullValue();

    public abstract boolean isNullOrTimestampType(KeywordType type);

    public abstract FieldDefinition getKeyField(FormInfo form) throws Exception;

    public abstract FieldDefinition getParentField(FormInfo form) throws Exception;

    public abstract Set<String> getRelatedForms(String formName) throws Exception;

    public abstract boolean compareFields(FieldDefinition f1, FieldDefinition f2);

    public abstract boolean isSearchable(FormInfo f1);

    public abstract boolean isCalculated(FieldDefinition f1);

    public abstract String getDatabaseName();

    public abstract int getMaxInListSize();

    public abstract boolean supportsFunction(SupportFeature function);

    public abstract boolean supportsSubqueries();

    public abstract boolean supportsJoins();

    public abstract boolean supportsRecordIds();

    public abstract boolean supportsLookups();

    public abstract boolean supportsQualifiedFields();

    public abstract boolean supportsFieldUpdates();

    public abstract boolean supportsTarget(String errorText);

    public abstract boolean supportsBulkLoad();

    public abstract boolean canQueryField(FieldDefinition field);

    public abstract boolean canUpdateField(FieldDefinition field);

    public abstract Object lookupRecordId(String strID);

    public abstract MigrateStatus.ResultStatus migrate(ImportMode migrateMethod, String form, Entry entry, List<FieldDefinition> fields) throws ServerConnectionException;

    public abstract int updateRecords();

    public abstract boolean deleteRecord(String form, String ID) throws Exception;

    public abstract int getPageSize();

    public abstract int getMaxRetries();
}
