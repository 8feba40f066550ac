/*
 * Converts SQL source values into strings for the target server, reusing DateSuffixConverter for
 * its useImportSet flag; some paths cast the target to ServiceNowServer. The field-based convert
 * switches on the java.sql.Types code. The assignment-based convert maps Assignment.DataType to a
 * target id and then switches on the value's class. Apart from null handling, paths end in a
 * private helper keyed by target id or in fail, which always throws. Dates all pass through
 * formatDate, which uses the target's formats and, when asked, its user time zone.
 */
package app.convert;

import schema.FieldDefinition;
import app.expr.Assignment;
import dbquery.QueryCondition;
import dbquery.Server;
import dbquery.ServiceNowServer;
import conversion.ConversionContext;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import microsoft.sql.DateTimeOffset;

public class SqlToStringTransformer extends DateSuffixConverter {

    public SqlToStringTransformer(ConversionContext context, Server.ImportMode importMode) throws Exception {
        super(context, importMode);
    }
    
    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetDataType) throws Exception {
        
        // A null value becomes an empty string here, whereas a field of SQL type NULL returns the
        // target's null value.
        if (srcValue == null)
            return "";
        if (sourceField == null)
            return stringToString(srcValue.toString(), targetDataType);

        switch (sourceField.getDataType()) {
            case Types.VARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
                return stringToString((String) srcValue, targetDataType);
            case Types.TINYINT:
            case Types.SMALLINT:
                return longToString(((Short) srcValue).longValue(), targetDataType);
            case Types.INTEGER:
                return longToString(((Integer) srcValue).longValue(), targetDataType);
            case Types.BIGINT:
                return longToString(((Long) srcValue).longValue(), targetDataType);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return decimalToString((BigDecimal) srcValue, targetDataType);
            case Types.DOUBLE:
            case Types.REAL:
                // BigDecimal.valueOf goes through Double.toString, so a double 0.1 stays 0.1.
                return decimalToString(BigDecimal.valueOf((Double)srcValue), targetDataType);
            case Types.DATE:
                // Field-based dates always ask for user time zone adjustment. For DATE and TIME,
                // useImportSet chooses between the timestamp format and the plain date or time
                // format.
                return formatDate((Date) srcValue, "DATE", targetDataType, useImportSet, true);
            case Types.BIT:
                return booleanToString((Boolean) srcValue, targetDataType);
            case Types.TIMESTAMP:
                return dateToString((Date) srcValue, targetDataType, true);
            case microsoft.sql.Types.DATETIMEOFFSET:
                return offsetDateToString((DateTimeOffset) srcValue, targetDataType, true);
			case Types.TIME:
                return timeToString((Date) srcValue, targetDataType, useImportSet, true);
            case Types.NULL:
                return target.getNullValue();
            default:
                break;
        }
        fail(srcValue.toString(), sourceField.getTypeName(), targetDataType);
        return null;
    }

    @Override
    public Object convert(Object srcValue, Assignment.DataType assDataType) throws Exception {
		
		// These ids follow this target's own numbering, not SqlToArTransformer's. STRING, SYSID,
		// SYSID_LIST and any unlisted type map to 1, which stringToString returns unchanged.
		int tgtDataTypeInt = 0;
		
        // map to the target's data type id
        switch (assDataType) {
			case BOOLEAN:		tgtDataTypeInt = 3;					break;	
			case CURRENCY:		tgtDataTypeInt = 12;				break;
			case DATE:			tgtDataTypeInt = 7;					break;
			case DECIMAL:		tgtDataTypeInt = 5;					break;
			case ENUM:			tgtDataTypeInt = 2;					break;
			case INTEGER:		tgtDataTypeInt = 2;					break;
			case NULL:			return target.getNullValue();
			case STRING:		tgtDataTypeInt = 1;					break;
			case SYSID:			tgtDataTypeInt = 1;					break;
			case SYSID_LIST:	tgtDataTypeInt = 1;					break;
			case TIME:			tgtDataTypeInt = 8;					break;
			case TIMESTAMP:		tgtDataTypeInt = 4;					break;
			default:			tgtDataTypeInt = 1;					break;
        }

        // Dispatch is on the runtime class; a Short or Double is not listed and is handled as text
        // via toString.
        if (srcValue == null) 
            return "";
        else if (srcValue instanceof String) 
			return stringToString((String)srcValue, tgtDataTypeInt);
        else if (srcValue instanceof Integer) 
			return longToString(((Integer)srcValue).longValue(), tgtDataTypeInt);
        else if (srcValue instanceof BigDecimal) 
			return decimalToString((BigDecimal)srcValue, tgtDataTypeInt);
        else if (srcValue instanceof Long) 
			return longToString((Long)srcValue, tgtDataTypeInt);
        else if (srcValue instanceof Boolean) 
			return booleanToString((Boolean)srcValue, tgtDataTypeInt);
        else if (srcValue instanceof Date) {
			// Assignment dates get no time zone adjustment, and ids 8 and 7 use the plain time or
			// date format; id 4 still uses the timestamp format, because dateToString forces it.
			switch (tgtDataTypeInt) {
				case 8:
					return timeToString((Date)srcValue, tgtDataTypeInt, false, false);
				case 4:	
					return dateToString((Date)srcValue, tgtDataTypeInt, false);
				case 7:	
				default:	
                    return formatDate((Date) srcValue, "DATE", tgtDataTypeInt, false, false);
			}			
		}
        else if (srcValue instanceof DateTimeOffset) 
			return offsetDateToString((DateTimeOffset)srcValue, tgtDataTypeInt, false);
		else 
			return stringToString(srcValue.toString(), tgtDataTypeInt);
    }

    /**
     * Ids 1, 9, 10, 11 and 14 pass the text through untouched. For 3 the ServiceNowServer target
     * must parse it as a boolean or fail throws; the original text, not the parsed result, is then
     * passed to QueryCondition.formatText.
     */
    private String stringToString(String srcVal, int targetType) throws Exception {
		
        switch (targetType) {
            case 1:
            case 9:
            case 10:
			case 11:
			case 14:
                return srcVal;
            case 3:	
					try {
						((ServiceNowServer)target).parseBooleanString(srcVal);
					} catch (ParseException pe) {
						fail(srcVal, "VARCHAR", targetType);
					}
                    return QueryCondition.formatText(srcVal); 
			case 13:
					return QueryCondition.formatText(srcVal);
            case 12:	
					return QueryCondition.formatCurrency(srcVal);
			default:
				break;
        }
        fail(srcVal, "VARCHAR", targetType);
        return null;
    }

    /**
     * %s prints the int target id in decimal, giving the same message text as the AR variant's %d.
     */
    private void fail(String sourceValue, String srcType, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported", sourceValue, srcType, targetType));
    }

    /**
     * For id 3 only the values 0 and 1 return; any other value reaches fail, which throws before
     * the return after it.
     */
    private String longToString(Long srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
			case 2:
			case 6:
            case 10:
                return Long.toString(srcVal);
            case 5:
                return String.format("%d", srcVal);
            case 12:
                // Currency is written as USD, a semicolon and two decimals, e.g. 5 becomes
                // USD;5.00.
                return String.format("%s;%.2f", "USD", srcVal.doubleValue());
			case 3: 
                switch (srcVal.intValue()) {
                    case 0: return "0";
                    case 1: return "1";
                    default:
                        fail(srcVal.toString(), "NUMERIC", targetType);
                        return QueryCondition.formatText(Long.toString(srcVal));
                }
            case 13:
                return QueryCondition.formatText(Long.toString(srcVal));
            default:
                fail(srcVal.toString(), "NUMERIC", targetType);
                return null;
        }
    }
    
    /**
     * Every accepted id yields "1" or "0".
     */
    private String booleanToString(Boolean srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
			case 2:
            case 3:
			case 6:
            case 10:
                return srcVal?"1":"0";
            default:
                break;
        }
        fail(srcVal.toString(), "BIT", targetType);
        return null;
    }

    /**
     * Timestamps always use the timestamp format; only the user time zone shift is optional.
     */
    private String dateToString(Date srcVal, int targetType, boolean adjustToUserTZ) throws Exception {
		return formatDate(srcVal, "TIMESTAMP", targetType, true, adjustToUserTZ);
    }

    private String timeToString(Date srcVal, int targetType, boolean useDateTimeFormat, boolean adjustToUserTZ) throws Exception {
		return formatDate(srcVal, "TIME", targetType, useDateTimeFormat, adjustToUserTZ);
    }
    
    private String decimalToString(BigDecimal srcVal, int targetType) throws Exception {
        switch (targetType) {
            case 1:
			case 5:
            case 10:
                return srcVal.toPlainString();
            case 2:
                return Integer.toString(srcVal.intValue());
            case 12:
                // Unlike longToString, %f prints six decimals, e.g. 2.5 gives USD;2.500000, and id
                // 6 gives 2.500000.
                return String.format("%s;%f", "USD", srcVal.doubleValue());
            case 6:
                return String.format("%f", srcVal.doubleValue());
            default:
                break;
        }
        fail(srcVal.toPlainString(), "DECIMAL", targetType);
        return null;
    }

    /**
     * Only ids 4 and 8 can shift to the user time zone; 1 and 2 ignore both flags, and 7 ignores
     * adjustToUserTZ. Id 2 yields whole epoch seconds, e.g. 1,500 ms gives 1.
     */
    private String formatDate(Date utcDate, String sourceType, int targetType, boolean useDateTimeFormat, boolean adjustToUserTZ) throws Exception {
		Date sourceDate;
		SimpleDateFormat format;
		
        switch (targetType) {
            case 1:
                return target.getTimestampFormat().format(utcDate);

            case 4:
                format = target.getTimestampFormat();
				sourceDate = adjustToUserTZ?toUserTimeZone(utcDate):utcDate;
                return format.format(sourceDate);
			
			case 2:
                return Long.toString(utcDate.getTime()/1000);
			
            case 7:
                sourceDate = utcDate;
				format = useDateTimeFormat?target.getTimestampFormat():target.getDateFormat();
				return format.format(sourceDate);
            
			case 8:
                // The remainder keeps only the milliseconds within the UTC day, before any shift:
                // one day plus 90 minutes leaves 5,400,000 ms, which is 01:30 on the epoch date.
                sourceDate = new Date(utcDate.getTime()%(24*60*60*1000)); //strip date part
				sourceDate = adjustToUserTZ?toUserTimeZone(sourceDate):sourceDate;
                format = useDateTimeFormat?target.getTimestampFormat():target.getTimeFormat();
                return format.format(sourceDate);
        }
        fail(utcDate.toString(), sourceType, targetType);
        return null;
    }
    
    private String offsetDateToString(DateTimeOffset offsetDate, int targetType, boolean adjustToUserTZ) throws Exception {
        return formatDate(offsetDate.getTimestamp(), "DATETIMEOFFSET", targetType, true, adjustToUserTZ);
    }

	/**
	 * Needs a ServiceNowServer target; with any other server the cast throws ClassCastException
	 * whenever a path asks for adjustment.
	 */
	private Date toUserTimeZone(Date utcDate) throws Exception {
		return ((ServiceNowServer)target).toUserTimeZone(utcDate);
	}
}
