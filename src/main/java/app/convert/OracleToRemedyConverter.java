/*
 * Turns values read from an Oracle source into Remedy API Value objects for a numeric target type
 * code. There are two entry points. One dispatches on the JDBC type recorded in the source
 * FieldDefinition. The other maps an Assignment data type to a code and then dispatches on the
 * value's runtime class. Both reach per-source-type helpers that switch on the code and either
 * build a Value or throw through throwUnsupported. Date helpers expect source to be an
 * OracleSourceServer or SqlServer, and long-text paths check the settings' import mode before
 * casting target to ApiServer.
 */
package app.convert;

import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Value;

import dbquery.ApiServer;
import dbquery.CurrencyFormat;
import dbquery.Server.ImportMode;
import dbquery.OracleQueryBuilder;
import dbquery.OracleSourceServer;
import dbquery.SqlServer;

import app.expr.Assignment;
import schema.FieldDefinition;
import util.Constants;
import conversion.ConversionContext;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.ROWID;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.jdbc.OracleTypes;

public class OracleToRemedyConverter extends DataTransformer {

    /**
     * Hands the context's source server, target server and settings to the superclass; the helpers
     * below read them back through the inherited source, target and settings fields.
     */
    public OracleToRemedyConverter(ConversionContext context) throws Exception {
        super(context.getSourceServer(), context.getTargetServer(), context.getConfiguration().getSettings());
    }

    /**
     * A null value becomes the target's null value, and a missing field definition falls back to
     * converting toString() as text. Otherwise the JDBC type code picks the helper. Each cast
     * assumes the driver delivered the matching Java class, so a mismatch fails with
     * ClassCastException rather than an unsupported-conversion message.
     */
    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetDataType) throws Exception {
        if (srcValue == null)
            return target.getNullValue();

        if (sourceField == null)
            return fromString(srcValue.toString(), targetDataType);

        switch (sourceField.getDataType()) {
            // Both java.sql.Timestamp and oracle.sql.TIMESTAMP are accepted here; the JDBC class
            // is shifted with toUtc, and the Oracle class is converted by the source server.
            case Types.TIMESTAMP:
                if (srcValue instanceof Timestamp)
                    return fromTimestamp((Timestamp) srcValue, targetDataType);
                else
                    return fromOracleTimestamp((TIMESTAMP) srcValue, targetDataType);
            case OracleTypes.BINARY_DOUBLE:
                return fromDouble((Double) srcValue, targetDataType);
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.NCHAR:
                return fromString((String) srcValue, targetDataType);
            case Types.NUMERIC:
                return fromDecimal((BigDecimal) srcValue, targetDataType);
            // INTEGER columns are still read as BigDecimal, so only the helper differs from
            // NUMERIC.
            case Types.INTEGER:
                return fromInteger((BigDecimal) srcValue, targetDataType);
            case Types.CLOB:
                return fromClob((Clob) srcValue, targetDataType);
            case Types.NCLOB:
                return fromNClob((NClob) srcValue, targetDataType);
            case OracleTypes.TIMESTAMPTZ:
                return fromOracleTimestampTZ((TIMESTAMPTZ) srcValue, targetDataType);
            case OracleTypes.TIMESTAMPLTZ:
                return fromOracleTimestampLTZ((TIMESTAMPLTZ) srcValue, targetDataType);
            case OracleTypes.ROWID:
                return fromRowId((ROWID) srcValue, targetDataType);
            case OracleTypes.INTERVALDS:
                return fromIntervalDS((INTERVALDS) srcValue, targetDataType);
            case OracleTypes.INTERVALYM:
                return fromIntervalYM((INTERVALYM) srcValue, targetDataType);
            case Types.NULL:
                return target.getNullValue();
            // throwUnsupported always throws, so the return below only satisfies the compiler.
            default:
                throwUnsupported(srcValue.toString(), sourceField.getTypeName(), targetDataType);
                return null;
        }
    }

    /**
     * Unlike the other overload, the null check runs before the type mapping. BOOLEAN shares code
     * 2 with INTEGER, and STRING, SYSID and SYSID_LIST all share code 4. For example, CURRENCY
     * with BigDecimal 12.5 maps to 12 and ends in CurrencyFormat.format(12.5).
     */
    @Override
    public Object convert(Object srcValue, Assignment.DataType assDataType) throws Exception {
        int targetTypeCode = 0;
        if (srcValue == null)
            return target.getNullValue();
        // map the assignment type to a Remedy data type code
        switch (assDataType) {
            case STRING:    targetTypeCode = 4;     break;
            case DECIMAL:   targetTypeCode = 10;    break;
            case INTEGER:   targetTypeCode = 2;     break;
            case BOOLEAN:   targetTypeCode = 2;     break;
            case TIMESTAMP: targetTypeCode = 7;     break;
            case DATE:      targetTypeCode = 13;    break;
            case TIME:      targetTypeCode = 14;    break;
            case CURRENCY:  targetTypeCode = 12;    break;
            case ENUM:      targetTypeCode = 6;     break;
            case SYSID_LIST:targetTypeCode = 4;     break;
            case SYSID:     targetTypeCode = 4;     break;
            case NULL:      return target.getNullValue();
            default:        targetTypeCode = 4;     break;
        }

        // The checks run in order, and anything unmatched is converted from its toString() text.
        // Because java.sql.NClob extends Clob, an NClob value is taken by the Clob branch.
        if (srcValue instanceof String)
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
     * Codes 2 and 6 truncate through intValue, so 3.9 becomes 3 and values outside the int range
     * wrap. Code 10 keeps the BigDecimal exact. Code 4 goes through double, so BigDecimal 100
     * becomes "100.0".
     */
    private Value fromDecimal(BigDecimal srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 2:
            case 6:
                return new Value(srcVal.intValue());
            case 3:
                return new Value(srcVal.doubleValue());
            case 10:
                return new Value(srcVal);
            case 12:
                return new Value(CurrencyFormat.format(srcVal.doubleValue()));
            case 4:
                return new Value(Double.toString(srcVal.doubleValue()));
            default:
                throwUnsupported(srcVal.toPlainString(), "NUMERIC", targetType);
                return null;
        }
    }

    /**
     * Matches fromDecimal except for code 4, which prints the int value: 100 becomes "100", with
     * no ".0".
     */
    private Value fromInteger(BigDecimal srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 2:
            case 6:
                return new Value(srcVal.intValue());
            case 3:
                return new Value(srcVal.doubleValue());
            case 10:
                return new Value(srcVal);
            case 12:
                return new Value(CurrencyFormat.format(srcVal.doubleValue()));
            case 4:
                return new Value(Integer.toString(srcVal.intValue()));
            default:
                throwUnsupported(srcVal.toPlainString(), "INTEGER", targetType);
                return null;
        }
    }

    /**
     * Code 10 passes a double rather than a BigDecimal. Code 6 is not accepted here, so it throws.
     */
    private Value fromDouble(Double srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 2:
                return new Value(srcVal.intValue());
            case 3:
                return new Value(srcVal.doubleValue());
            case 10:
                return new Value(srcVal.doubleValue());
            case 12:
                return new Value(CurrencyFormat.format(srcVal));
            case 4:
                return new Value(srcVal.toString());
            default:
                throwUnsupported(srcVal.toString(), "BINARY DOUBLE", targetType);
                return null;
        }
    }

    /**
     * Only codes 4, 12 and 5 succeed; numeric and date codes throw, since a string is never parsed
     * into them.
     */
    private Value fromString(String srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                 return new Value(srcVal);
            case 12:
                return new Value(CurrencyFormat.format(srcVal));
            case 5:
                // In MERGE mode the text is passed through the target's mergeText, which requires
                // target to be an ApiServer; otherwise the raw text is stored.
                if (settings.getServerType() == ImportMode.MERGE)
                    return new Value(((ApiServer)target).mergeText(srcVal));
                else
                    return new Value(srcVal);
            default:
                throwUnsupported(srcVal, "VARCHAR", targetType);
                return null;
        }
    }

    /**
     * getSubString positions are 1-based, so (1, length) reads the whole CLOB into one String. The
     * error message uses a fixed label instead of the content.
     */
    private Value fromClob(Clob srcVal, int targetType) throws Exception {
        String content;
        switch (targetType) {
            case 4:
                return new Value(srcVal.getSubString(1, (int) srcVal.length()));
            case 5:
                content = srcVal.getSubString(1, (int) srcVal.length());
                if (settings.getServerType() == ImportMode.MERGE)
                    return new Value(((ApiServer)target).mergeText(content));
                else
                    return new Value(content);
            default:
                throwUnsupported("Clob Value", "CLOB", targetType);
                return null;
        }
    }

    /**
     * Behaves like fromClob for the NClob interface.
     */
    private Value fromNClob(NClob srcVal, int targetType) throws Exception {
        String content;
        switch (targetType) {
            case 4:
                return new Value(srcVal.getSubString(1, (int) srcVal.length()));
            case 5:
                content = srcVal.getSubString(1, (int) srcVal.length());
                if (settings.getServerType() == ImportMode.MERGE)
                    return new Value(((ApiServer)target).mergeText(content));
                else
                    return new Value(content);
            default:
                throwUnsupported("NClob Value", "NCLOB", targetType);
                return null;
        }
    }

    /**
     * The instant is first shifted through toUtc. Code 13 counts whole days since the epoch
     * (milliseconds divided by 86400000) and adds 2440588. For example, 86,400,000 ms gives day 1
     * and DateInfo 2440589. Code 14 keeps seconds into the day: 90,061,000 ms leaves 3,661,000 ms,
     * which is 3661 seconds.
     */
    private Value fromTimestamp(Timestamp srcVal, int targetType) throws Exception {
        Date utcDate = toUtc(new Date(srcVal.getTime()));
        switch (targetType) {
            case 4:
                return new Value(target.getTimestampFormat().format(toUtc( new Date(srcVal.getTime()))));
            case 7:
                return new Value(new com.bmc.arsys.api.Timestamp(utcDate));
            case 13:
                int julianDate = (int)((utcDate.getTime() / 86400000) + 2440588);
                return new Value(new DateInfo(julianDate));
            case 14:
                Time timeValue = new Time( (utcDate.getTime() % 86400000) / 1000 );
                return new Value(timeValue);
            default:
                throwUnsupported(srcVal.toString(), "DATE", targetType);
                return null;
        }
    }

    /**
     * Receives a Date already converted by the source server, so unlike fromTimestamp no toUtc is
     * applied. For code 7 the Timestamp is built from epoch seconds rather than from the Date.
     */
    private Value fromDate(Date utcDate, String sourceType, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(target.getTimestampFormat().format(utcDate));
            case 7:
                return new Value(new com.bmc.arsys.api.Timestamp(utcDate.getTime()/1000));
            case 13:
                int julianDate = (int)((utcDate.getTime() / 86400000) + 2440588);
                return new Value(new DateInfo(julianDate));
            case 14:
                Time timeValue = new Time( (utcDate.getTime() % 86400000) / 1000 );
                return new Value(timeValue);
            default:
                throwUnsupported(utcDate.toString(), sourceType, targetType);
                return null;
        }
    }

    /**
     * Each Oracle timestamp variant is converted to a Date by the source server and then shares
     * fromDate; the string argument only labels error messages.
     */
    private Value fromOracleTimestamp(TIMESTAMP srcVal, int targetType) throws Exception {
        Date utcDate = ((OracleSourceServer)source).dateFromTimestamp(srcVal);
        return fromDate(utcDate, "Timestamp", targetType);
    }

    private Value fromOracleTimestampTZ(TIMESTAMPTZ srcVal, int targetType) throws Exception {
        Date utcDate = ((OracleSourceServer)source).dateFromTimestampTz(srcVal);
        return fromDate(utcDate, "TimestampTZ", targetType);
    }

    private Value fromOracleTimestampLTZ(TIMESTAMPLTZ srcVal, int targetType) throws Exception {
        Date utcDate = ((OracleSourceServer)source).dateFromTimestampLtz(srcVal);
        return fromDate(utcDate, "TimestampLTZ", targetType);
    }

    /**
     * Code 2 takes the total seconds from OracleQueryBuilder and narrows them to int. Code 4 keeps
     * Oracle's own text form of the interval.
     */
    private Value fromIntervalDS(INTERVALDS srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(srcVal.stringValue());
            case 2:
                long seconds = OracleQueryBuilder.intervalDsToSeconds(srcVal);
                return new Value((int)seconds);
            default:
                throwUnsupported(srcVal.stringValue(), "VARCHAR", targetType);
                return null;
        }
    }

    /**
     * Code 2 stores the interval as a month count narrowed to int.
     */
    private Value fromIntervalYM(INTERVALYM srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(srcVal.stringValue());
            case 2:
                return new Value((int)OracleQueryBuilder.intervalYmToMonths(srcVal));
            default:
                throwUnsupported(srcVal.stringValue(), "VARCHAR", targetType);
                return null;
        }
    }

    /**
     * A ROWID can only become its text form; every other code throws.
     */
    private Value fromRowId(ROWID srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(srcVal.stringValue());
            default:
                throwUnsupported(srcVal.stringValue(), "ROWID", targetType);
                return null;
        }
    }

    /**
     * Requires source to be a SqlServer and returns whatever toServerDate produces for the
     * instant.
     */
    private Date toUtc(Date date) throws Exception {
        return ((SqlServer)source).toServerDate(date);
    }

    /**
     * %.20s keeps at most 20 characters of the value, so long text cannot flood the message. For
     * example: "[abc] NUMERIC to 7 conversion is unsupported".
     */
    private void throwUnsupported(String sourceValue, String srcType, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] %s to %d conversion is unsupported",
                sourceValue, srcType, targetType));
    }

}
