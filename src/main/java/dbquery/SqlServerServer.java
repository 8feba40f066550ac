/*
 * Connects to Microsoft SQL Server over JDBC and adapts it to the program's server abstraction.
 * Tables and views become forms, their columns become field definitions, and rows are read one
 * page at a time. The six-argument connect saves its settings in fields so that the no-argument
 * connect can reopen the same database. buildFormMap stores each table's bracketed primary key
 * columns in the H_SQL_KEY_FIELD property, and fetchEntriesByQualification and getTypeName later
 * turn that list into a '|'-joined key expression. Values go out through toSqlValue and come back
 * through convertToValue, with the unquoted string "NULL" used as the null marker, while filter
 * building is handed to SqlServerFilterBuilder and DbQueryBuilder.
 */
package dbquery;

import app.connection.ConnectParameters;
import app.connection.DataManagerDef;
import app.connection.QualifierResult;
import app.connection.Settings;
import app.connection.SqlServerConnection;
import app.connection.VariableValue;

import app.expr.Assignment;
import app.expr.Assignment.DataType;
import app.expr.AssignmentValue;
import app.expr.Keyword.KeywordType;
import app.expr.LookupQualifier;

import app.cache.FieldCache;
import schema.FieldDefinition;
import schema.FormInfo;

import logging.Logger;
import logging.Logger.LogLevel;

import data.DataSet;
import data.Entry;
import data.EntryValue;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.util.Callback;

import microsoft.sql.DateTimeOffset;

/**
 * Works as a read-side source server: several conversion and target-side methods below throw
 * UnsupportedOperationException instead of returning a value.
 */
public class SqlServerServer extends SqlServer
{
    public static final String tablesViewName = "INFORMATION_SCHEMA.TABLES";
    /**
     * Placeholders, in order: select list, ORDER BY columns, table, WHERE clause, then the first
     * and last 1-based row numbers, both inclusive. The inner query numbers the rows by key so the
     * outer query can cut out one page, and that page includes a trailing NUMBER column.
     */
    private static final String pagedQueryFormat =
        "SELECT * FROM (SELECT %s, ROW_NUMBER() OVER(ORDER BY %s) AS NUMBER FROM %s WHERE %s ) AS TBL WHERE NUMBER BETWEEN %d AND %d";
    
    /**
     * Placeholders are the column list, the table and the WHERE clause; TOP 2 caps the result at
     * two rows.
     */
    private static final String rowLimitQueryFormat = 
        "SELECT TOP 2 %s FROM %s WHERE %s";
    
    /**
     * Column names read from the INFORMATION_SCHEMA.TABLES view by buildFormMap.
     */
    public static final String tableNameColumn = "TABLE_NAME";
    public static final String tableSchemaColumn = "TABLE_SCHEMA";
    public static final String tableTypeColumn = "TABLE_TYPE";
    
    /**
     * TABLE_TYPE values that buildFormMap maps to the form types "Table" and "View"; any other
     * value gives an empty type.
     */
    public static final String baseTableType = "BASE TABLE";
    public static final String viewTableType = "VIEW";
    /**
     * Connection settings saved by connect(server, ...) so that connect() can reuse them. Until
     * that first call they stay null or 0.
     */
    private String dbName = null;
    private int port = 0;
    private String userName = null;
    private String password = null;
    private String serverName = null;
    /**
     * True when connect was given a null, empty or "ALL" schema; schemaName is then null and
     * buildSchemaFilter matches every schema.
     */
    private boolean allSchemas = false;
    private String schemaName = "";
    
    /**
     * Created on the first call to getLabelCallback and reused after that.
     */
    private Callback<FormInfo, String> labelCallback;
    private Callback<FieldDefinition, String> fieldLabelCallback;
    
    public SqlServerServer(Logger logger)
    {
        super(logger);
    }

    /**
     * Fails first on the licence check and only then tries to load the driver class. Loading the
     * class also lets the JDBC driver register itself with DriverManager before connect asks for a
     * connection.
     */
    public static boolean hasDriver()
    {
        try {
            if (!Settings.getInstance().getLicence().isLicensed()) {
                return false;
            }
            
            Class.forName( "com.microsoft.sqlserver.jdbc.SQLServerDriver" );
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }
    
    /**
     * The branches are tested in order, so a String, including the literal "NULL", is returned
     * unchanged and Booleans become the bit literals "1" and "0". The dataType argument is read
     * only for Date values, and it must not be null there, because a switch on a null enum throws
     * NullPointerException. A real null reaches the isNullValue branch and becomes "NULL".
     */
    @Override
    public String toSqlValue(Object dbObject, Assignment.DataType dataType) throws Exception
    {
        if (dbObject instanceof String) {
            return dbObject.toString();
        } else if (dbObject instanceof Long) {
            return ((Long)dbObject).toString();
        } else if (dbObject instanceof BigDecimal) {
            return ((BigDecimal)dbObject).toPlainString();
        } else if (dbObject instanceof Boolean) {
            return ((Boolean)dbObject).booleanValue() ? "1" : "0";
        } else if (dbObject instanceof Date) {
            // java.sql.Timestamp extends Date and also lands here, so timestamps use their own
            // toString unless the caller asks for DATE or TIME.
            switch(dataType) {
                case DATE:
                    return dateFormat.format((Date)dbObject);
                case TIME:
                    return timeFormat.format((Date)dbObject);
                default:
                    return dbObject.toString();
            }
        } else if (dbObject instanceof DateTimeOffset) {
            return timestampFormat.format(((DateTimeOffset)dbObject).getTimestamp());
        } else if (isNullValue(dbObject)) {
            return (String)getNullValue();
        } else {
            return dbObject.toString();
        }
    }

    @Override
    public Date toServerDate(Date utcDate) throws Exception {
        return timestampFormat.parse(utcDate.toString());
    }

    @Override
    public Date toLocalDate(Date utcDate) throws Exception {
        return utcDate;
    }
    
    @Override
    public void connect() throws Exception
    {
            // Uses the settings saved by the last six-argument connect. Before any such call they
            // are null, and port 0 falls back to 1433 inside connect.
            connect(serverName, port, dbName, schemaName, userName, password);
   }

    @Override
    public Map<String, FormInfo> buildFormMap() throws Exception {
        if (logger.isEnabled()) {
            logger.log(LogLevel.DETAIL, "Build Form Map started...");
        }
        
        if (connection == null) throw new Exception("Oracle Server not Connected");
        
        DatabaseMetaData metaData = connection.getMetaData();
        // When all schemas are selected the filter is "1=1" and the "dbo" fallback is ignored.
        // Before any connect, schemaName is "", which gives TABLE_SCHEMA = '' and matches nothing.
        String filter = buildSchemaFilter(allSchemas, schemaName == null ? "dbo" : schemaName);
        Map<String, FormInfo> fMap = new TreeMap<>();
        Map<String, FormInfo> formLabelMap = new HashMap<>();
        String qry = String.format("SELECT %s FROM %s WHERE %s %s", 
                buildFieldList(new String[]{tableNameColumn, tableSchemaColumn, tableTypeColumn}), 
                tablesViewName, 
                filter, 
                orderBy(tableNameColumn));
        ResultSet r = executeQuery(qry);
        try {
            while(r.next()) {
                String tableName = r.getString(tableNameColumn);
                // This local shadows the schemaName field, so the qualified name and the Schema
                // property below use the schema of the current row.
                String schemaName = r.getString(tableSchemaColumn);
                // Makes one metadata query per table while r is still open. A null result means
                // the table has no primary key, and the table is skipped.
                String pkFields = getPrimaryKeyColumns(metaData, schemaName, tableName);
                
                if (pkFields != null) {
                    String type;
                    switch (r.getString(tableTypeColumn)) {
                        case baseTableType:
                            type = "Table";
                            break;
                        case viewTableType:
                            type = "View";
                            break;
                        default:
                            type = "";
                            break;
                    }

                    // Brackets appear only when a name holds special characters: dbo with Order
                    // Details gives dbo.[Order Details].
                    String qualifiedTableName = qualifyTableName(schemaName, tableName);
                    FormInfo frm = new FormInfo(this, qualifiedTableName, type, null);
                    frm.setProperty("Schema", schemaName);
                    frm.setLabelCallback(getLabelCallback());
                    
                    // Manage tables with the same name in different schemas
                    FormInfo duplicateLabelForm = formLabelMap.get(tableName);
                    if (duplicateLabelForm != null) {
                        // This is a duplicate; Flag both tables
                        duplicateLabelForm.setProperty("Label", duplicateLabelForm.getProperty("Label", true) + " [" + duplicateLabelForm.getProperty("Schema", true)+ "]");
                        frm.setProperty("Label", tableName + " [" + schemaName+ "]");
                    } else {
                        frm.setProperty("Label", tableName);
                    }
                    
                    // Replaced on every table, so the next duplicate is compared with the most
                    // recent form of that name.
                    formLabelMap.put(tableName, frm);

                    frm.setProperty("Schema", schemaName);
                    // Holds the bracketed, comma-separated key columns, such as "[OrderId],
                    // [LineNo]". fetchEntriesByQualification and getTypeName rely on this exact
                    // format.
                    frm.setProperty("H_SQL_KEY_FIELD", pkFields);
                    fMap.put(qualifiedTableName, frm);
                }
            }
        } finally {
            if (r != null) { 
                // Closing the statement also closes its result set under JDBC, so the later
                // r.close() runs on a closed object.
                r.getStatement().close();
                r.close();
            }
        }
        
        return fMap;
    }

    @Override
    public Map<String, FieldDefinition> buildFieldMap(String formName) throws Exception {
        if (connection == null) throw new Exception("SQL Server: Server not Connected");

        Map<String, FieldDefinition> fMap = new HashMap<>();
        String qry = String.format("SELECT %s FROM %s WHERE %s %s", 
                "*",
                formName,
                "1=0",
                "");
        ResultSet r = null;
        try {
            if (logger.isEnabled()) {
                logger.log(LogLevel.DETAIL, "Build Field Map [%s] started...", formName);
            }
            
            r = executeQuery(qry);
            ResultSetMetaData m = r.getMetaData();
            for(int i = 1; i <= m.getColumnCount(); i++) {
                String name = m.getColumnName(i);
                String type = m.getColumnTypeName(i);
                int baseType = m.getColumnType(i);
                // A NUMERIC column with scale 0 is treated as an integer; for example,
                // numeric(10,0) gets type name "INTEGER" and JDBC type INTEGER.
                if (baseType == Types.NUMERIC && m.getScale(i) == 0) {
                    baseType = Types.INTEGER;
                    type = "INTEGER";
                }
                int scale = m.getScale(i);
                int precision = m.getPrecision(i);
                // Only columnNoNulls makes a field mandatory, so columns whose nullability is
                // unknown count as optional.
                boolean mandatory = m.isNullable(i) == ResultSetMetaData.columnNoNulls;
                
                FieldDefinition fld = new FieldDefinition(name, name, type, mandatory);
                fld.setDataType(baseType);
                switch(baseType) {
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                        fld.setProperty("Precision", Integer.toString(precision));
                        if (scale != -127) {
                            fld.setProperty("Scale", Integer.toString(scale));
                        }
                        break;
                    case Types.VARCHAR:
                    case Types.NVARCHAR:
                    case Types.CHAR:
                    case Types.NCHAR:
                        fld.setProperty("Length", Integer.toString(precision));
                        break;
                    // Bit columns become a two-option value set, true with value 1 and false with
                    // value 0, which matches the "1"/"0" that toSqlValue writes.
                    case Types.BIT:
                        fld.setHasValueSet(true);
                        fld.addOption("true", "True", 1);
                        fld.addOption("false", "False", 0);
                        break;
                }
                
                // Keys are raw column names in a HashMap, so the column order of the table is not
                // kept.
                fMap.put(name, fld);
            }
        } catch (Exception ex){
            // Wraps every failure, metadata errors included, with the form name so the caller can
            // tell which table failed.
            throw new Exception(String.format("Failure while obtaining Field List [%s]\n%s", formName, ex.getMessage()), ex);
        } finally {
            if (r != null) {
                r.getStatement().close();
                r.close();
            }
        }
        
        return fMap;
    }

    @Override
    public void connectWithParams(ConnectParameters connectParameters) throws Exception
    {
        // Drops any open connection first; if the new connect fails, isConnected then reports
        // false.
        if (connection != null)
            connection.close();
        connection = null;

        // The parameters must be a SqlServerConnection, or the cast throws ClassCastException. Its
        // data source is used as the server host.
        SqlServerConnection oc = (SqlServerConnection)connectParameters;
        connect(oc.getDataSource(), oc.getPort(),oc.getDbName(),oc.getSchema(), oc.getUserName(), oc.getPassword());
    }
    
    
    /**
     * Stores every setting before it opens the connection, so connect() can retry with the same
     * values even after a failure. If DriverManager fails, the connection field keeps whatever it
     * held before this call.
     */
    public boolean connect(String server, int port, String dbName, String schema, String user, String pwd) throws Exception {
        if (!Settings.getInstance().getLicence().isLicensed()) throw new Exception("Licence Restriction: The Database Source Server Addon is not Licenced. Please contact your supplier.");
        if (!hasDriver()) throw new Exception("Cannot find SQL Server Driver. Set the path to the SQL Server Driver using the ITSM Bridge configuration tool, then restart ITSM Bridge.");
        
        // The "ALL" comparison ignores case, so "all" also selects every schema.
        allSchemas = schema == null || schema.isEmpty() || schema.equalsIgnoreCase("ALL");
        this.dbName = dbName;
        this.userName = user;
        this.password = pwd;
        this.port = port;
        this.serverName = server;
        this.schemaName = allSchemas ? null : schema;
        
        try {
            connection = DriverManager.getConnection(String.format("jdbc:sqlserver://%s:%d;databaseName=%s", server, port == 0 ? 1433 : port, dbName), user, pwd);
            return true;
        } catch (SQLException e) {
            throw new Exception(String.format("SQL Database Connection Failure\n%s", e.getMessage()), e);
        }
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public List<String> getFieldTypeNames() {
        List<String> l = new ArrayList<>();
        l.add("");
        l.add("bigint");
        l.add("binary");
        l.add("bit");
        l.add("char");
        l.add("date");
        l.add("datetime");
        l.add("datetime2");
        l.add("datetimeoffset");
        l.add("decimal");
        l.add("double");
        l.add("float");
        l.add("int");
        l.add("image");
        l.add("money");
        l.add("nchar");
        l.add("ntext");
        l.add("numeric");
        l.add("nvarchar");
        l.add("real");
        l.add("smalldatetime");
        l.add("smallint");
        l.add("smallmoney");
        l.add("text");
        l.add("time");
        l.add("tinyint");
        l.add("varbinary");
        l.add("varchar");
        return l;
    }
    
    @Override
    public DataSet fetchEntries(FormInfo form, Server.QualResult serverQualObj, int startIndex, int retrieveSize, LinkedHashMap<String, FieldDefinition> fields) throws Exception {
        String qualStr = null;
        form.getName();

        if (serverQualObj != null && serverQualObj.filter instanceof String && !((String)serverQualObj.filter).isEmpty()) {
            qualStr = (String)serverQualObj.filter;
        } else {
            qualStr = "1=1";
        }

        if (serverQualObj != null && serverQualObj.inclusionClause != null) {
            qualStr = (String)serverQualObj.inclusionClause;
        }

        return fetchEntriesByQualification(form, qualStr, startIndex, retrieveSize, fields);
    }
    
     /**
      * Requires a form whose H_SQL_KEY_FIELD was set by buildFormMap, because the key list drives
      * both the key column and the ORDER BY. Example: startIndex 100 and retrieveSize 50 fetch row
      * numbers 101 to 150 in key order.
      */
     public DataSet fetchEntriesByQualification(FormInfo form, String qualification, int startIndex, int retrieveSize, LinkedHashMap<String, FieldDefinition> fields) throws Exception {
         int[] fieldTypes = new int[fields.size()];
         String formName = form.getName();
         String keyMappingColumns = form.getProperty("H_SQL_KEY_FIELD", true);

         List<String> fieldNames = new ArrayList<>(fields.size());
         int i = 0;
         // The LinkedHashMap is walked in insertion order, so fieldTypes[i] and fieldNames.get(i)
         // describe the same column.
         for(Map.Entry<String, FieldDefinition> e : fields.entrySet()) {
             fieldTypes[i++] = e.getValue().getDataType();
             fieldNames.add(e.getKey());
         }
         String qry = String.format(SqlServerServer.pagedQueryFormat, 
                buildFieldList(fieldNames, buildKeyExpression(keyMappingColumns)), 
                keyMappingColumns,
                formName,
                qualification,
                startIndex + 1,
                startIndex + retrieveSize);
        ResultSet r = null;
        try {
            r = executeQuery(qry);
            DataSet entries = new DataSet(fieldNames, 10 + retrieveSize / 2);
            while(r.next()) {
                Entry entry = new Entry(fieldNames);
                for (i = 0; i < fieldTypes.length; i++) {
                    // Result column 1 is the key expression, so field i is read from column i + 2.
                    // This relies on buildFieldList putting the key expression first.
                    entry.setValue(i, r.getObject(i + 2), fieldTypes[i]);
                    System.out.println(String.format("Field: %s Type: %d ObjectType: %s Data: %s", 
                            fieldNames.get(i), 
                            fieldTypes[i], 
                            r.getObject(i + 2) == null ?  "NULL" : r.getObject(i + 2).getClass().getName(), 
                            r.getObject(i + 2) == null ? "NULL" : r.getObject(i + 2).toString()));
                        
                }
                // The key is the '|'-joined text of the key columns; for example, OrderId 10 and
                // LineNo 3 give "10|3".
                entry.setKey(r.getString(1));
                entries.add(entry);
            }
            
            return entries;
        } finally {
            if (r != null) {
                r.getStatement().close();
                r.close();
            }
        }
    }

    @Override
    public DataSet fetchEntriesByIds(String formName, List<String> idList, int startIndex, int retrieveSize, LinkedHashMap<String, FieldDefinition> fields) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getTypeId() {
        return 3;
    }

    @Override
    public String getDisplayName() {
        return "SQL Server DB";
    }

    @Override
    public Server.QualResult buildQualifier(String form, Map<String, VariableValue> variableValues, String strQual) throws Exception {
        // Hands the qualification text to SqlServerFilterBuilder together with the shared field
        // cache and the variable values.
        return SqlServerFilterBuilder.buildFilter(getFieldCache(), variableValues, form, strQual);
    }

    @Override
    public Server.QualResult buildQualifierFromDmd(String searchForm, DataManagerDef dmd, String strQual, boolean isTargetQuery) throws Exception {
        // Builds the lookup query from the data manager model's source and target servers rather
        // than from this instance.
        Server.QualResult svrQual = DbQueryBuilder.buildLookupQueryForModel(dmd.getModel().getSourceServer(), dmd.getModel().getTargetServer(), searchForm, dmd, isTargetQuery, strQual);
        return svrQual;
    }

    @Override
    public Server.QualResult buildQualifierFromCache(FieldCache currentValueCache, String searchForm, String strQual, boolean isTargetQuery) throws Exception {
        Server.QualResult svrQual = DbQueryBuilder.buildLookupQuery(
                getFieldCache(), 
                currentValueCache, 
                searchForm, 
                isTargetQuery, 
                strQual);
        
        return svrQual;
    }

    @Override
    public DataType mapFieldType(String form, FieldDefinition field) {
       switch (field.getTypeName()) {
            case "bigint":
                return DataType.INTEGER;
            case "bit":
                return DataType.INTEGER;
            case "char":
                return DataType.STRING;
            case "date":
                return DataType.DATE;
            case "datetime":
                return DataType.TIMESTAMP;
            case "datetime2":
                return DataType.TIMESTAMP;
            case "datetimeoffset":
                return DataType.TIMESTAMP;
            case "decimal":
                return DataType.DECIMAL;
            case "double":
                return DataType.DECIMAL;
            case "float":
                return DataType.DECIMAL;
            case "int":
                return DataType.INTEGER;
            case "money":
                return DataType.DECIMAL;
            case "nchar":
                return DataType.STRING;
            case "ntext":
                return DataType.STRING;
            case "numeric":
                return DataType.DECIMAL;
            case "nvarchar":
                return DataType.STRING;
            case "real":
                return DataType.DECIMAL;
            case "smalldatetime":
                return DataType.TIMESTAMP;
            case "smallint":
                return DataType.INTEGER;
            case "smallmoney":
                return DataType.DECIMAL;
            case "text":
                return DataType.STRING;
            case "time":
                return DataType.TIME;
            case "tinyint":
                return DataType.INTEGER;
            case "xml":
                return DataType.STRING;
            case "varchar":
                return DataType.STRING;
            default:
                return DataType.NULL;
        }
    }

    @Override
    public int convertTypeTo(DataType type, int targetDataType) {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    @Override
    public int mapTypeCode(DataType type) {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    @Override
    public AssignmentValue convertToValue(String formName, String fieldName, EntryValue val) throws Exception {
        // The isNullValue check sees the EntryValue itself, not its value, so a stored "NULL"
        // string is not caught here.
        if (val == null || val.value == null || isNullValue(val)) return new AssignmentValue();
        
        switch(val.sqlType) {
            case Types.BIGINT:
                // Math.toIntExact throws ArithmeticException for bigint values outside the int
                // range, such as 3000000000.
                return new AssignmentValue(Math.toIntExact((Long)val.value));
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return new AssignmentValue(((Integer)val.value).intValue());
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new AssignmentValue((BigDecimal)val.value);
            case microsoft.sql.Types.DATETIMEOFFSET:
                return new AssignmentValue(timestampFormat.parse(((DateTimeOffset)val.value).getTimestamp().toString()), DataType.TIMESTAMP);
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
                return new AssignmentValue((String)val.value);
            case Types.BIT:
                return new AssignmentValue((Boolean)val.value);
            case Types.REAL:
            case Types.DOUBLE:
                // new BigDecimal(double) keeps the exact binary expansion, so a real of 0.1
                // becomes 0.1000000000000000055511151231257827... rather than 0.1.
                return new AssignmentValue(new BigDecimal(((Number)val.value).doubleValue()));
            case Types.DATE:
                // Date values are passed through their toString text and parsed again with the
                // inherited date, time or timestamp format.
                return new AssignmentValue(dateFormat.parse(((Date)val.value).toString()), DataType.DATE);
            case Types.TIME:
                return new AssignmentValue(timeFormat.parse(((Date)val.value).toString()), DataType.TIME);
            case Types.TIMESTAMP:
                return new AssignmentValue(timestampFormat.parse(((Date)val.value).toString()), DataType.TIMESTAMP);
        }
        
        // Any unlisted SQL type falls back to the EntryValue's own toString, not to that of its
        // wrapped value.
        return new AssignmentValue(val.toString());
    }

    @Override
    public Object parseStringValue(String strValue, int dType) throws Exception {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    @Override
    public Object normalizeValue(String strValue, int dType) throws Exception {
        // Turns null into an empty string and returns any other text unchanged, without using the
        // type code.
        if (strValue == null) return "";
        return strValue;
    }

    @Override
    public Object formatTargetValue(String strTargetValue, int dType) throws Exception {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    @Override
    public boolean isNullValue(Object val) {
        // Matches only null or the exact upper-case string "NULL"; "null" counts as ordinary text.
        return val == null || (val instanceof String && ((String)val).equals("NULL"));
    }

    @Override
    public Object getNullValue() {
        // Returned unquoted, so toSqlValue places the SQL keyword NULL directly in query text.
        return "NULL";
    }

    @Override
    public FieldDefinition getKeyField(FormInfo form) throws Exception {
        // There is no single key field object; keys come from the H_SQL_KEY_FIELD column list
        // instead.
        return null;
    }

    @Override
    public FieldDefinition getParentField(FormInfo form) throws Exception {
        return null;
    }

    @Override
    public boolean supportsFunction(Server.SupportFeature function) {
        // Only these four qualifier features are reported as supported; every other feature gives
        // false.
        switch(function) {
            case SUPPORT_QUALIFIER_LIKE:
            case SUPPORT_QUAL_VARIABLES:
            case SUPPORT_QUALIFIER_NOT:
            case SUPPORT_QUALIFIER_ARITH:
                return true;
            default:
                return false;
        }
    }

    @Override
    public Set<String> getRelatedForms(String formName) throws Exception {
        return new HashSet<>();
    }

    @Override
    public String formatFieldValue(FieldDefinition field, Object value) {
        // The value must not be null, because toString is called on it directly.
        return value.toString();
    }

    @Override
    public boolean isNullOrTimestampType(KeywordType type) {
        return type == KeywordType.NULL || type == KeywordType.TIMESTAMP;
    }

    @Override
    public boolean compareFields(FieldDefinition f1, FieldDefinition f2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isSearchable(FormInfo f1) {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    @Override
    public boolean isCalculated(FieldDefinition f1) {
        return false;
    }

    @Override
    public String getDatabaseName() {
        return this.dbName;
    }

    @Override
    public int getMaxInListSize() {
        return 100;
    }

    @Override
    public void applyValueSet(Server.QualResult baseQuery, Server.ValueCursor inclusion, FieldDefinition valueSetField, boolean includeNULLs) throws Exception {
        baseQuery.inclusionClause = SqlServerFilterBuilder.buildInclusionClause(this, baseQuery, inclusion, valueSetField.getName(), includeNULLs);
    }

    @Override
    public boolean supportsSubqueries() {
        return false;
    }

    @Override
    public boolean supportsJoins() {
        return false;
    }

    @Override
    public QualifierResult buildFilter(Map<String, FieldDefinition> currentFields, LookupQualifier qual) throws Exception {
        return SqlServerFilterBuilder.buildVariableList(getFieldCache(), currentFields, qual);
    }
          
    @Override
    public String getServerName()
    {
        return serverName;
    }

    @Override
    public Callback<FormInfo, String> getLabelCallback() {
        if (labelCallback == null) {
            labelCallback = (FormInfo f) -> {
                return f.getProperty("Label", true);
            };
        }
        return labelCallback;
    }

    @Override
    protected String quoteName(String objectName) {
        return String.format("[%s]", objectName);
    }

    
    /**
     * Brackets a part only when it holds one of the listed characters. The +-/ range in the class
     * also matches comma, hyphen and period, so a table named a.b becomes [a.b]. A null or empty
     * schema leaves the bare table name.
     */
    protected String qualifyTableName(String schema, String tableName) {
        StringBuilder str = new StringBuilder(200);
        if (schema != null && !schema.isEmpty())  {
            if (schema.matches(".*[\\\\\\*\\|%^&\\(\\){}+-/ \\]\\['\"].*")) {
                str.append("[").append(schema).append("]");
            } else {
                str.append(schema);
            }
            str.append(".");
        }
        
        if (tableName.matches(".*[\\\\\\*\\|%^&\\(\\){}+-/ \\]\\['\"].*")) {
            str.append("[").append(tableName).append("]");
        } else {
            str.append(tableName);
        }

        return str.toString();
    }

    private String buildSchemaFilter(boolean includeAll, String includeSchema) {
        // Example: a schema of O'Brien gives TABLE_SCHEMA = 'O''Brien', with the quote doubled for
        // SQL. A null schema without includeAll gives "1=0", which matches no rows.
        if (includeAll) {
            return "1=1";
        } else if (includeSchema != null) {
            return String.format("%s = '%s'", tableSchemaColumn, includeSchema.replace("'", "''"));
        }
        return "1=0";
    }

    @Override
    public String orderBy(String colName)
    {
        // Returns an empty string for a null or empty name, so no ORDER BY clause is added.
        // Otherwise the column name is bracketed.
        if (colName == null || colName.isEmpty()) {
            return "";
        } else {
            return String.format("ORDER BY [%s]", colName);
        }
    }
    
    /**
     * A null catalog leaves the catalog out of the search. JDBC returns primary key rows ordered
     * by COLUMN_NAME, so the list follows column-name order. Returns null when the table has no
     * primary key.
     */
    private String getPrimaryKeyColumns(DatabaseMetaData metaData, String schemaName, String tableName) throws Exception {
        StringBuilder str = new StringBuilder(200);
        try (ResultSet rst = metaData.getPrimaryKeys(null,schemaName, tableName)) {
            while(rst.next()) {
                str.append(quoteName(rst.getString("COLUMN_NAME"))).append(", ");
            }
        }
        
        if (str.length() > 0 ) {
            // Removes the trailing ", ", so two keys give "[A], [B]".
            return str.substring(0, str.length()-2);
        } else {
            return null;
        }
    }

    // Joins the key columns, cast to text, into a single '|'-separated key column
    private String buildKeyExpression(String keyColumnString) {
        // Splits only on the "], [" separator written by getPrimaryKeyColumns. Example:
        // "[OrderId], [LineNo]" gives (CAST([OrderId] as varchar(255))) +'|' + (CAST([LineNo] as
        // varchar(255))) AS #KEY#, while a single "[Id]" gives (CAST([Id] as varchar(255))) AS
        // #KEY#.
        return "(CAST(" + keyColumnString.replace("], [", "] as varchar(255))) +'|' + (CAST([") + " as varchar(255))) AS #KEY#";
    }

    @Override
    public String getTypeName(FormInfo frm) {
        // Returns the same key expression used in paged fetches, built from the form's
        // H_SQL_KEY_FIELD property.
        String keyMappingColumns = frm.getProperty("H_SQL_KEY_FIELD", true);
        return buildKeyExpression(keyMappingColumns);
    }
    
    @Override
    public DbQueryBuilder getQueryBuilder() 
    {
        // Returns the builder obtained from SqlServerFilterBuilder.getInstance, which is the same
        // class that builds this server's qualifiers.
        return SqlServerFilterBuilder.getInstance();
    }
}
