/*
 * Turns Oracle source values into strings for a target whose type codes follow their own scheme,
 * separate from the Remedy converter's. It has the same two entry points: one dispatches on the
 * source field's JDBC type, the other maps an Assignment data type to a code and dispatches on the
 * runtime class. Helpers format numbers, currency as "USD;amount", booleans as "0"/"1", and dates
 * through the target's formats, some of them wrapped with QueryCondition helpers. The boolean and
 * date paths expect target to be a ServiceNowServer and source an OracleSourceServer. The
 * inherited useImportSet flag decides whether date-only and time-only codes use the full timestamp
 * format.
 */
package app.convert;

import dbquery.Server.ImportMode;
import dbquery.QueryCondition;
import dbquery.ServiceNowServer;
import dbquery.OracleSourceServer;
import dbquery.OracleQueryBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.ROWID;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

import app.expr.Assignment;
import schema.FieldDefinition;
import util.Constants;
import conversion.ConversionContext;
import oracle.jdbc.OracleTypes;

public class OracleToStringConverter extends DateSuffixConverter {

    /**
     * Passes the context and import mode to DateSuffixConverter, which supplies the source, target
     * and useImportSet fields used below.
     */
    public OracleToStringConverter(ConversionContext context, ImportMode mode) throws Exception {
        super(context, mode);
    }

    /**
     * A null value yields an empty string, while a Types.NULL column yields the target's null
     * value. The casts assume the driver returned the matching Java class.
     */
    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetType) throws Exception {
        if (srcValue == null)
            return "";

        if (sourceField == null)
            return fromString(srcValue.toString(), targetType);

        switch(sourceField.getDataType()) {
            case Types.TIMESTAMP:
                if (srcValue instanceof Timestamp)
                    return fromTimestamp((Timestamp) srcValue, targetType);
                else
                    return fromOracleTimestamp((TIMESTAMP) srcValue, targetType);
            case OracleTypes.BINARY_DOUBLE:
                return fromDouble((Double) srcValue, targetType);
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.NCHAR:
                return fromString((String) srcValue, targetType);
            case Types.NUMERIC:
                return fromDecimal((BigDecimal) srcValue, targetType);
            case Types.INTEGER:
                return fromInteger((BigDecimal) srcValue, targetType);
            case Types.CLOB:
                return fromClob((Clob) srcValue, targetType);
            case Types.NCLOB:
                return fromNClob((NClob) srcValue, targetType);
            case OracleTypes.TIMESTAMPTZ:
                return fromOracleTimestampTZ((TIMESTAMPTZ) srcValue, targetType);
            case OracleTypes.TIMESTAMPLTZ:
                return fromOracleTimestampLTZ((TIMESTAMPLTZ) srcValue, targetType);
            case OracleTypes.ROWID:
                return fromRowId((ROWID) srcValue, targetType);
            case OracleTypes.INTERVALDS:
                return fromIntervalDS((INTERVALDS) srcValue, targetType);
            case OracleTypes.INTERVALYM:
                return fromIntervalYM((INTERVALYM) srcValue, targetType);
            case Types.NULL:
                return target.getNullValue();
            default:
                throwUnsupported(srcValue.toString(), sourceField.getTypeName(), targetType);
                return null;
        }
    }

    /**
     * The null check runs after the type mapping, so a NULL assignment type returns the target's
     * null value even for a null value, and any other type returns an empty string. BOOLEAN maps
     * to 3, DECIMAL to 5, and ENUM shares code 2 with INTEGER.
     */
    @Override
    public Object convert(Object srcValue, Assignment.DataType assDataType) throws Exception {
        int targetTypeCode = 0;
        // map the assignment type to a target field type code
        switch (assDataType) {
            case STRING:    targetTypeCode = 1;     break;
            case DECIMAL:   targetTypeCode = 5;     break;
            case INTEGER:   targetTypeCode = 2;     break;
            case BOOLEAN:   targetTypeCode = 3;     break;
            case TIMESTAMP: targetTypeCode = 4;     break;
            case DATE:      targetTypeCode = 7;     break;
            case TIME:      targetTypeCode = 8;     break;
            case CURRENCY:  targetTypeCode = 12;    break;
            case ENUM:      targetTypeCode = 2;     break;
            case SYSID:     targetTypeCode = 1;     break;
            case SYSID_LIST:targetTypeCode = 1;     break;
            case NULL:      return target.getNullValue();
            default:        targetTypeCode = 1;     break;
        }

        // Anything unmatched falls back to its toString() text. Because java.sql.NClob extends
        // Clob, an NClob value is taken by the Clob branch.
        if (srcValue == null)
            return "";
        else if (srcValue instanceof String)
            return fromString((String) srcValue, targetTypeCode);
        else if (srcValue instanceof BigDecimal)
            return fromDecimal((BigDecimal) srcValue, targetTypeCode);
        else if (srcValue instanceof Timestamp)
            return fromTimestamp((Timestamp) srcValue, targetTypeCode);
        else if (srcValue instanceof TIMESTAMP)
            return fromOracleTimestamp((TIMESTAMP) srcValue, targetTypeCode);
        else if (srcValue instanceof TIMESTAMPTZ)
            return fromOracleTimestampTZ((TIMESTAMPTZ) srcValue, targetTypeCode);
        else if (srcValue instanceof TIMESTAMPLTZ)
            return fromOracleTimestampLTZ((TIMESTAMPLTZ) srcValue, targetTypeCode);
        else if (srcValue instanceof ROWID)
            return fromRowId((ROWID) srcValue, targetTypeCode);
        else if (srcValue instanceof Clob)
            return fromClob((Clob) srcValue, targetTypeCode);
        else if (srcValue instanceof NClob)
            return fromNClob((NClob) srcValue, targetTypeCode);
        else if (srcValue instanceof INTERVALYM)
            return fromIntervalYM((INTERVALYM) srcValue, targetTypeCode);
        else if (srcValue instanceof INTERVALDS)
            return fromIntervalDS((INTERVALDS) srcValue, targetTypeCode);
        else if (srcValue instanceof Double)
            return fromDouble((Double) srcValue, targetTypeCode);
        else
            return fromString(srcValue.toString(), targetTypeCode);
    }

    /**
     * The target code is formatted with %s, and %.20s keeps at most 20 characters of the value;
     * the method always throws.
     */
    private void throwUnsupported(String sourceValue, String srcType, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported",
                sourceValue, srcType, targetType));
    }

    /**
     * Code 2 drops the fraction, so 12.7 becomes "12". Code 12 rounds half-up to two places, so
     * 12.345 becomes "USD;12.35".
     */
    private String fromDecimal(BigDecimal srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 2:
                return srcVal.toBigInteger().toString();
            case 3:
            {
                // Only integer parts that fit in 31 bits are narrowed, and larger values become -1
                // and throw. The fraction is ignored first, so 1.5 gives "1" and 2 throws.
                switch (srcVal.toBigInteger().bitLength() < 32 ? srcVal.intValue() : -1) {
                    case 0: return "0";
                    case 1: return "1";
                    default: break;
                }
                throwUnsupported(srcVal.toPlainString(), "NUMERIC", targetType);
                return QueryCondition.formatText(Integer.toString(srcVal.intValue()));
            }
            case 12:
                return String.format("%s;%s", "USD", srcVal.setScale(2, RoundingMode.HALF_UP).toPlainString());
            case 1:
            case 6:
            case 10:
                return srcVal.toPlainString();
            case 5:
                return srcVal.toPlainString();
            case 13:
                return QueryCondition.formatText(srcVal.toBigInteger().toString());
            default:
                throwUnsupported(srcVal.toPlainString(), "NUMERIC", targetType);
                return null;
        }
    }

    /**
     * Unlike fromDecimal, code 6 yields the integer part here. Code 12 formats the double with two
     * decimals, so 5 becomes "USD;5.00", and code 5 prints the BigInteger with %d.
     */
    private String fromInteger(BigDecimal srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 2:
            case 6:
                return srcVal.toBigInteger().toString();
            case 3:
            {
                switch (srcVal.toBigInteger().bitLength() < 32 ? srcVal.intValue() : -1) {
                    case 0: return "0";
                    case 1: return "1";
                    default: break;
                }
                throwUnsupported(srcVal.toPlainString(), "NUMERIC", targetType);
                return QueryCondition.formatText(Integer.toString(srcVal.intValue()));
            }
            case 12:
                return String.format("%s;%.2f", "USD", srcVal.doubleValue());
            case 1:
            case 10:
                return srcVal.toBigInteger().toString();
            case 13:
                return QueryCondition.formatText(srcVal.toBigInteger().toString());
            case 5:
                return String.format("%d", srcVal.toBigInteger());
            default:
                throwUnsupported(srcVal.toPlainString(), "NUMERIC", targetType);
                return null;
        }
    }

    /**
     * Code 3 truncates through intValue, so 1.9 gives "1" while 2.0 throws. Code 12 uses %f,
     * giving six decimals, so 2.5 becomes "USD;2.500000". Code 2 truncates through longValue.
     */
    private String fromDouble(Double srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 3:
                switch (srcVal.intValue()) {
                    case 0: return "0";
                    case 1: return "1";
                    default: break;
                }
                throwUnsupported(srcVal.toString(), "BINARY DOUBLE", targetType);
                return QueryCondition.formatText(Integer.toString(srcVal.intValue()));
            case 5:
                return String.format("%.2f", srcVal);
            case 12:
                return String.format("%s;%f", "USD", srcVal);
            case 2:
                return Long.toString(srcVal.longValue());
            case 1:
            case 6:
            case 10:
                return Double.toString(srcVal);
            case 13:
                return QueryCondition.formatText(Integer.toString(srcVal.intValue()));
            default:
                throwUnsupported(srcVal.toString(), "BINARY DOUBLE", targetType);
                return null;
        }
    }

    /**
     * Codes 1, 9, 10, 11 and 14 return the text unchanged. Code 13 wraps it with
     * QueryCondition.formatText, and code 12 goes through formatCurrency.
     */
    private String fromString(String srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
            case 9:
            case 10:
            case 11:
            case 14:
                return srcVal;
            case 13:
                return QueryCondition.formatText(srcVal);
            case 3:
            {
                // The boolean parse only validates the text: a ParseException becomes an
                // unsupported-conversion error, but on success the original text is returned, not
                // the parsed result.
                try {
                    ((ServiceNowServer)target).parseBooleanString(srcVal);
                } catch(ParseException ex) {
                    throwUnsupported(srcVal, "VARCHAR", targetType);
                }
                return QueryCondition.formatText(srcVal);
            }
            case 12:
                return QueryCondition.formatCurrency(srcVal);
            default:
                throwUnsupported(srcVal, "VARCHAR", targetType);
                return null;
        }
    }

    /**
     * Reads the whole CLOB using 1-based positions, for codes 1, 11 and 14 only.
     */
    private String fromClob(Clob srcValue, int targetType) throws Exception {
        switch (targetType) {
            case 1:
            case 11:
            case 14:
                return srcValue.getSubString(1, (int) srcValue.length());
            default:
                throwUnsupported("CLOB Value", "CLOB", targetType);
                return null;
        }
    }

    /**
     * Same rules as fromClob, for the NClob interface.
     */
    private String fromNClob(NClob srcValue, int targetType) throws Exception {
        switch (targetType) {
            case 1:
            case 11:
            case 14:
                return srcValue.getSubString(1, (int) srcValue.length());
            default:
                throwUnsupported("NCLOB Value", "NCLOB", targetType);
                return null;
        }
    }

    /**
     * The instant comes from the source server's dateFromJdbcTimestamp, and unlike fromDate no
     * toUtc is applied. Code 2 gives whole epoch seconds, so 1,500 ms becomes "1".
     */
    private String fromTimestamp(Timestamp srcVal, int targetType) throws Exception {
        Date utcDate = ((OracleSourceServer)source).dateFromJdbcTimestamp(srcVal);
        switch (targetType) {
            case 1:
                return target.getTimestampFormat().format(utcDate);
            case 2:
                return Long.toString(utcDate.getTime() / 1000);
            case 4:
                return target.getTimestampFormat().format(utcDate);
            case 7: {
                // With useImportSet the full timestamp format is used even for a date-only code,
                // so the time part is kept.
                SimpleDateFormat format = useImportSet ? target.getTimestampFormat() : target.getDateFormat();
                return format.format(utcDate);
            }
            case 8: {
                SimpleDateFormat format = useImportSet ? target.getTimestampFormat() : target.getTimeFormat();
                return format.format(utcDate);
            }
            default:
                throwUnsupported(srcVal.toString(), "DATE", targetType);
                return null;
        }
    }

    /**
     * Only codes 4 and 8 pass the Date through toUtc before formatting; codes 1, 2 and 7 use it as
     * received from the source server.
     */
    private String fromDate(Date utcDate, String sourceType, int targetType) throws Exception {
        switch (targetType) {
            case 1:
                return target.getTimestampFormat().format(utcDate);
            case 2:
                return Long.toString(utcDate.getTime() / 1000);
            case 4:
                return target.getTimestampFormat().format(toUtc(utcDate));
            case 7: {
                SimpleDateFormat format = useImportSet ? target.getTimestampFormat() : target.getDateFormat();
                return format.format(utcDate);
            }
            case 8: {
                SimpleDateFormat format = useImportSet ? target.getTimestampFormat() : target.getTimeFormat();
                return format.format(toUtc(utcDate));
            }
            default:
                throwUnsupported(utcDate.toString(), sourceType, targetType);
                return null;
        }
    }

    /**
     * Each Oracle timestamp variant is converted by the source server and then shares fromDate;
     * the string argument only labels error messages.
     */
    private String fromOracleTimestamp(TIMESTAMP srcVal, int targetType) throws Exception {
        Date utcDate = ((OracleSourceServer)source).dateFromTimestamp(srcVal);
        return fromDate(utcDate, "TIMESTAMP", targetType);
    }

    private String fromOracleTimestampTZ(TIMESTAMPTZ srcVal, int targetType) throws Exception {
        Date utcDate = ((OracleSourceServer)source).dateFromTimestampTz(srcVal);
        return fromDate(utcDate, "TIMESTAMPTZ", targetType);
    }

    private String fromOracleTimestampLTZ(TIMESTAMPLTZ srcVal, int targetType) throws Exception {
        Date utcDate = ((OracleSourceServer)source).dateFromTimestampLtz(srcVal);
        return fromDate(utcDate, "TIMESTAMPLTZ", targetType);
    }

    /**
     * Codes 2 and 13 both use the total seconds from OracleQueryBuilder; code 13 additionally
     * formats them with QueryCondition.formatInterval.
     */
    private String fromIntervalDS(INTERVALDS srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
                return srcVal.stringValue();
            case 2:
                return Long.toString(OracleQueryBuilder.intervalDsToSeconds(srcVal));
            case 13:
                long seconds = OracleQueryBuilder.intervalDsToSeconds(srcVal);
                return QueryCondition.formatInterval(seconds);
            default:
                throwUnsupported(srcVal.stringValue(), "VARCHAR", targetType);
                return null;
        }
    }

    /**
     * Code 2 gives the interval as a month count, and code 1 gives Oracle's own text form.
     */
    private String fromIntervalYM(INTERVALYM srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
                return srcVal.stringValue();
            case 2:
                return Long.toString(OracleQueryBuilder.intervalYmToMonths(srcVal));
            default:
                throwUnsupported(srcVal.stringValue(), "VARCHAR", targetType);
                return null;
        }
    }

    /**
     * A ROWID can only become its text form, under code 1; every other code throws.
     */
    private String fromRowId(ROWID srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
                return srcVal.stringValue();
            default:
                throwUnsupported(srcVal.stringValue(), "ROWID", targetType);
                return null;
        }
    }

    /**
     * Requires target to be a ServiceNowServer and returns its toLocalDate result for the given
     * instant.
     */
    private Date toUtc(Date utcDate) throws Exception {
        return ((ServiceNowServer)target).toLocalDate(utcDate);
    }
}
