/*
 * Provides the shared read-only behaviour of database source servers: a JDBC connection, SQL text
 * templates, record counting, query execution and field-list building. Subclasses supply
 * connecting, date and value conversion, naming and the query builder. The capability methods
 * report no record ids, lookups, field updates or bulk load, while migrate, updateRecords,
 * deleteRecord and supportsTarget throw UnsupportedOperationException. executeQuery returns a
 * result set whose statement is still open, so callers must close both, as countRecords does in
 * its finally block.
 */
package dbquery;

import schema.FieldDefinition;
import schema.FormInfo;
import app.expr.Assignment.DataType;
import logging.Logger;
import data.Entry;
import migration.MigrateStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base functionality for accessing Database Servers
 */
public abstract class SqlServer extends Server {

    /* return format for Select queries */
    public final static String selectFormat = "SELECT %s FROM %s WHERE %s %s";
    /* return format for Select First queries */
    public final static String selectFirstFormat = "SELECT FIRST %s FROM %s WHERE %s";

    /* default literal null value */
    public final static String nullLiteral = "NULL";
    /* condition to use for the Always True query */
    public final static String alwaysTrue = "1=1";
    /* condition to use for the Always False query */
    public final static String alwaysFalse = "1=0";
    /* select expression used to count records */
    public final static String countAll = "Count(*)";

    /**
     * Null means disconnected. isConnected only tests for null, so a closed but non-null
     * connection still counts as connected, and executeQuery reconnects it.
     */
    protected Connection connection = null;

    public abstract String toSqlValue(Object value, DataType dataType) throws Exception;

    public abstract Date toServerDate(Date target) throws Exception;
    public abstract Date toLocalDate(Date target) throws Exception;
    public abstract void connect() throws Exception;
    public abstract String getServerName();
    public abstract String getTypeName(FormInfo form);
    public abstract DbQueryBuilder getQueryBuilder();

    protected SqlServer(Logger logger) {
        super(logger);
    }

    /**
     * Carries one column's table, name, variable marker, default and null operators, and target
     * data type. The constructor takes the marker third and both operators before the type.
     */
    public static class ColumnInfo {

        public final String variableMarker;
        public final String table;
        public final String fieldName;
        public final DataType dataType;
        public final String defaultOperator;
        public final String nullOperator;

        public ColumnInfo(String table, String fieldName, String variableMarker,
                          String defaltOperator, String nullOperator, DataType targetDataType) {
            this.defaultOperator = defaltOperator;
            this.nullOperator = nullOperator;
            this.variableMarker = variableMarker;
            this.dataType = targetDataType;
            this.table = table;
            this.fieldName = fieldName;
        }
    }

    @Override
    public boolean supportsRecordIds() {
        return false;
    }

    @Override
    public boolean canQueryField(FieldDefinition field) {
        //any column type can be queried
        return true;
    }

    @Override
    public boolean canUpdateField(FieldDefinition field) {
        return false;
    }

    @Override
    public Object lookupRecordId(String strID) {
        throw new UnsupportedOperationException("Database Server does not support Record ID's");
    }

    @Override
    public boolean supportsLookups() {
        return false;
    }

    @Override
    public boolean supportsQualifiedFields() {
        return true;
    }

    @Override
    public boolean supportsFieldUpdates() {
        return false;
    }

    @Override
    public MigrateStatus.ResultStatus migrate(Server.ImportMode migrateMethod, String form, Entry entry, List<FieldDefinition> fields) throws ServerConnectionException {
        throw new UnsupportedOperationException("Updates and Inserts are not Supported.");
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public void disconnect() {
        if (connection != null)
            try {
                connection.close();

            } catch (Exception ex) {
                logger.logException(ex);
            }
        connection = null;
    }

    @Override
    public List<String> getObjectTypes() {
        List<String> types = new ArrayList<>();
        types.add("Table");
        types.add("View");
        return types;
    }

    @Override
    public int countRecords(String form, Server.QualResult qual) throws Exception {
        // A null or empty filter falls back to 1=1, so form T with no filter runs SELECT Count(*)
        // FROM T WHERE 1=1 with a trailing space from the empty fourth slot. The first column of
        // the single row is the count. The statement is closed as well as the result set because
        // executeQuery leaves it open.
        String qualText = qual != null && qual.filter != null && !((String) qual.filter).isEmpty() ? (String) qual.filter : alwaysTrue;
        String qry = String.format(selectFormat, countAll, form, qualText,"");
        ResultSet results = null;
        try {
            results = this.executeQuery(qry);
            results.next();
            return results.getInt(1);
        } finally {
            if (results != null) {
                results.getStatement().close();
                results.close();
            }
        }
    }

    @Override
    public int getPageSize() {
        return 1000;
    }

    @Override
    public int updateRecords()  {
        throw new UnsupportedOperationException("Data Update is not supported");

    }
    @Override
    public int getMaxRetries() {
        return 10;
    }

    @Override
    public boolean deleteRecord(String form, String ID) throws Exception {
        throw new UnsupportedOperationException("Delete is not supported");
    }

    /**
     * Expects connect to have set connection at least once, and calls connect again if the
     * connection has since closed. Any SQLException closes the statement. Messages reporting a
     * reset or refused connection become ServerConnectionException, and all others become a
     * general exception that includes the query text. Under JDBC the returned result set is null
     * when the statement produced an update count instead of rows.
     */
    public ResultSet executeQuery(String qry) throws Exception {
        PreparedStatement statement = null;
        try {
            if (this.connection.isClosed())
                this.connect();
            statement = this.connection.prepareStatement(qry);
            statement.execute();
        } catch (SQLException ex) {
            if (statement != null)
                statement.close();
            if (ex.getMessage().contains("Connection reset by peer") || ex.getMessage().contains("Connection refused"))
                throw new ServerConnectionException(this, ex.getMessage());
            else
                throw new Exception(String.format("Failure while executing Query:\n%s\n%s", qry, ex.getMessage()), ex);
        }
        ResultSet results = statement.getResultSet();
        return results;
    }

    /**
     * The key column goes first and is not quoted, while every other name passes through quoteName
     * and the trailing ', ' is trimmed. For example, fields a, b with key id give id, a, b. An
     * empty list with a null key yields NULL as the select list.
     */
    public String buildFieldList(List<String> fields, String keyColumn) {
        StringBuilder strFields = new StringBuilder(fields.size() * 50);
        if (keyColumn != null)
            strFields.append(keyColumn).append(", ");
        for (String fieldName : fields)
            strFields.append(this.quoteName(fieldName)).append(", ");
        if (strFields.length() > 0)
            return strFields.substring(0, strFields.length() - 2);
        else
            return SqlServer.nullLiteral;
    }

    /**
     * Converts a SQL Data Type to the corresponding type name
     */
    public String getSqlTypeName(int baseType) {
        // Codes not listed return null rather than throwing, so callers must check for a missing
        // name.
        switch (baseType) {
            case Types.CHAR:
                return  "CHAR";
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.NCHAR:
                return "NCHAR";
            case Types.NVARCHAR:
                return "NVARCHAR";
            case Types.DATE:
                return "DATE";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.BLOB:
                return "BLOB";
            case Types.CLOB:
                return "CLOB";
            case Types.NCLOB:
                return "NCLOB";
            case Types.NUMERIC:
                return  "NUMERIC";
            case Types.INTEGER:
                return "INTEGER";
            case -8:
                return "ROWID";
            default:
                return null;

        }
    }

    @Override
    public String getFormLabel() {
        return "Form";
    }

    @Override
    public String getFieldLabel() {
        return "Field";
    }

    @Override
    public boolean supportsTarget(String errorText) {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    @Override
    public boolean supportsBulkLoad() {
        return false;
    }

    public String orderBy(String colName) {
        // Produces text for the fourth slot of selectFormat. A null or empty column gives an empty
        // string, so the query ends after its condition.
        if (colName == null || colName.isEmpty())
            return "";
        else
            return String.format("ORDER BY %s", colName);

    }

    /**
     * By default names are left as written. Subclasses can override this to add identifier
     * quoting, which both buildFieldList forms apply to every column except the key column.
     */
    protected String quoteName(String formName) {
        return formName;
    }


    /**
     * Unlike the list form, this takes no key column, and an empty argument list yields an empty
     * string rather than NULL.
     */
    protected String buildFieldList(String... cols) {
        if (cols.length == 0)
            return "";
        StringBuilder str = new StringBuilder();
        for (String col : cols) {
            str.append(this.quoteName(col)).append(", ");
        }
        return str.substring(0, str.length() - 2);
    }

}
