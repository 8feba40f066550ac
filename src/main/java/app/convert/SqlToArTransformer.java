/*
 * Converts values read from a JDBC SQL source into com.bmc.arsys.api Value objects for the target
 * server. The field-based convert dispatches on the java.sql.Types code of the source field. The
 * assignment-based convert first maps the Assignment.DataType to a target type id and then
 * dispatches on the value's Java class. Apart from null handling, both routes end in a private
 * helper that switches on the target type id and calls fail, which always throws, for any pairing
 * it does not handle. Every date-like input funnels through dateToValue.
 */
package app.convert;

import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import schema.FieldDefinition;
import app.expr.Assignment;
import dbquery.ApiServer;
import dbquery.CurrencyFormat;
import dbquery.Server;
import conversion.ConversionContext;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import microsoft.sql.DateTimeOffset;

public class SqlToArTransformer extends DataTransformer {

    /**
     * importMode is not kept; stringToValue reads the mode from settings.getServerType() instead.
     */
    public SqlToArTransformer(ConversionContext context, Server.ImportMode importMode) throws Exception {
        super(context.getSourceServer(), context.getTargetServer(), context.getConfiguration().getSettings());
    }
    
    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetDataType) throws Exception {
        
        // A null value returns before the field is inspected, so it succeeds whatever the field's
        // SQL type.
        if (srcValue == null)
            return target.getNullValue();
        // Without field metadata the value is handled as text via toString, so it can only succeed
        // for the ids stringToValue accepts (4, 5 and 12).
        if (sourceField == null)
            return stringToValue(srcValue.toString(), targetDataType);

        // The casts assume the driver returned the usual Java class for each SQL type, for example
        // Short for TINYINT and SMALLINT; any other class raises ClassCastException instead of the
        // fail message.
        switch (sourceField.getDataType()) {
            case Types.VARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
                return stringToValue((String) srcValue, targetDataType);
            case Types.TINYINT:
            case Types.SMALLINT:
                return longToValue(((Short) srcValue).longValue(), targetDataType);
            case Types.INTEGER:
                return longToValue(((Integer) srcValue).longValue(), targetDataType);
            case Types.BIGINT:
                return longToValue(((Long) srcValue).longValue(), targetDataType);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return decimalToValue((BigDecimal) srcValue, targetDataType);
            case Types.DOUBLE:
            case Types.REAL:
                // Floating values go through their decimal string form, so a double 0.1 becomes
                // BigDecimal 0.1 rather than the long binary expansion new BigDecimal(double)
                // would give.
                return decimalToValue(new BigDecimal(srcValue.toString()), targetDataType);
            case Types.DATE:
                return dateToValue((Date) srcValue, "DATE", targetDataType);
            case Types.BIT:
                return booleanToValue((Boolean) srcValue, targetDataType);
            case Types.TIMESTAMP:
                return timestampToValue((Date) srcValue, targetDataType);
            // DATETIMEOFFSET is the Microsoft JDBC driver's own type code, outside java.sql.Types.
            case microsoft.sql.Types.DATETIMEOFFSET:
                return offsetDateToValue((DateTimeOffset) srcValue, targetDataType);
            case Types.TIME:
                return timeToValue((Date) srcValue, targetDataType);
            case Types.NULL:
                return target.getNullValue();
            default:
                break;
        }
        // fail always throws; the return null only satisfies the compiler.
        fail(srcValue.toString(), sourceField.getTypeName(), targetDataType);
        return null;
    }

    @Override
    public Object convert(Object srcValue, Assignment.DataType assDataType) throws Exception {
		
		// The mapped ids are the ones the helpers below switch on. STRING, SYSID, SYSID_LIST and
		// any unlisted type map to 4, which stringToValue wraps unchanged. BOOLEAN and INTEGER
		// share 2.
		int tgtDataTypeInt = 0;
		
        // map to the target's data type id
        switch (assDataType) {
            case BOOLEAN:		tgtDataTypeInt = 2;							break;
            case CURRENCY:		tgtDataTypeInt = 12;						break;
            case DATE:			tgtDataTypeInt = 13;						break;
            case DECIMAL:		tgtDataTypeInt = 10;						break;
            case ENUM:			tgtDataTypeInt = 6;							break;
            case INTEGER:		tgtDataTypeInt = 2;							break;
            // NULL returns the target's null marker before srcValue is examined, so even a
            // non-null value is discarded for this assignment type.
            case NULL:			return target.getNullValue();												
            case STRING:		tgtDataTypeInt = 4;							break;
            case SYSID:			tgtDataTypeInt = 4;							break;
            case SYSID_LIST:	tgtDataTypeInt = 4;							break;
            case TIME:			tgtDataTypeInt = 14;						break;
            case TIMESTAMP:		tgtDataTypeInt = 7;							break;
            default:			tgtDataTypeInt = 4;							break;
        }

        // Dispatch is on the value's runtime class; a class not listed, such as Double, falls to
        // the final branch and is converted through toString.
        if (srcValue == null) {
            return target.getNullValue();
        }
        else if (srcValue instanceof String) {
			return stringToValue((String)srcValue, tgtDataTypeInt);
        }
        else if (srcValue instanceof BigDecimal) {
			return decimalToValue((BigDecimal)srcValue, tgtDataTypeInt);
        }
        else if (srcValue instanceof Long) {
			return longToValue((Long)srcValue, tgtDataTypeInt);
        }
        else if (srcValue instanceof Integer) {
			return longToValue(((Integer)srcValue).longValue(), tgtDataTypeInt);
        }
        else if (srcValue instanceof Short) {
			return longToValue(((Short)srcValue).longValue(), tgtDataTypeInt);
        }
        else if (srcValue instanceof Boolean) {
			return booleanToValue((Boolean)srcValue, tgtDataTypeInt);
        }
        else if (srcValue instanceof Date) {
            // Each branch calls dateToValue with the same id; they differ only in the type name
            // that would appear in a failure message.
            switch (tgtDataTypeInt) {
                case 7:
                    return timestampToValue((Date) srcValue, tgtDataTypeInt);
                case 14:
                    return timeToValue((Date) srcValue, tgtDataTypeInt);
                case 13:
                default:
                    return dateToValue((Date) srcValue, "DATE", tgtDataTypeInt);
            }
		}
        else if (srcValue instanceof DateTimeOffset)
			return offsetDateToValue((DateTimeOffset)srcValue, tgtDataTypeInt);
		else 
			return stringToValue(srcValue.toString(), tgtDataTypeInt);
    }

    /**
     * Ids 2 and 6 narrow with intValue, so a long beyond int range wraps, e.g. 4294967297 becomes
     * 1; id 10 keeps the exact value as a BigDecimal.
     */
    private Value longToValue(Long srcVal, int targetType) throws Exception {
        switch (targetType) {
			case 10:
				return new Value(new BigDecimal(srcVal));
			case 4:
				return new Value(Long.toString(srcVal));
            case 12:
				return new Value(CurrencyFormat.format(srcVal.doubleValue()));
            case 2:
			case 6:
                return new Value(srcVal.intValue());
            case 3:
                return new Value(srcVal.doubleValue());
            default:
                break;
        }
        fail(srcVal.toString(), "INTEGER", targetType);
        return null;
    }

    /**
     * Text is accepted only for ids 4, 5 and 12. For 5 in MERGE mode the target is cast to
     * ApiServer and the text passes through its mergeText.
     */
    private Value stringToValue(String srcVal, int targetType) throws Exception {
        switch (targetType) {
			
			case 4:
                return new Value(srcVal);
			
            case 5:
				if (settings.getServerType()==Server.ImportMode.MERGE)
					return new Value(((ApiServer)target).mergeText(srcVal));
				else 
					return new Value(srcVal);
				
            case 12:
                return new Value(CurrencyFormat.format(srcVal));
            default:
                break;
        }
        fail(srcVal, "VARCHAR", targetType);
        return null;
    }
    
    /**
     * true becomes "1" or 1 and false "0" or 0, depending on whether the target id takes a string
     * or an integer.
     */
    private Value booleanToValue(Boolean srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 4:
				return new Value(srcVal?"1":"0");
            case 2:
			case 6:
				return new Value(srcVal?1:0);
            default:
                break;
        }
        fail(srcVal.toString(), "BIT", targetType);
        return null;
    }

    /**
     * The Date is taken as milliseconds since the epoch in UTC: id 7 gets whole seconds, 14 the
     * seconds within the day, 13 whole days plus 2440588. Example: 91,800,000 ms (one day and 90
     * minutes) gives Timestamp 91800, Time 5400 and DateInfo 2440589.
     */
    private Value dateToValue(Date utcDate, String sourceType, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(target.getTimestampFormat().format(utcDate));
            case 7:
                return new Value(new Timestamp(utcDate.getTime() / 1000));
            case 14:
                return new Value(new Time(utcDate.getTime() % (24 * 60 * 60 * 1000) / 1000));
            case 13:
                return new Value(new DateInfo((int)(utcDate.getTime()/(24*60*60*1000)+2440588)));
        }
        fail(utcDate.toString(), sourceType, targetType);
        return null;
    }
    
    private Value timestampToValue(Date utcDate, int targetType) throws Exception {
        return dateToValue(utcDate, "TIMESTAMP", targetType);
    }
    
    private Value timeToValue(Date utcDate, int targetType) throws Exception {
        return dateToValue(utcDate, "TIME", targetType);
    }
    
    /**
     * Integer ids truncate the fraction through intValue, e.g. 12.9 becomes 12; id 4 uses
     * toPlainString, so 1E+3 is written 1000 rather than in exponent form.
     */
    private Value decimalToValue(BigDecimal srcVal, int targetType) throws Exception {
        switch (targetType) {
			case 10:
				return new Value(srcVal);
            case 4:
                return new Value(srcVal.toPlainString());
            case 2:
			case 6:
				return new Value(srcVal.intValue());
            case 12:
                return new Value(CurrencyFormat.format(srcVal.doubleValue()));
            case 3:
                return new Value(srcVal.doubleValue());
            default:
                break;
        }
        fail(srcVal.toPlainString(), "DECIMAL", targetType);
        return null;
    }
    
    private Value offsetDateToValue(DateTimeOffset offsetDate, int targetType) throws Exception {
        // Only the Timestamp instant is passed on, so the value's own offset plays no further
        // part.
        return dateToValue(offsetDate.getTimestamp(), "DATETIMEOFFSET", targetType);
	}
	    
    /**
     * %.20s keeps at most the first 20 characters of the value, so long text cannot bloat the
     * message.
     */
    private void fail(String sourceValue, String srcType, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] %s to %d conversion is unsupported", sourceValue, srcType, targetType));
    }
}
