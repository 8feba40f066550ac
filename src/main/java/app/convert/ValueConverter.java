/*
 * Turns source values into Value objects of the com.bmc.arsys.api library for an API target. The
 * first convert treats null and server-flagged null text as an empty Value, then chooses a helper
 * by the source field's type code. Each helper chooses a Value form by the target type code and
 * hands unmatched pairs to throwUnsupported, which always throws. The second convert maps an
 * assignment data type onto the same helpers with fixed source and target codes. Journal entry
 * lists are either flattened into text or rebuilt as a diary list by the two public static
 * helpers, which keep no state.
 */
package app.convert;

import app.connection.Settings;

import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import dbquery.ApiServer;
import dbquery.Server;
import dbquery.ServiceNowServer;

import app.expr.Assignment;

import schema.FieldDefinition;

import conversion.ConversionContext;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Target types passed to the conversion methods are data type codes as resolved by {@link DataType#toDataType(int)}.
 */
public class ValueConverter extends DataTransformer {
    public ValueConverter(ConversionContext context) {
        super(context.getSourceServer(), context.getTargetServer(), context.getConfiguration().getSettings());
    }

    protected ValueConverter(Server sourceServer, Server targetServer, Settings settings) {
        super(sourceServer, targetServer, settings);
    }

    @Override
    public Object convert(String sourceEntryID, Object srcValue, FieldDefinition sourceField, int targetDataType) throws Exception {
        // Only String values are checked with isNullValue; a non-String, non-null value goes on to
        // the switch.
        if (srcValue == null || (srcValue instanceof String && source.isNullValue(srcValue)))
            return new Value();

        if (sourceField == null) {
            // Without a field definition the value is handled as text with source code 1, so a
            // non-String value fails the cast.
            return toTextValue((String) srcValue, 1, targetDataType);
        }

        // Cases are the source field's data type codes
        switch (sourceField.getDataType()) {
            case 1:
                return toTextValue((String)srcValue, sourceField.getDataType(), targetDataType);

            case 2:
                return toNumberValue((String)srcValue, sourceField.getDataType(), targetDataType);

            case 5:
            case 6:
                return toDecimalValue((String)srcValue, sourceField.getDataType(), targetDataType);

            case 4:
                return toDateTimeValue((String)srcValue, sourceField.getDataType(), targetDataType);

            case 12:
                return toCurrencyValue((String)srcValue, sourceField.getDataType(), targetDataType);

            case 3:
                return toBooleanValue((String)srcValue, sourceField.getDataType(), targetDataType);

            case 7:
                return toDateValue((String)srcValue, sourceField.getDataType(), targetDataType);

            case 8:
                return toTimeValue((String)srcValue, sourceField.getDataType(), targetDataType);

            case 13:
                return toTimeSeconds((String)srcValue, sourceField.getDataType(), targetDataType);

            case 9:
            case 14:
                return toPlainString((String) srcValue, sourceField.getDataType(), targetDataType);

            case 10:
                return toRawString((String)srcValue, sourceField.getDataType(), targetDataType);

            case 11:
                // The unchecked cast assumes code 11 values arrive as a list of journal entries.
                return toDiaryListValue((List<ServiceNowServer.JournalEntry>)srcValue, sourceField.getDataType(), targetDataType);

            default:
        }

        // Reached for any type code without a case; the return below only satisfies the compiler.
        throwUnsupported(srcValue.toString(), sourceField.getDataType(), targetDataType);
        return null;
    }

    private void throwUnsupported(String sourceValue, int srcType, int targetType) throws Exception {
        // The target code is named through DataType.toDataType and the source code through the
        // source server's getBaseTypeName, and %.20s cuts the value to 20 characters.
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported", sourceValue, ((ServiceNowServer)source).getBaseTypeName(srcType), DataType.toDataType(targetType).toString()));
    }

    private Value toNumberValue(String srcVal, int srcType, int targetType) throws Exception {
        switch (targetType) {
            case 2:
            case 6:
                // Integer.parseInt accepts only whole numbers, so 3.5 throws NumberFormatException
                // here, while target 3 accepts it.
                return new Value(Integer.parseInt(srcVal));

            case 3:
                return new Value(Double.parseDouble(srcVal));

            case 4:
                return new Value(srcVal);

            case 10:
                return new Value(new BigDecimal(srcVal));
        }

        throwUnsupported(srcVal, srcType, targetType);
        return null;
    }

    private Value toDecimalValue(String srcVal, int srcType, int targetType) throws Exception {
        switch (targetType) {
            case 2:
                // intValue drops the fraction, so 7.9 becomes 7.
                return new Value(new BigDecimal(srcVal).intValue());

            case 3:
                return new Value(new BigDecimal(srcVal).doubleValue());

            case 4:
                return new Value(srcVal);

            case 10:
                return new Value(new BigDecimal(srcVal));
        }

        throwUnsupported(srcVal, srcType, targetType);
        return null;
    }

    private Value toBooleanValue(String srcVal, int srcType, int targetType) throws Exception {
        switch (targetType) {
            case 2:
                return new Value(Integer.parseInt(srcVal));

            case 4:
                // The text target maps exactly 1 to True and anything else, including true or 0,
                // to False; target 2 instead parses the text as an integer.
                switch (srcVal) {
                    case "1":
                        return new Value("True");
                    default:
                        return new Value("False");
                }
        }

        throwUnsupported(srcVal, srcType, targetType);
        return null;
    }

    private Value toCurrencyValue(String srcVal, int srcType, int targetType) throws Exception {
        // The value is split on semicolons. With two pieces the first is the currency code and the
        // second the amount, so USD;12.50 gives 12.50 and USD. Any other piece count takes the
        // first piece as the amount with an empty code.
        String[] str = srcVal.split("\\;");
        BigDecimal d;
        String code;
        if (str.length == 2) {
            d = new BigDecimal(str[1]);
            code = str[0];
        } else {
            d = new BigDecimal(str[0]);
            code = "";
        }
        switch (targetType) {
            case 2:
                return new Value(d.intValue());

            case 3:
                return new Value(d.doubleValue());

            case 4:
                // The space is added only when a code exists, so the text is 12.50 USD or just
                // 12.50.
                return new Value(String.format("%s%s%s", d.toString(), code.isEmpty() ? "" : " ", code));

            case 10:
                return new Value(d);

            case 12:
                // Only amount and code are filled; the remaining two constructor arguments are
                // null.
                return new Value(new CurrencyValue(d, code, null, null));
        }

        throwUnsupported(srcVal, srcType, targetType);
        return null;
    }

    private Value toDateValue(String srcVal, int srcDataType, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(srcVal);

            case 7:
                    return new Value(new Timestamp(ServiceNowServer.DATE_FORMAT.parse(srcVal)));

            case 13:
                // LocalDate.parse expects ISO year-month-day text and builds the DateInfo from its
                // fields with no time zone involved, unlike target 7, which parses with the date
                // format.
                LocalDate d = LocalDate.parse(srcVal);
                return new Value(new DateInfo(d.getYear(), d.getMonthValue(), d.getDayOfMonth()));
        }

        throwUnsupported(srcVal, srcDataType, targetType);
        return null;
    }

    private Value toDateTimeValue(String srcVal, int srcDataType, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(srcVal);

            case 7:
                return new Value(new Timestamp(ServiceNowServer.DATE_TIME_FORMAT.parse(srcVal)));

            case 13:
                Date d = ServiceNowServer.DATE_TIME_FORMAT.parse(srcVal);
                // Whole days since the epoch plus 2440588: a value of 90,061,000 ms is 1 day,
                // giving 2440589, and integer division drops the time of day.
                return new Value(new DateInfo((int)(d.getTime() / (24 * 60 * 60 * 1000) + 2440588)));

            case 14:
                d = ServiceNowServer.DATE_TIME_FORMAT.parse(srcVal);
                // Milliseconds modulo one day give the time of day, then division by 1000 gives
                // seconds: 90,061,000 ms leaves 3,661,000, so 3661 seconds.
                return new Value(new Time(d.getTime() % (24 * 60 * 60 * 1000) / 1000L));
        }

        throwUnsupported(srcVal, srcDataType, targetType);
        return null;
    }

    private Value toTimeValue(String srcVal, int srcDataType, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(srcVal);

            case 14:
                Date d = ServiceNowServer.DATE_TIME_FORMAT.parse(srcVal);
                // Unlike the time-of-day branch of toDateTimeValue, the whole epoch seconds are
                // passed to Time without removing full days.
                return new Value(new Time(d.getTime() / 1000L));
        }

        throwUnsupported(srcVal, srcDataType, targetType);
        return null;
    }

    private Value toTimeSeconds(String srcVal, int srcDataType, int targetType) throws Exception {
        switch (targetType) {
            case 2:
                Date d = ServiceNowServer.DATE_TIME_FORMAT.parse(srcVal);
                // Epoch seconds cast to int; values outside int range keep only the low 32 bits.
                return new Value((int) (d.getTime() / 1000L));
        }

        throwUnsupported(srcVal, srcDataType, targetType);
        return null;
    }

    private Value toTextValue(String srcVal, int srcDataType, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(srcVal);

            case 5:
                // Only in MERGE mode is the text passed through the target's mergeText, and that
                // cast requires an ApiServer target.
                if (settings.getServerType() == Server.ImportMode.MERGE)
                    return new Value(((ApiServer)target).mergeText(srcVal));
                return new Value(srcVal);
        }

        throwUnsupported(srcVal, srcDataType, targetType);
        return null;
    }

    private Value toPlainString(String srcVal, int srcDataType, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(srcVal);
        }

        throwUnsupported(srcVal, srcDataType, targetType);
        return null;
    }

    private Value toRawString(String srcVal, int srcDataType, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(srcVal);
        }

        throwUnsupported(srcVal, srcDataType, targetType);
        return null;
    }

    private Value toDiaryListValue(List<ServiceNowServer.JournalEntry> srcVal, int srcDataType, int targetType) throws Exception {
        switch (targetType) {
            case 4:
                return new Value(toJournalText(srcVal));

            case 5:
                if (settings.getServerType() == Server.ImportMode.MERGE)
                    return new Value(toDiaryList(srcVal));
                // Outside MERGE mode a journal list sent to target 5 yields an empty Value, so
                // nothing is written.
                return new Value();
        }

        // A fixed label replaces the list in the error message.
        throwUnsupported("<Journal Entry List>", srcDataType, targetType);
        return null;
    }

    public static DiaryListValue toDiaryList(List<ServiceNowServer.JournalEntry> journalEntryList) {
        DiaryListValue dlv = new DiaryListValue();

        for (Iterator<ServiceNowServer.JournalEntry> i = journalEntryList.iterator(); i.hasNext();) {
            ServiceNowServer.JournalEntry item = i.next();
            Timestamp ts;
            try {
                ts = new Timestamp(ServiceNowServer.DATE_TIME_FORMAT.parse(item.created));
            } catch (ParseException e) {
                // An unparseable created value does not stop the list; the item gets a Timestamp
                // from the no-argument constructor instead.
                ts = new Timestamp();
            }

            // Items keep the journal order, with text, author and time taken from each entry.
            dlv.add(new DiaryItem(item.text, item.author, ts));
        }

        return dlv;
    }

    public static String toJournalText(List<ServiceNowServer.JournalEntry> journalEntryList) {
        StringBuilder str = new StringBuilder();

        for (Iterator<ServiceNowServer.JournalEntry> i = journalEntryList.iterator(); i.hasNext();) {
            ServiceNowServer.JournalEntry item = i.next();
            // Each entry becomes a bracketed created value, a space and the author on one line,
            // then the text and a blank line; an empty list gives an empty string.
            str.append('[').append(item.created).append(']');
            str.append(' ').append(item.author).append('\n');
            str.append(item.text).append('\n').append('\n');
        }

        return str.toString();
    }

    @Override
    public Object convert(Object srcValue, Assignment.DataType dataType) throws Exception {
        // Cast up front, so a non-String value throws ClassCastException for every data type, even
        // NULL.
        String val = (String)srcValue;

        // Each case fixes the source and target codes passed to a helper, so ENUM differs from
        // INTEGER only in target code 6 against 2.
        switch (dataType) {
            case STRING:
            case SYSID:
            case SYSID_LIST:
                return toTextValue(val, 1, 4);

            case BOOLEAN:
                return toBooleanValue(val, 3, 2);

            case INTEGER:
                return toNumberValue(val, 2, 2);

            case ENUM:
                return toNumberValue(val, 2, 6);

            case DECIMAL:
                return toDecimalValue(val, 5, 10);

            case CURRENCY:
                return toCurrencyValue(val, 12, 12);

            case TIME:
                return toTimeValue(val, 8, 14);

            case TIMESTAMP:
                return toDateTimeValue(val, 4, 7);

            case DATE:
                return toDateValue(val, 7, 7);

            case NULL:
                // NULL gives an empty Value without touching the text.
                return new Value();

            default:
        }

        // Any data type without a case is sent as plain text.
        return toTextValue(val, 1, 4);
    }
}
