/*
 * Turns AR System values into the texts a ServiceNow target field takes. The field path unwraps a
 * Value, then chooses a text form by the Java type of the inner value, using the target's date,
 * time and timestamp formats. The expression path formats dates by the assignment's data type.
 * Everything else goes through the field path with type code 1, or 3 for booleans.
 */
package app.convert;

import app.connection.Settings;
import app.expr.Assignment;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;
import conversion.ConversionContext;
import dbquery.Server;
import dbquery.ServiceNowServer;
import java.math.BigDecimal;
import java.util.Date;
import schema.FieldDefinition;

/**
 * Remedy to ServiceNow: AR values become the texts of the target field's type (ServiceNow type codes:
 * 1 string, 2 integer, 3 boolean, 4 date/time, 5 decimal, 6 float, 7 date, 8 time, 12 currency, ...).
 */
public class RemedyToStringTransformer extends DateSuffixConverter {

    public RemedyToStringTransformer(ConversionContext context, Server.ImportMode importMode) {
        super(context, importMode);
    }

    protected RemedyToStringTransformer(Server sourceServer, Server targetServer, Settings settings) {
        super(sourceServer, targetServer, settings);
    }

    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetDataType) throws Exception {
        // An AR Value is unwrapped so the checks below see the plain Java object. A null inner
        // value gives the target's null value.
        Object v = srcValue instanceof Value ? ((Value) srcValue).getValue() : srcValue;
        if (v == null) {
            return target.getNullValue();
        } else if (v instanceof Timestamp) {
            // A timestamp follows the target field's type through formatDate. A date-only value
            // always uses the target's date format.
            return formatDate(((Timestamp) v).toDate(), targetDataType);
        } else if (v instanceof DateInfo) {
            return target.getDateFormat().format(java.sql.Date.valueOf(((DateInfo) v).toLocalDate()));
        } else if (v instanceof Time) {
            // The value is taken as seconds: 3725 gives "01:02:05".
            long s = ((Time) v).getValue();
            return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        } else if (v instanceof CurrencyValue) {
            CurrencyValue c = (CurrencyValue) v;
            // Written as code;amount, for example USD;12.50. toPlainString keeps the amount out of
            // exponent form.
            return String.format("%s;%s", c.getCurrencyCode(), c.getValue().toPlainString());
        } else if (v instanceof DiaryListValue) {
            StringBuilder text = new StringBuilder();
            for (DiaryItem item : (DiaryListValue) v) {
                // Each diary item becomes a header line with its time and user, then its text and
                // a blank line. The final trim drops the trailing line breaks.
                text.append(String.format("%s - %s%n%s%n%n", ServiceNowServer.DATE_TIME_FORMAT.format(item.getTimestamp().toDate()),
                        item.getUser(), item.getText()));
            }
            return text.toString().trim();
        } else if (v instanceof Double) {
            // Going through BigDecimal avoids the exponent form of Double.toString: 1.0E7 gives
            // "10000000".
            return BigDecimal.valueOf((Double) v).toPlainString();
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        } else if (targetDataType == 3 && v instanceof Integer) {
            return ((Integer) v) == 0 ? "0" : "1";
        }
        return v.toString();
    }

    /**
     * Code 7 uses the date format, 8 the time format, and 2 epoch seconds (1500 ms gives "1"). Any
     * other code uses the timestamp format.
     */
    private String formatDate(Date date, int targetDataType) {
        switch (targetDataType) {
            case 7:
                return target.getDateFormat().format(date);
            case 8:
                return target.getTimeFormat().format(date);
            case 2:
                return Long.toString(date.getTime() / 1000L);
            default:
                return target.getTimestampFormat().format(date);
        }
    }

    @Override
    public Object convert(Object srcValue, Assignment.DataType assignmentDataType) throws Exception {
        if (srcValue instanceof Date) {
            // DATE maps to code 7 and TIME to 8; any other type uses the timestamp code 4.
            return formatDate((Date) srcValue, assignmentDataType == Assignment.DataType.DATE ? 7
                    : assignmentDataType == Assignment.DataType.TIME ? 8 : 4);
        }
        return convert(null, srcValue, null, assignmentDataType == Assignment.DataType.BOOLEAN ? 3 : 1);
    }
}
