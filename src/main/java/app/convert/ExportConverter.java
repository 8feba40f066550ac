/*
 * Turns source values into the string or BigDecimal forms written to an SQL target. One convert
 * picks a helper by the source field's type code, and each helper then picks an output by the
 * java.sql.Types code of the target column. A second convert maps an assignment data type onto the
 * same helpers with fixed codes. Text-like targets receive the source text unchanged, INTEGER
 * targets receive epoch seconds, and DATE and TIMESTAMP targets are reparsed and reformatted
 * through the two servers' time handling. Unhandled pairs end in throwUnsupported, which always
 * throws.
 */
package app.convert;

import app.connection.Settings;

import dbquery.Server;
import dbquery.ServiceNowServer;
import dbquery.SqlServer;

import app.expr.Assignment;

import schema.FieldDefinition;

import conversion.ConversionContext;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

/**
 * Data converter for an SQL target: source values are converted to their string form.
 */
public class ExportConverter extends DataTransformer {
    public ExportConverter(ConversionContext context) {
        super(context.getSourceServer(), context.getTargetServer(), context.getConfiguration().getSettings());
    }

    protected ExportConverter(Server sourceServer, Server targetServer, Settings settings) {
        super(sourceServer, targetServer, settings);
    }

    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetDataType) throws Exception {
        // Null yields an empty string rather than null; with no field definition the value is
        // returned untouched.
        if (srcValue == null)
            return "";
        if (sourceField == null)
            return srcValue;

        // Cases are the source field's data type codes
        switch (sourceField.getDataType()) {
            case 1:
            case 9:
            case 10:
            case 14:
                return srcValue;

            case 2:
            case 3:
                // intValue drops any fraction, so 3.9 becomes 3; non-numeric text throws
                // NumberFormatException.
                return Integer.toString(new BigDecimal((String)srcValue).intValue());

            case 5:
            case 6:
                // Returns a BigDecimal object, not a string, unlike the other branches.
                return new BigDecimal((String)srcValue);

            case 8:
                return formatTimestampString((String)srcValue, sourceField.getDataType(), targetDataType);

            case 7:
                return formatDate((String)srcValue, sourceField.getDataType(), targetDataType);

            case 4:
                return formatTimeString((String)srcValue, sourceField.getDataType(), targetDataType);

            case 12:
                return copyString((String)srcValue, sourceField.getDataType(), targetDataType);

            case 13:
                return toEpochSeconds((String)srcValue, sourceField.getDataType(), targetDataType);

            default:
        }

        // Reached for any type code without a case; the return below only satisfies the compiler,
        // because throwUnsupported always throws.
        throwUnsupported(srcValue.toString(), sourceField.getDataType(), ((SqlServer)target).getSqlTypeName(targetDataType));
        return null;
    }

    private String formatDate(String srcVal, int sourceDataType, int targetType) throws Exception {
        switch (targetType) {
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.CLOB:
            case Types.NVARCHAR:
                return srcVal;

            case Types.INTEGER:
                // Milliseconds divided by 1000 give seconds, so 86,400,000 ms becomes 86400; the
                // int cast keeps only the low 32 bits of values outside int range.
                return Integer.toString((int) (Server.DATE_FORMAT.parse(srcVal).getTime() / 1000L));  // Unix epoch seconds

            case Types.DATE:
                // Parses with the source's date format, shifts the Date through convertUtcDate,
                // then formats with the target's date format.
                return target.getDateFormat().format(convertUtcDate(source.getDateFormat().parse(srcVal)));

            case Types.TIMESTAMP:
                return target.getTimestampFormat().format(convertUtcDate(source.getTimestampFormat().parse(srcVal)));

            default:
        }

        throwUnsupported(srcVal, sourceDataType, ((SqlServer)target).getSqlTypeName(targetType));
        return null;
    }

    private String formatTimeString(String srcVal, int sourceDataType, int targetType) throws Exception {
        switch (targetType) {
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.CLOB:
            case Types.NVARCHAR:
                return srcVal;

            case Types.INTEGER:
                return Integer.toString((int) (Server.DATE_TIME_FORMAT.parse(srcVal).getTime() / 1000L));  // Unix epoch seconds

            case Types.DATE:
            case Types.TIMESTAMP:
                // DATE and TIMESTAMP targets both get the shared date-time format of Server, after
                // a parse with the source timestamp format and the shift in convertUtcDate.
                return Server.DATE_TIME_FORMAT.format(convertUtcDate(source.getTimestampFormat().parse(srcVal)));
        }

        throwUnsupported(srcVal, sourceDataType, ((SqlServer)target).getSqlTypeName(targetType));
        return null;
    }

    private String formatTimestampString(String srcVal, int sourceDataType, int targetType) throws Exception {
        switch (targetType) {
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.CLOB:
            case Types.NVARCHAR:
                return srcVal;

            case Types.INTEGER:
                // Parses with Server.TIME_FORMAT, not the date-time format used by the other
                // helpers, before turning the result into epoch seconds.
                return Integer.toString((int) (Server.TIME_FORMAT.parse(srcVal).getTime() / 1000L));  // Unix epoch seconds

            case Types.DATE:
            case Types.TIMESTAMP:
                return Server.DATE_TIME_FORMAT.format(convertUtcDate(source.getTimestampFormat().parse(srcVal)));
        }

        throwUnsupported(srcVal, sourceDataType, ((SqlServer)target).getSqlTypeName(targetType));
        return null;
    }

    private String toEpochSeconds(String srcVal, int sourceDataType, int targetType) throws Exception {
        switch (targetType) {
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.CLOB:
            case Types.NVARCHAR:
                return srcVal;

            case Types.INTEGER:
                Date d = ServiceNowServer.DATE_TIME_FORMAT.parse(srcVal);
                // Kept as a long through String.valueOf, so no int narrowing happens here, unlike
                // the other INTEGER branches.
                return String.valueOf(d.getTime() / 1000L);  // Unix epoch seconds
        }

        throwUnsupported(srcVal, sourceDataType, ((SqlServer)target).getSqlTypeName(targetType));
        return null;
    }

    private String copyString(String srcVal, int sourceDataType, int targetType) throws Exception {
        switch (targetType) {
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.CLOB:
            case Types.NVARCHAR:
                // Only text targets are accepted; every other target type throws.
                return srcVal;
        }

        throwUnsupported(srcVal, sourceDataType, ((SqlServer)target).getSqlTypeName(targetType));
        return null;
    }

    @Override
    public Object convert(Object srcValue, Assignment.DataType dataType) throws Exception {
        String val = (String)srcValue;

        // Both null and the literal text NULL come back as the string NULL, unlike the other
        // convert, which returns an empty string for null.
        if (srcValue == null || "NULL".equals(srcValue))
            return "NULL";

        // Each case calls a helper with a fixed source code and target type. TIMESTAMP goes to
        // formatTimeString and TIME to formatTimestampString, both through their DATE branch,
        // while CURRENCY keeps its text.
        switch (dataType) {
            case STRING:
            case SYSID:
            case SYSID_LIST:
                return srcValue;

            case BOOLEAN:
            case INTEGER:
            case ENUM:
                return Integer.toString(new BigDecimal((String)srcValue).intValue());

            case DECIMAL:
                // Double.toString drops trailing zeros, so 2.50 becomes 2.5.
                return Double.toString(new BigDecimal((String)srcValue).doubleValue());

            case TIMESTAMP:
                return formatTimeString(val, 4, Types.DATE);

            case CURRENCY:
                return copyString(val, 12, Types.VARCHAR);

            case TIME:
                return formatTimestampString(val, 8, Types.DATE);

            case DATE:
                return formatDate(val, 7, Types.DATE);

            case NULL:
                return "NULL";

            default:
        }

        // Any data type without a case returns the value as given.
        return srcValue;
    }

    private Date convertUtcDate(Date utcDate) throws Exception {
        // Passes the Date through the target's toLocalDate and then the source's toServerDate.
        // This needs a SqlServer target and a ServiceNowServer source, or the casts throw
        // ClassCastException.
        return ((ServiceNowServer) source).toServerDate(((SqlServer)target).toLocalDate(utcDate));
    }

    private void throwUnsupported(String sourceValue, int srcType, String targetType) throws Exception {
        // %.20s keeps at most the first 20 characters of the value in the message, and the source
        // code is named through the source server's getBaseTypeName.
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported", sourceValue, ((ServiceNowServer)source).getBaseTypeName(srcType), targetType));
    }
}
