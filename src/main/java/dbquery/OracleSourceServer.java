/*
 * Connects to an Oracle database through the thin JDBC driver and exposes its tables and views as
 * forms whose rows can be paged out and turned into assignment values. connectToServer stores the
 * connection settings, opens the connection and runs initSession, which fixes the session
 * timestamp format and time zone and reads the database zone into timeZone. buildFormMap and
 * buildFieldMap then list forms and read column metadata, and fetchEntries or queryEntries page
 * rows in ROWID order. The schema state (allSchemas, schemaFilter, upperUser) decides which owners
 * are listed, and timeZone drives the lazily built date formats and the shifts between UTC and
 * local time. Every query shown goes through executeQuery, which turns known network failures into
 * ServerConnectionException.
 */
package dbquery;

import util.Constants;

import app.connection.ConnectParameters;
import app.connection.OracleConnectParameters;
import app.connection.QualifierResult;
import app.connection.Settings;

import app.expr.Assignment;
import app.expr.AssignmentValue;
import app.expr.Keyword;
import app.expr.LookupQualifier;

import logging.Logger;

import data.DataSet;
import data.Entry;
import data.EntryValue;

import app.cache.FieldCache;
import schema.FieldDefinition;
import schema.FormInfo;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javafx.util.Callback;

import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import app.connection.DataManagerDef;
import app.connection.VariableValue;
import oracle.jdbc.OracleTypes;

/**
 * Oracle-specific SqlServer that keeps the connection settings so connect() can reopen the
 * session, along with the schema choice and the database time zone read at connect time. The
 * inherited connection field stays null until connectToServer succeeds, and buildFormMap and
 * buildFieldMap throw while it is null.
 */
public class OracleSourceServer extends SqlServer {

  /**
   * Numbers the rows in ROWID order and keeps a 1-based, inclusive range. queryEntries with
   * startIndex 50 and retrieveSize 25 asks for rn 51 through 75. The third argument is a WHERE
   * condition, and the outer ORDER BY rn keeps the page in that numbering.
   */
  private static final String PAGED_QUERY = "SELECT * FROM (SELECT %s, row_number() OVER (ORDER BY ROWID) rn FROM %s WHERE %s) WHERE rn BETWEEN %d and %d ORDER BY rn";
  private static final String ROWNUM_QUERY = "SELECT %s FROM %s WHERE ROWNUM<=2 AND %s";
  /**
   * Makes the session render timestamps as text in the same layout as the yyyy-MM-dd HH:mm:ss
   * pattern that the format getters build.
   */
  private static final String SET_TIMESTAMP_FORMAT = "ALTER SESSION SET NLS_TIMESTAMP_FORMAT=\"YYYY-MM-DD HH24:MI:SS\"";
  private static final String SET_TIMESTAMP_FORMAT_ALT = "ALTER SESSION SET NLS_TIMESTAMP_FORMAT=\"YYYY-MM-DD HH24:MI:SS\"";
  /**
   * Sets the session zone to UTC, so TIMESTAMP WITH LOCAL TIME ZONE values are rendered in UTC for
   * this session.
   */
  private static final String SET_UTC_TIMEZONE = "ALTER SESSION SET TIME_ZONE='UTC'";
  private static final String DB_TIMEZONE_QUERY = "SELECT dbTimezone from DUAL";
  /**
   * Catalog views listed by buildFormMap; their OWNER column is what schemaCondition filters on.
   */
  private static final String ALL_VIEWS_TABLE = "SYS.ALL_VIEWS";
  private static final String ALL_TABLES_TABLE = "SYS.ALL_TABLES";
  private static final String TABLE_NAME_COLUMN = "TABLE_NAME";
  private static final String VIEW_NAME_COLUMN = "VIEW_NAME";
  private static final String OWNER_COLUMN = "OWNER";

  /**
   * Upper-cased login name. buildFormMap uses it as the owner filter when no schema was given,
   * because Oracle stores unquoted names in upper case.
   */
  private String upperUser = null;
  /**
   * Schema named at connect time, kept as typed; null when all schemas are selected or none was
   * given.
   */
  private String schemaFilter = null;
  /**
   * Connection settings are kept so connect() can reopen with the same values. databaseName is
   * also the SID in the JDBC URL and part of getDatabaseName.
   */
  private String databaseName = null;
  private int port = 0;
  private String user = null;
  private String password = null;
  private String server = null;
  /**
   * True when the schema argument was ALL in any letter case; then no owner filter applies.
   */
  private boolean allSchemas = false;
  private Callback<FormInfo, String> labelCallback;
  private Callback<FieldDefinition, String> nameCallback;
  /**
   * Starts as UTC and is replaced by the database zone in initSession. The format getters and the
   * UTC and local shifts read it.
   */
  private TimeZone timeZone = TimeZone.getTimeZone("UTC");
  /**
   * Built lazily by the getters below. Each format takes the zone in effect at its first call and
   * keeps it.
   */
  private SimpleDateFormat timestampFormat = null;
  private SimpleDateFormat dateFormat = null;
  private SimpleDateFormat timeFormat = null;

  public OracleSourceServer(Logger log) {
    super(log);
  }

  /**
   * The licence is checked first, so an unlicensed install reports the driver as absent even when
   * the class is present. Otherwise a successful class load shows that the driver can be found.
   */
  public static boolean isOracleDriverAvailable() {
    try {
      if (!Settings.getInstance().getLicence().isDatabaseSourceLicensed()) {
        return false;
      }
      Class.forName("oracle.jdbc.driver.OracleDriver");
      return true;
    } catch (ClassNotFoundException ex) {
      return false;
    }
  }

  /**
   * Lists tables and then views from the catalog, filtered by owner, in a sorted map keyed by
   * OWNER.NAME. A label is the bare name unless that name appears again under another owner. In
   * that case the earlier form and the new one both get the owner appended: HR.EMP and SCOTT.EMP
   * show as "EMP [HR]" and "EMP [SCOTT]", with descriptions "owner: HR" and "owner: SCOTT". Tables
   * and views share the label lookup, so a view with a table's name is suffixed the same way.
   */
  @Override
  public Map<String, FormInfo> buildFormMap() throws Exception {
    if (logger.isDetailEnabled()) {
      logger.log(Logger.LogLevel.DETAIL, "Build Form Map started...");
    }

    if (connection == null) {
      throw new Exception("Oracle Server not Connected");
    }
    // An explicit schema takes precedence over the login name. With allSchemas the condition is
    // 1=1, and with neither a schema nor a login name it is 1=0, which lists nothing.
    String filter = schemaCondition(allSchemas, schemaFilter == null ? upperUser : schemaFilter);
    Map<String, FormInfo> fMap = new TreeMap<>();
    Map<String, FormInfo> formLabelMap = new HashMap<String, FormInfo>();
    String qry = String.format("SELECT %s FROM %s WHERE %s %s", buildFieldList(new String[]{TABLE_NAME_COLUMN,
      OWNER_COLUMN}), ALL_TABLES_TABLE, filter, orderBy(TABLE_NAME_COLUMN));
    ResultSet rs = executeQuery(qry);
    try {
      while (rs.next()) {
        String tableName = rs.getString(TABLE_NAME_COLUMN);
        String owner = rs.getString(OWNER_COLUMN);
        String qualifiedTableName = String.format("%s.%s", owner, tableName);
        FormInfo frm = new FormInfo(this, qualifiedTableName, "Table", null);
        frm.setProperty("Owner", owner);
        frm.setLabelCallback(getLabelCallback());
        // formLabelMap holds the most recent form for each bare name, so the clash check compares
        // against the last owner seen.
        FormInfo duplicateLabelForm = formLabelMap.get(tableName);
        if (duplicateLabelForm != null) {
          duplicateLabelForm.setProperty("Label", duplicateLabelForm.getProperty("Label", true) + " [" + duplicateLabelForm.getProperty("Owner", true) + "]");
          duplicateLabelForm.setDescription(String.format("owner: %s", duplicateLabelForm.getProperty("Owner", true)));
          frm.setProperty("Label", tableName + " [" + owner + "]");
          frm.setDescription(String.format("owner: %s", owner));
        } else {
          frm.setProperty("Label", tableName);
        }
        formLabelMap.put(tableName, frm);
        frm.setProperty("Owner", owner);
        fMap.put(qualifiedTableName, frm);
      }
      // The tables statement is closed here because rs is reassigned below; the finally block only
      // sees the views result set.
      rs.getStatement().close();
      rs.close();

      qry = String.format("SELECT %s FROM %s WHERE %s %s", buildFieldList(new String[]{VIEW_NAME_COLUMN,
        OWNER_COLUMN}), ALL_VIEWS_TABLE, filter, orderBy(VIEW_NAME_COLUMN));
      rs = executeQuery(qry);
      while (rs.next()) {
        String viewName = rs.getString(VIEW_NAME_COLUMN);
        String owner = rs.getString(OWNER_COLUMN);
        String qualifiedTableName = String.format("%s.%s", owner, viewName);
        FormInfo frm = new FormInfo(this, qualifiedTableName, "View", null);
        frm.setProperty("Owner", owner);
        frm.setLabelCallback(getLabelCallback());
        FormInfo duplicateLabelForm = formLabelMap.get(viewName);
        if (duplicateLabelForm != null) {
          duplicateLabelForm.setProperty("Label", duplicateLabelForm.getProperty("Label", true) + " [" + duplicateLabelForm.getProperty("Owner", true) + "]");
          duplicateLabelForm.setDescription(String.format("owner: %s", duplicateLabelForm.getProperty("Owner", true)));
          frm.setProperty("Label", viewName + " [" + owner + "]");
          frm.setDescription(String.format("owner: %s", owner));
        } else {
          frm.setProperty("Label", viewName);
        }
        formLabelMap.put(viewName, frm);
        frm.setProperty("Owner", owner);
        fMap.put(qualifiedTableName, frm);
      }
    } finally {
      if (rs != null) {
        rs.getStatement().close();
        rs.close();
      }
    }
    return fMap;
  }

  /**
   * Reads column metadata through a query with WHERE 1=0, which returns no rows but full metadata.
   * A NUMERIC column with scale 0 becomes INTEGER: NUMBER(10) gives INTEGER with Precision 10,
   * while NUMBER(10,2) stays NUMERIC with Precision 10 and Scale 2. A column is mandatory only
   * when the driver reports columnNoNulls, so unknown nullability counts as optional. Any failure
   * is rethrown with the form name added.
   */
  @Override
  public Map<String, FieldDefinition> buildFieldMap(String formName) throws Exception {
    if (connection == null) {
      throw new Exception("Oracle Server not Connected");
    }
    Map<String, FieldDefinition> fMap = new HashMap<>();
    // formName is placed into the SQL as given, so it must already be a valid table or view name,
    // such as the OWNER.NAME keys that buildFormMap produces.
    String qry = String.format("SELECT %s FROM %s WHERE %s %s", "*", formName, "1=0", "");
    ResultSet rs = null;
    try {
      if (logger.isDetailEnabled()) {
        logger.log(Logger.LogLevel.DETAIL, "Build Field Map [%s] started...", formName);
      }
      rs = executeQuery(qry);
      ResultSetMetaData meta = rs.getMetaData();
      for (int i = 1; i <= meta.getColumnCount(); i++) {
        String name = meta.getColumnName(i);
        String type = meta.getColumnTypeName(i);
        int baseType = meta.getColumnType(i);
        if (baseType == Types.NUMERIC && meta.getScale(i) == 0) {
          baseType = Types.INTEGER;
          type = "INTEGER";
        }
        int scale = meta.getScale(i);
        int precision = meta.getPrecision(i);
        boolean mandatory = meta.isNullable(i) == ResultSetMetaData.columnNoNulls;
        FieldDefinition field = new FieldDefinition(name, name, type, mandatory);
        field.setDataType(baseType);
        switch (baseType) {
          case Types.NUMERIC:
            field.setProperty("Precision", Integer.toString(precision));
            // A scale of -127 is not recorded as a Scale property.
            if (scale != -127) {
              field.setProperty("Scale", Integer.toString(scale));
            }
            break;
          case Types.INTEGER:
            field.setProperty("Precision", Integer.toString(precision));
            break;
          case Types.CHAR:
          case Types.VARCHAR:
          case Types.NCHAR:
          case Types.NVARCHAR:
            field.setProperty("Length", Integer.toString(precision));
            break;
          case Types.CLOB:
          case Types.NCLOB:
            // CLOB columns have no fixed length, so Length holds descriptive text instead of a
            // number.
            field.setProperty("Length", "[maximum]");
            break;
          default:
            break;
        }
        fMap.put(name, field);
      }
    } catch (Exception ex) {
      throw new Exception(String.format("Failure while obtaining Field List [%s]\n%s", formName, ex.getMessage()), ex);
    } finally {
      if (rs != null) {
        rs.getStatement().close();
        rs.close();
      }
    }
    return fMap;
  }

  /**
   * Closes any open connection first and then expects OracleConnectParameters; any other parameter
   * type fails the cast with ClassCastException. The service name is passed as dbName and becomes
   * the SID part of the URL.
   */
  @Override
  public void connectWithParams(ConnectParameters connectParameters) throws Exception {
    if (connection != null) {
      connection.close();
    }
    OracleConnectParameters oc = (OracleConnectParameters) connectParameters;
    connectToServer(oc.getDataSource(), oc.getPort(), oc.getServiceName(), oc.getSchema(), oc.getUserName(), oc.getPassword());
  }

  /**
   * Clears only the schema state; server, port, user and password stay. A later connect()
   * therefore passes a null schema, which leaves schemaFilter null and sets upperUser again from
   * the stored user, so the form list falls back to the login's own schema.
   */
  @Override
  public void reset() {
    super.reset();
    allSchemas = false;
    upperUser = null;
    schemaFilter = null;
  }

  @Override
  public boolean isConnected() {
    return connection != null;
  }

  /**
   * Index 0 is the empty name for no type, and the rest are Oracle column type names in
   * alphabetical order. INTEGER is not listed, although buildFieldMap can produce it.
   */
  @Override
  public List<String> getFieldTypeNames() {
    List<String> typeNames = new ArrayList<>();
    typeNames.add(""); //NULL

    typeNames.add("BFILE");
    typeNames.add("BINARY_DOUBLE");
    typeNames.add("BINARY_FLOAT");
    typeNames.add("BLOB");
    typeNames.add("CHAR");
    typeNames.add("CLOB");
    typeNames.add("DATE");
    typeNames.add("INTERVAL DAY TO SECOND");
    typeNames.add("INTERVAL YEAR TO MONTH");
    typeNames.add("LONG");
    typeNames.add("LONG RAW");
    typeNames.add("NCHAR");
    typeNames.add("NCLOB");
    typeNames.add("NUMBER");
    typeNames.add("NVARCHAR2");
    typeNames.add("RAW");
    typeNames.add("ROWID");
    typeNames.add("TIMESTAMP");
    typeNames.add("TIMESTAMP WITH LOCAL TIME ZONE");
    typeNames.add("TIMESTAMP WITH TIME ZONE");
    typeNames.add("UROWID");
    typeNames.add("VARCHAR2");
    return typeNames;
  }

  /**
   * Chooses the WHERE text for queryEntries. An inclusion clause set by applyValueSet overrides
   * everything; otherwise a non-empty String filter is used; otherwise 1=1 selects all rows. A
   * filter that is not a String is ignored.
   */
  @Override
  public DataSet fetchEntries(FormInfo form, Server.QualResult serverQualObj, int startIndex, int retrieveSize,
          LinkedHashMap<String, FieldDefinition> fields) throws Exception {
    String qualStr = null;
    String formName = form.getName();
    if (serverQualObj != null && serverQualObj.filter instanceof String && !((String) serverQualObj.filter).isEmpty()) {
      qualStr = (String) serverQualObj.filter;
    } else {
      qualStr = "1=1";
    }
    if (serverQualObj != null && serverQualObj.inclusionClause != null) {
      qualStr = (String) serverQualObj.inclusionClause;
    }
    return queryEntries(formName, qualStr, startIndex, retrieveSize, fields);
  }

  /**
   * Selects the rowid plus the given fields for one page and builds one Entry per row, in the
   * map's iteration order. Each value is stored with the data type recorded on its
   * FieldDefinition. The entry key is the rowid bytes decoded with the platform default charset.
   * The statement and result set are closed on every exit, including failures.
   */
  public DataSet queryEntries(String formName, String qualification, int startIndex, int retrieveSize,
          LinkedHashMap<String, FieldDefinition> fields) throws Exception {
    // fieldTypes and fieldNames are filled in the same loop, so index i matches the i-th selected
    // field column.
    int[] fieldTypes = new int[fields.size()];
    List<String> fieldNames = new ArrayList<>(fields.size());
    int i = 0;
    for (Map.Entry<String, FieldDefinition> e : fields.entrySet()) {
      fieldTypes[i++] = e.getValue().getDataType();
      fieldNames.add(e.getKey());
    }
    String qry = String.format(PAGED_QUERY, buildFieldList(fieldNames, "rowid"), formName, qualification,
            startIndex + 1, startIndex + retrieveSize);
    ResultSet rs = null;
    try {
      rs = executeQuery(qry);
      DataSet entries = new DataSet(fieldNames, 10 + retrieveSize / 2);
      while (rs.next()) {
        Entry entry = new Entry(fieldNames);
        // column 1 holds the rowid, the fields start at column 2
        for (i = 0; i < fieldTypes.length; i++) {
            entry.setValue(i,rs.getObject(i + 2),fieldTypes[i]);
        }
        entry.setKey(new String(rs.getRowId(1).getBytes()));
        entries.add(entry);
      }
      return entries;
    } finally {
      if (rs != null) {
        rs.getStatement().close();
        rs.close();
      }
    }
  }

  /**
   * Wraps the inherited query so that connection-level failures surface as
   * ServerConnectionException; other exceptions are rethrown unchanged.
   */
  @Override
  public ResultSet executeQuery(String qry) throws Exception {
    try {
      return super.executeQuery(qry);
    } catch (Exception ex) {
      checkConnectionError(ex);
      // checkConnectionError always throws, so this line is reached only for the compiler's sake.
      throw ex;
    }
  }

  /**
   * Compares the exception message with three driver message fragments. A match becomes
   * ServerConnectionException, and anything else, including an exception with a null message, is
   * rethrown as given.
   */
  private void checkConnectionError(Exception ex) throws Exception {
    if (ex.getMessage() != null) {
      if (ex.getMessage().contains("Closed Connection")) {
        throw new ServerConnectionException(this, ex);
      }
      if (ex.getMessage().contains("recv failed")) {
        throw new ServerConnectionException(this, ex);
      }
      if (ex.getMessage().contains("The Network Adapter could not establish the connection")) {
        throw new ServerConnectionException(this, ex);
      }
    }
    throw ex;
  }

  @Override
  public DataSet fetchEntriesByIds(String formName, List<String> idList, int startIndex, int retrieveSize, LinkedHashMap<String, FieldDefinition> fields) throws Exception {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public int getTypeId() {
    return 2;
  }

  @Override
  public String getDisplayName() {
    return "Oracle DB";
  }

  @Override
  public Server.QualResult buildQualifier(String form, Map<String, VariableValue> variableValues, String strQual) throws Exception {
    return OracleQueryBuilder.buildQueryFilter(getFieldCache(), variableValues, form, strQual);
  }

  /**
   * Builds the lookup from the data manager model's source and target servers instead of this
   * server's own field cache.
   */
  @Override
  public Server.QualResult buildQualifierFromDmd(String searchForm, DataManagerDef dmd, String strQual,
          boolean isTargetQuery) throws Exception {
    Server.QualResult svrQual = DbQueryBuilder.buildLookupQueryForModel(dmd.getModel().getSourceServer(), dmd.getModel().getTargetServer(), searchForm,
            dmd, isTargetQuery, strQual);
    return svrQual;
  }

  @Override
  public Server.QualResult buildQualifierFromCache(FieldCache currentValueCache, String searchForm,
          String strQual, boolean isTargetQuery) throws Exception {
    Server.QualResult svrQual = DbQueryBuilder.buildLookupQuery(getFieldCache(), currentValueCache, searchForm,
            isTargetQuery, strQual);
    return svrQual;
  }

  /**
   * Maps by type name rather than JDBC code, so it relies on the names that buildFieldMap stores,
   * including the INTEGER rewrite. DATE maps to TIMESTAMP because Oracle DATE values carry a time
   * of day. File, binary, raw and rowid types map to NULL, as does any unknown name.
   */
  @Override
  public Assignment.DataType mapFieldType(String form, FieldDefinition field) {
    switch (field.getTypeName()) {
      case "BFILE":
        return Assignment.DataType.NULL;
      case "BINARY_DOUBLE":
        return Assignment.DataType.DECIMAL;
      case "BINARY_FLOAT":
        return Assignment.DataType.DECIMAL;
      case "BLOB":
        return Assignment.DataType.NULL;
      case "CHAR":
        return Assignment.DataType.STRING;
      case "CLOB":
        return Assignment.DataType.CLOB;
      case "DATE":
        return Assignment.DataType.TIMESTAMP;
      case "INTERVAL DAY TO SECOND":
        return Assignment.DataType.STRING;
      case "INTERVAL YEAR TO MONTH":
        return Assignment.DataType.STRING;
      case "LONG":
        return Assignment.DataType.STRING;
      case "LONG RAW":
        return Assignment.DataType.NULL;
      case "NCHAR":
        return Assignment.DataType.STRING;
      case "NCLOB":
        return Assignment.DataType.CLOB;
      case "NUMBER":
        return Assignment.DataType.DECIMAL;
      case "INTEGER":
        return Assignment.DataType.INTEGER;
      case "NVARCHAR2":
        return Assignment.DataType.STRING;
      case "RAW":
        return Assignment.DataType.NULL;
      case "ROWID":
        return Assignment.DataType.NULL;
      case "TIMESTAMP":
        return Assignment.DataType.TIMESTAMP;
      case "TIMESTAMP WITH LOCAL TIME ZONE":
        return Assignment.DataType.TIMESTAMP;
      case "TIMESTAMP WITH TIME ZONE":
        return Assignment.DataType.TIMESTAMP;
      case "UROWID":
        return Assignment.DataType.NULL;
      case "VARCHAR2":
        return Assignment.DataType.STRING;
      default:
        return Assignment.DataType.NULL;
    }
  }

  @Override
  public int convertTypeTo(Assignment.DataType type, int targetDataType) {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  @Override
  public int mapTypeCode(Assignment.DataType type) {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  /**
   * Turns a fetched value into an AssignmentValue according to its SQL type code. A null value or
   * a null payload gives an empty value. The casts expect the driver's Java class for each code,
   * such as BigDecimal for NUMERIC and INTEGER; a different class raises ClassCastException.
   */
  @Override
  public AssignmentValue convertToValue(String formName, String fieldName, EntryValue val) throws Exception {
    if (val == null || val.value == null || isNullValue(val)) {
      return new AssignmentValue();
    }
    switch (val.sqlType) {
      case Types.VARCHAR:
      case Types.CHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
        return new AssignmentValue((String) val.value);
      case Types.TIMESTAMP:
        // A java.sql.Timestamp is shifted by the database zone offset through toServerDate, while
        // an Oracle TIMESTAMP is converted by the driver without a shift.
        if (val.value instanceof Timestamp) {
          return new AssignmentValue(toServerDate(new Date(((Timestamp) val.value).getTime())), Assignment.DataType.TIMESTAMP);
        } else if (val.value instanceof TIMESTAMP) {
          return new AssignmentValue(dateFromTimestamp((TIMESTAMP) val.value), Assignment.DataType.TIMESTAMP);
        }
        // any other timestamp value is handled as a TIMESTAMPTZ
      case OracleTypes.TIMESTAMPTZ:
        return new AssignmentValue(dateFromTimestampTz((TIMESTAMPTZ) val.value), Assignment.DataType.TIMESTAMP);
      case Types.NUMERIC:
        return new AssignmentValue((BigDecimal) val.value);
      case Types.INTEGER:
        // a whole number past the int range stays a decimal
        if (((BigDecimal) val.value).toBigInteger().bitLength() > 31) {
          return new AssignmentValue((BigDecimal) val.value);
        }
        return new AssignmentValue(((BigDecimal) val.value).intValue());
      case OracleTypes.BINARY_DOUBLE:
        // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
        // 0.1000000000000000055511151231257827021181583404541015625.
        return new AssignmentValue(new BigDecimal((double) val.value));
      case OracleTypes.ROWID:
        return new AssignmentValue(((RowId) val.value).toString());
      case OracleTypes.INTERVALDS:
        // Each interval becomes a whole number from OracleQueryBuilder, narrowed to int by the
        // cast.
        return new AssignmentValue((int) OracleQueryBuilder.intervalDsToSeconds((INTERVALDS) val.value));
      case OracleTypes.INTERVALYM:
        return new AssignmentValue((int) OracleQueryBuilder.intervalYmToMonths((INTERVALYM) val.value));
      case OracleTypes.TIMESTAMPLTZ:
        return new AssignmentValue(dateFromTimestampLtz((TIMESTAMPLTZ) val.value), Assignment.DataType.TIMESTAMP);
      case Types.CLOB:
      case Types.NCLOB:
        // Reads the whole CLOB. Positions are 1-based, and the length is cast to int, so the read
        // is bounded by the int range.
        return new AssignmentValue(((Clob) val.value).getSubString(1, (int) ((Clob) val.value).length()));
      default:
        return new AssignmentValue(val.toString());
    }
  }

  @Override
  public Object parseStringValue(String strValue, int dType) throws Exception {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  /**
   * Null becomes the empty string; any other text is returned unchanged, whatever dType is.
   */
  @Override
  public Object normalizeValue(String strValue, int dType) throws Exception {
    if (strValue == null) {
      return "";
    }
    return strValue;
  }

  @Override
  public Object formatTargetValue(String strTargetValue, int dType) throws Exception {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  @Override
  public boolean isNullValue(Object val) {
    // The literal text NULL is the sentinel this server uses for missing values; it matches
    // getNullValue and the fallback in toSqlValue.
    return val == null || (val instanceof String && ((String) val).equals("NULL"));
  }

  @Override
  public Object getNullValue() {
    return "NULL";
  }

  @Override
  public FieldDefinition getKeyField(FormInfo form) throws Exception {
    return null;
  }

  @Override
  public FieldDefinition getParentField(FormInfo form) throws Exception {
    return null;
  }

  /**
   * Only LIKE, variables, NOT and arithmetic in qualifiers are reported as supported; every other
   * feature answers false.
   */
  @Override
  public boolean supportsFunction(Server.SupportFeature function) {
    switch (function) {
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
    return new HashSet<String>();
  }

  @Override
  public String formatFieldValue(FieldDefinition field, Object value) {
    return value.toString();
  }

  @Override
  public boolean isNullOrTimestampType(Keyword.KeywordType type) {
    return type == Keyword.KeywordType.NULL || type == Keyword.KeywordType.TIMESTAMP;
  }

  @Override
  public boolean compareFields(FieldDefinition f1, FieldDefinition f2) {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  @Override
  public boolean isSearchable(FormInfo f1) {
    throw new UnsupportedOperationException("Source Server Support Only");
  }

  @Override
  public boolean isCalculated(FieldDefinition f1) {
    return false;
  }

  /**
   * With all schemas the result is the database name alone; otherwise schema and database are
   * joined by a dot, so HR and ORCL give "HR.ORCL".
   */
  @Override
  public String getDatabaseName() {
    if (allSchemas) {
      return databaseName;
    } else {
      return String.format("%s.%s", schemaFilter, databaseName);
    }
  }

  @Override
  public int getMaxInListSize() {
    return 100;
  }

  /**
   * Stores the clause on the query, and fetchEntries then uses it in place of the filter.
   */
  @Override
  public void applyValueSet(Server.QualResult baseQuery, Server.ValueCursor inclusion, FieldDefinition valueSetField, boolean includeNULLs) throws Exception {
    baseQuery.inclusionClause = OracleQueryBuilder.buildInclusionQuery(this, baseQuery, inclusion, valueSetField.getName(), includeNULLs);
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
    return OracleQueryBuilder.collectVariables(getFieldCache(), currentFields, qual);
  }

  public boolean connectToServer(String server, int port, String dbName, String schema, String user, String pwd) throws Exception {
    if (!Settings.getInstance().getLicence().isDatabaseSourceLicensed()) {
      throw new Exception("Licence Restriction: The Database Source Server Addon is not Licenced. Please contact your supplier.");
    }

    if (!isOracleDriverAvailable()) {
      throw new Exception("Cannot find Oracle Driver. Set the path to the Oracle Driver using the ITSM Bridge configuration tool, then restart ITSM Bridge.");
    }

    // Any letter case of ALL selects every schema. A null schema leaves allSchemas false and
    // schemaFilter null.
    allSchemas = schema != null && schema.equalsIgnoreCase("ALL");
    schemaFilter = allSchemas ? null : schema;
    databaseName = dbName;
    this.user = user;
    password = pwd;
    this.port = port;
    this.server = server;
    upperUser = user.toUpperCase();
    try {
      connection = DriverManager.getConnection(String.format("jdbc:oracle:thin:@%s:%d:%s", server, port, dbName), user, pwd);
      // Session setup has to run on every new connection, because the NLS and time zone settings
      // belong to the session.
      initSession();

      return true;
    } catch (SQLException e) {
      throw new Exception(String.format("Oracle Database Connection Failure\n%s", e.getMessage()), e);
    }
  }

  /**
   * Rebuilds the schema argument from the stored flag, so an ALL selection survives a reconnect.
   */
  @Override
  public void connect() throws Exception {
    connectToServer(server, port, databaseName, allSchemas ? "ALL" : schemaFilter, user, password);
  }

  /**
   * Single quotes in the schema are doubled so the SQL literal stays closed: O'NEIL gives OWNER =
   * 'O''NEIL'.
   */
  private String schemaCondition(boolean includeAll, String includeSchema) {
    if (includeAll) {
      return "1=1";
    } else if (includeSchema != null) {
      return String.format("%s = '%s'", OWNER_COLUMN, includeSchema.replace("'", "''"));

    }
    return "1=0";
  }

  /**
   * Returns the Label property that buildFormMap assigns; the callback is built once per server.
   */
  @Override
  public Callback<FormInfo, String> getLabelCallback() {
    if (labelCallback == null) {
      labelCallback = (FormInfo f) -> f.getProperty("Label", true);
    }
    return labelCallback;
  }

  @Override
  public String getLabelFormat() {
    return "Name [Owner]";
  }

  /**
   * Appends the field name after the label only when the field reports its label as distinct,
   * giving "Label [NAME]"; otherwise it returns the label alone.
   */
  @Override
  public Callback<FieldDefinition, String> getFieldLabelCallback() {
    if (nameCallback == null) {
      nameCallback = (FieldDefinition f) -> {
        if (f.isLabelDistinct()) {
          return String.format("%s [%s]", f.getLabel(), f.getName());
        } else {
          return f.getLabel();
        }
      };
    }
    return nameCallback;
  }

  /**
   * Runs right after the connection opens. It sets the timestamp text format, switches the session
   * to UTC and then reads the database zone. If no row comes back, timeZone stays UTC; an unknown
   * zone ID makes TimeZone.getTimeZone return GMT; region names pass through unchanged. The format
   * getters should first be called after this, since each keeps the zone it sees at that point.
   */
  private void initSession() throws Exception {
    executeQuery(SET_TIMESTAMP_FORMAT);
    executeQuery(SET_TIMESTAMP_FORMAT_ALT);
    executeQuery(SET_UTC_TIMEZONE);
    // Try and get database Timezone
    ResultSet rs = executeQuery(DB_TIMEZONE_QUERY);
    if (rs.next()) {
      // a plain offset such as +02:00 is read as GMT+02:00
      String zone = rs.getString(1);
      timeZone = TimeZone.getTimeZone(zone.matches("[+-]\\d\\d:\\d\\d") ? "GMT" + zone : zone);
    }
  }

  /**
   * Renders a fetched value as SQL text according to its Java class. Strings are returned as they
   * are, LOBs are read whole, numbers are written in plain notation, and the timestamp classes go
   * through the inherited output formats chosen by dt. A null object fails every class test and
   * returns the NULL sentinel; any other object falls back to toString.
   */
  @Override
  public String toSqlValue(Object dbObject, Assignment.DataType dt) throws Exception {
    if (dbObject instanceof String) {
      return dbObject.toString();
    } else if (dbObject instanceof Clob) {
      return ((Clob) dbObject).getSubString(1, (int) ((Clob) dbObject).length());
    } else if (dbObject instanceof NClob) {
        return ((NClob) dbObject).getSubString(1, (int) ((NClob) dbObject).length());
    } else if (dbObject instanceof BigDecimal) {
      // intValue drops the fraction, so 12.7 becomes "12"; toPlainString avoids exponent form, so
      // 1E+3 becomes "1000".
      if (dt == Assignment.DataType.INTEGER) {
        return Integer.toString(((BigDecimal) dbObject).intValue());
      } else {
        return ((BigDecimal) dbObject).toPlainString();
      }
    } else if (dbObject instanceof Timestamp) {
      switch (dt) {
        case DATE:
          return outputDateFormat.format((Timestamp) dbObject);
        case TIME:
          return outputTimeFormat.format((Timestamp) dbObject);
        default:
          return outputTimestampFormat.format((Timestamp) dbObject);
      }
    } else if (dbObject instanceof TIMESTAMP) {
      Date date = ((TIMESTAMP) dbObject).dateValue();
      switch (dt) {
        case DATE:
          return outputDateFormat.format(date);
        case TIME:
          return outputTimeFormat.format(date);
        default:
          return outputTimestampFormat.format(date);
      }
    } else if (dbObject instanceof TIMESTAMPTZ) {
      Date date = dateFromTimestampTz((TIMESTAMPTZ) dbObject);
      switch (dt) {
        case DATE:
          return outputDateFormat.format(date);
        case TIME:
          return outputTimeFormat.format(date);
        default:
          return outputTimestampFormat.format(date);
      }
    } else if (dbObject instanceof TIMESTAMPLTZ) {
      Date date = dateFromTimestampLtz((TIMESTAMPLTZ) dbObject);
      switch (dt) {
        case DATE:
          return outputDateFormat.format(date);
        case TIME:
          return outputTimeFormat.format(date);
        default:
          return outputTimestampFormat.format(date);
      }
    } else if (isNullValue(dbObject)) {
      return (String) getNullValue();
    }
    return dbObject.toString();
  }

  /**
   * Type codes the base class cannot name are checked against three Oracle-specific codes before
   * falling back to a text containing the number.
   */
  @Override
  public String getSqlTypeName(int sqlType) {
    String typeName = super.getSqlTypeName(sqlType);
    if (typeName == null) {
      switch (sqlType) {
        case OracleTypes.BINARY_DOUBLE:
          return "BINARY_DOUBLE";
        case OracleTypes.INTERVALDS:
          return "INTERVALDS";
        case OracleTypes.INTERVALYM:
          return "INTERVALYM";
        default:
          return String.format("Unknown Tyle [%d]", sqlType);
      }
    } else {
      return typeName;
    }
  }

  /**
   * All three format getters build the same pattern in the database zone, which matches the
   * NLS_TIMESTAMP_FORMAT set in initSession.
   */
  @Override
  public SimpleDateFormat getTimestampFormat() {
    if (timestampFormat == null) {
      timestampFormat = createDateFormat("yyyy-MM-dd HH:mm:ss", false, false);
      timestampFormat.setTimeZone(timeZone);
    }
    return timestampFormat;
  }

  @Override
  public SimpleDateFormat getDateFormat() {
    if (dateFormat == null) {
      dateFormat = createDateFormat("yyyy-MM-dd HH:mm:ss", false, false);
      dateFormat.setTimeZone(timeZone);
    }
    return dateFormat;
  }

  @Override
  public SimpleDateFormat getTimeFormat() {
    if (timeFormat == null) {
      timeFormat = createDateFormat("yyyy-MM-dd HH:mm:ss", false, false);
      timeFormat.setTimeZone(timeZone);
    }
    return timeFormat;
  }

  /**
   * Moves a date from the database zone to UTC; toLocalDate does the reverse.
   */
  @Override
  public Date toServerDate(Date tzDate) throws Exception {
    return new Date(toUtcMillis(tzDate));
  }

  @Override
  public Date toLocalDate(Date utcDate) throws Exception {
    return new Date(toLocalMillis(utcDate));
  }

  /**
   * With timeZone GMT+02:00 the offset is 7,200,000 ms, so 10:00 UTC becomes 12:00 here and
   * toUtcMillis takes 12:00 back to 10:00. The offset is looked up at the given instant, so
   * daylight saving follows the date.
   */
  private long toLocalMillis(Date utcDate) throws Exception {
    return utcDate.getTime() + timeZone.getOffset(utcDate.getTime());
  }

  private long toUtcMillis(Date tzDate) throws Exception {
    return tzDate.getTime() - timeZone.getOffset(tzDate.getTime());
  }

  /**
   * The driver resolves the stored zone through the connection, so this needs an open connection.
   */
  public Date dateFromTimestampTz(TIMESTAMPTZ ts) throws Exception {
    return ts.dateValue(connection);
  }

  public Date dateFromTimestampLtz(TIMESTAMPLTZ ts) throws Exception {
    return ts.dateValue(connection);
  }

  public Date dateFromTimestamp(TIMESTAMP ts) throws Exception {
    return ts.dateValue();
  }

  /**
   * Applies the same shift as the java.sql.Timestamp branch of convertToValue.
   */
  public Date dateFromJdbcTimestamp(Timestamp ts) throws Exception {
    return toServerDate(new Date(ts.getTime()));
  }

  @Override
  public String getServerName() {
    return server;
  }

  /**
   * Returns "rowid" for every form, whatever is passed.
   */
  @Override
  public String getTypeName(FormInfo frm) {
    return "rowid";
  }

  /**
   * Returns a shared builder instance rather than one per server.
   */
  @Override
  public DbQueryBuilder getQueryBuilder() {
    return OracleQueryBuilder.getInstance();
  }

}
