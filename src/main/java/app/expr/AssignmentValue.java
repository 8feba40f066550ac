/*
 * Wraps an evaluated expression result with the DataType that says how to read it, and converts it
 * on demand to text, int, decimal, date or a currency code. All public constructors go through the
 * private one, so a null value always carries the NULL type. Date values are formatted with the
 * QueryUtil format matching their type, and the numeric and currency readers fall back to parsing
 * that text.
 */
package app.expr;

import app.expr.Assignment.DataType;
import dbquery.QueryUtil;
import java.math.BigDecimal;
import java.util.Date;

/**
 * The value an expression evaluates to, with its data type.
 */
public class AssignmentValue {

    public final Object value;
    public final DataType dataType;

    public AssignmentValue() {
        this(null, DataType.NULL);
    }

    public AssignmentValue(String value) {
        this(value, DataType.STRING);
    }

    public AssignmentValue(int value) {
        this(value, DataType.INTEGER);
    }

    public AssignmentValue(BigDecimal value) {
        this(value, DataType.DECIMAL);
    }

    public AssignmentValue(Boolean value) {
        this(value, DataType.BOOLEAN);
    }

    public AssignmentValue(Date value, DataType dataType) {
        this((Object) value, dataType);
    }

    private AssignmentValue(Object value, DataType dataType) {
        this.value = value;
        // A null value gets NULL whatever type was passed, so new AssignmentValue((Boolean) null)
        // reports NULL, not BOOLEAN, and isNull agrees with dataType.
        this.dataType = value == null ? DataType.NULL : dataType;
    }

    public Object getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    public String asString() {
        if (value instanceof Date) {
            switch (dataType) {
                case DATE:
                    return QueryUtil.DATE_FORMAT.format((Date) value);
                case TIME:
                    return QueryUtil.TIME_FORMAT.format((Date) value);
                // Any date type other than DATE and TIME, such as TIMESTAMP, uses the timestamp
                // format.
                default:
                    return QueryUtil.TIMESTAMP_FORMAT.format((Date) value);
            }
        }
        return value == null ? null : value.toString();
    }

    public int asInt() {
        // Values that are not numbers are parsed from their trimmed text, so " 42 " gives 42.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(asString().trim());
    }

    /** The number of the value; for a currency text such as '12.50 USD' the number before the code. */
    public BigDecimal asDecimal() {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            // The conversion goes through toString, so an Integer 7 becomes the decimal 7.
            return new BigDecimal(value.toString());
        }
        // Only the first space-separated word is read: '12.50 USD' gives 12.50, while a text
        // holding only a code, such as 'USD', fails to parse and yields zero.
        String[] parts = asString().trim().split(" ");
        try {
            return new BigDecimal(parts[0]);
        } catch (NumberFormatException onlyCode) {
            return BigDecimal.ZERO;
        }
    }

    public Date asDate() {
        return (Date) value;
    }

    /** The currency code of a currency text such as '12.50 USD', or an empty text when it has none. */
    public String currencyCode() {
        String[] parts = asString().trim().split(" ");
        // The last word counts as a code only when it is exactly three capitals: '12.50 USD' gives
        // USD, and '12.50' gives an empty text.
        String last = parts[parts.length - 1];
        return last.matches("[A-Z]{3}") ? last : "";
    }

    @Override
    public String toString() {
        return asString();
    }
}
