/*
 * Holds a constant value as text plus a DataType, created either by parsing a quoted string or a
 * number from the parent expression's character buffer or internally with a given text and type.
 * resolveType can retype a STRING literal to TIMESTAMP, DATE, TIME or CURRENCY once its text
 * passes that type's format check. evaluateOn converts the text according to whatever type is
 * current at call time, so such retyping has to happen before evaluation. evaluate ignores the
 * caches, entries and server entirely. toString renders the value back in source form, and static
 * helpers supply default values, boolean parsing and currency validation.
 */
package app.expr;

import app.cache.FieldCache;
import data.Entry;
import app.expr.Assignment.DataType;

import dbquery.QueryUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Set;

/**
 * Literals are very simple expression objects that provide their known value exactly as defined.
 */
public class Literal extends BaseExpression implements Evaluable.NamedEvaluable, ServerEvaluable {

    /**
     * The parsing constructor runs first on the parent's buffer, so this throws unless the parent
     * is positioned at a quoted string or a number; every parsed field is then overwritten from
     * the source.
     */
    public static Literal copyOf(Literal source) throws Exception {
        Literal v = new Literal(source.parent);
        v.len = source.len;
        v.dataType = source.dataType;
        // The character array is shared with the source rather than duplicated.
        v.chars = source.chars;
        v.pos = source.pos;
        v.context = source.context;
        v.text = source.text;
        return v;
    }

    /**
     * Stays null only if the internal constructor is given null; getDataType then throws.
     */
    private DataType dataType = null;
    
    /** This value is always stored as a String */
    private String text = null;

    /* Constructor for internally generated Literal objects */
    protected Literal(BaseExpression parent, String text, DataType dataType) {
        super(parent);
        // Stored exactly as given, with no quote un-doubling, unlike parsed string constants.
        this.text = text;
        this.dataType = dataType;
    }
    
    public Literal(BaseExpression parent) throws Exception {
        super(parent);
        chars = parent.chars;
        len = parent.len;
        pos = parent.pos;
        
        if (chars[pos] == '\'') {
            /* a string constant is enclosed in quotes */
            int delimEnd = findDelimiterEnd(pos);
            // Anything after the closing quote is rejected, and the reported position is delimEnd
            // + 2.
            if (delimEnd != lastIndex()) {
                throw new Exception(String.format("Unexpected characters found. [position %d]%n%s", (delimEnd + 2), showPosition(delimEnd + 2)));
            }

            // Drops the opening and closing quotes so only the content remains.
            skipLeading(1);
            skipTrailing(1);
            dataType = DataType.STRING;
            // Doubled quotes collapse, so the source 'it''s' stores it's; toString doubles them
            // again.
            text = String.copyValueOf(chars, pos, len).replace("''", "'");
            
        } else if (isNumeric()) {
            if (isInteger()) {
                dataType = DataType.INTEGER;
            } else {
                dataType = DataType.DECIMAL;
            }
            // Numeric text is kept exactly as written, and conversion to a number waits until
            // evaluateOn.
            text = String.copyValueOf(chars, pos, len);
        } else {
            throw new Exception(String.format("Value expected. [position %d]%n%s", (pos + 1), showPosition(pos + 1)));
        }
    }

    @Override
    public AssignmentValue evaluate(FieldCache fieldCache, FieldCache variableCache, String form, Entry sourceEntry, Entry targetEntry,
            DataType targetDataType) throws Exception {
        /* A literal evaluates to its own value without a server */
        return evaluateOn(null);
    }

    /**
     * The server argument is never used, which is why evaluate can pass null.
     */
    @Override
    public AssignmentValue evaluateOn(QueryUtil svr) throws Exception {
        /* the stored text is converted according to the data type */
        switch (dataType) {
            case NULL:
                return new AssignmentValue();
            case ENUM:
            case STRING:
                return new AssignmentValue(text);
            case INTEGER:
                // Integer.valueOf throws NumberFormatException for text outside the int range,
                // such as 3000000000.
                return new AssignmentValue(Integer.valueOf(text));
            case DECIMAL:
                return new AssignmentValue(new BigDecimal(text));
            case TIMESTAMP:
                // The text must match the shared QueryUtil format for this type, otherwise parse
                // throws ParseException.
                return new AssignmentValue(QueryUtil.TIMESTAMP_FORMAT.parse(text), DataType.TIMESTAMP);
            case DATE:
                return new AssignmentValue(QueryUtil.DATE_FORMAT.parse(text), DataType.DATE);
            case TIME:
                return new AssignmentValue(QueryUtil.TIME_FORMAT.parse(text), DataType.TIME);
            case CURRENCY:
                // Currency is validated on every evaluation but is returned as plain text, not as
                // a number.
                validateCurrency(text);
                return new AssignmentValue(text);
            case BOOLEAN:
                return new AssignmentValue(Literal.parseBoolean(text));
            default:
                throw new Exception("Value data type not supported)");
        }
    }

    
    /*--------------------------------------------------------------------------
    /*--------------------------------------------------------------------------
     * END INTERFACE Evaluable
    /*--------------------------------------------------------------------------
    /*-------------------------------------------------------------------------*/
    
    /**
     * Creates a Value Expression object that reflects a default value for the specified DataType
     * @param parentExpr
     * @param dataType
     * @return 
     */
    public static Literal defaultValueFor(BaseExpression parentExpr, DataType dataType) {
        Literal v;
        
        switch (dataType) {
            case ENUM:
            case STRING:
                v = new Literal(parentExpr, "", dataType);
                break;
            case INTEGER:
            case DECIMAL:
                v = new Literal(parentExpr, "0", dataType);
                break;
            case TIMESTAMP:
                // Defaults for TIMESTAMP and DATE are the current moment formatted with the same
                // patterns that evaluateOn parses.
                v = new Literal(parentExpr, QueryUtil.TIMESTAMP_FORMAT.format(new Date()), dataType);
                break;
            case DATE:
                v = new Literal(parentExpr, QueryUtil.DATE_FORMAT.format(new Date()), dataType);
                break;
            case TIME:
                v = new Literal(parentExpr, "00:00:00", dataType);
                break;
            case CURRENCY:
                v = new Literal(parentExpr, "0", dataType);
                break;
            case BOOLEAN:
                // Upper-cased to FALSE by parseBoolean, so this default evaluates cleanly.
                v = new Literal(parentExpr, "False", dataType);
                break;
            default:
                // Other types, including NULL, get null text.
                v = new Literal(parentExpr, null, dataType);
        }
        
        return v;
    }
    
    public String getText() {
        return text;
    }
    
    @Override
    public String displayName() {
        return text;
    }
    
    @Override
    public DataType getDataType() throws Exception {
        if (dataType == null) {
            throw new Exception("Unknown Assignment Data Type");
        } else {
            return dataType;
        }
    }

    @Override
    public DataType resolveType(FieldCache cache, String form, DataType targetDataType) throws Exception {
        // Only STRING literals are retyped; for example, an INTEGER literal aimed at a DECIMAL
        // target stays INTEGER.
        if (dataType == DataType.STRING) {
            switch (targetDataType) {
                case TIMESTAMP:
                    convertToTimestamp(this);
                    break;
                case DATE:
                    convertToDate(this);
                    break;
                case TIME:
                    convertToTime(this);
                    break;
                case CURRENCY:
                    convertToCurrency(this);
                    break;
                // Any other target leaves a STRING literal as STRING.
                default:
                    ;
            }
        }

        return dataType;
    }

    @Override
    public void collectIdentifiers(Set<String> identifiers) {
        
    }
    
    @Override
    public String toString() {
        switch (dataType) {
            case TIMESTAMP:    
            case DATE:
            case TIME:
            case STRING:
            case ENUM:
                // Temporal types share string quoting, so a DATE literal is rendered quoted
                // exactly like a string.
                return String.format("'%s'", text.replace("'", "''"));
            case INTEGER:
            case DECIMAL:
                return String.format("%s", text);
            case CURRENCY:
                // Currency text is quoted without doubling any embedded quote.
                return String.format("'%s'", text);
            default:
                // Remaining types, such as NULL, render as the type's name instead of the text.
                return dataType.name();
        }
        
    }

    public Boolean asBoolean() throws ParseException {
        return parseBoolean(text);
    }

    public double asDouble() {
        return Double.parseDouble(text);
    }

    public int asInt() {
        return Integer.parseInt(text);
    }

    public long asTimestampMillis() throws Exception {
        return QueryUtil.TIMESTAMP_FORMAT.parse(text).getTime();
    }

    public LocalDate asLocalDate() throws Exception {
        // Parses ISO yyyy-MM-dd text with LocalDate.parse, not with QueryUtil.DATE_FORMAT.
        return LocalDate.parse(text);
    }
    public long asTimeMillis() throws Exception {
        return QueryUtil.TIME_FORMAT.parse(text).getTime();
    }
    
    /////////////////////////////////////////////////////////////////////////////////////
    /**
     * If possible, converts the supplied ValueExpression object to a Timestamp value. 
     * This is only possible when the supplied Value is a STRING-type value.
     * @param v
     * @throws Exception 
     */
    public static void convertToTimestamp(Literal v) throws Exception {
        SimpleDateFormat format = QueryUtil.TIMESTAMP_FORMAT;
        try {
            // This is only a check and the text is kept unchanged; SimpleDateFormat.parse(String)
            // also ignores any characters after a parsable prefix.
            format.parse(v.getText());
        } catch (ParseException ex) {
            throw new Exception(String.format("Unable to convert '%s' into a Date/Time value with format %s", v.getText(), format.toPattern()));
        }
        
        // Reached only when the parse succeeded, so a failed check leaves the literal as STRING.
        v.dataType = DataType.TIMESTAMP;
    }
    
    public static void convertToDate(Literal v) throws Exception {
        SimpleDateFormat format = QueryUtil.DATE_FORMAT;
        try {
            format.parse(v.getText());
        } catch (ParseException ex) {
            throw new Exception(String.format("Unable to convert '%s' into a Date value with format %s", v.getText(), format.toPattern()));
        }
        
        v.dataType = DataType.DATE;
    }

    public static void convertToCurrency(Literal v) throws Exception {
        validateCurrency(v.getText());
        
        v.dataType = DataType.CURRENCY;
    }

    public static void convertToTime(Literal v) throws Exception {
        SimpleDateFormat format = QueryUtil.TIME_FORMAT;
        try {
            format.parse(v.getText());
        } catch (ParseException ex) {
            throw new Exception(String.format("Unable to convert '%s' into a Time value with format %s", v.getText(), format.toPattern()));
        }

        v.dataType = DataType.TIME;
    }
    
    public static void validateCurrency(final String value) throws Exception {
        // Null or empty text counts as valid currency.
        if (value == null || value.isEmpty()) {
            return;
        }
        
        // Splits on single spaces only, so "12.50  EUR" gives parts 12.50, an empty string and
        // EUR, and the empty code is then rejected.
        String parts[] = value.trim().split(" ");
        
        Double val = null;
        String code = null;
        
         try {
            // A leading number may be followed by a currency code; USD is the default
            val = Double.parseDouble(parts[0]);
            // For example, "12.50 EUR" gives code EUR, "12.50" falls back to USD, and parts after
            // the second one are ignored.
            code = parts.length > 1 ? parts[1] : "USD";
        } catch (NumberFormatException ne) {
            // A NumberFormatException implies we have only a currency code
            val = 0D;
            // For example, "GBP" gives code GBP, while blank text gives an empty code that is then
            // rejected.
            code = parts[0];
        }
         
        if (code != null) {
            // Validate currency code
            switch (code) {
                case "CHF":
                case "USD":
                case "GBP":
                case "EUR":
                case "JPY":
                    break;
                default:
                    // Rejects any code outside the five listed, such as "12.50 AUD" or "abc".
                    throw new Exception(String.format("Expected currency format is <optional decimal><space><optional currency code>. "
                            + "The currency code '%s' is not supported", code));
            }
        } 
    }

    @Override
    public int renameVariable(String oldIdentifier, String newIdentifier) {
        // a value Literal can never be a temp variable
        return 0;
    }
    
    /**
     * Matching is case-insensitive, -1 maps to FALSE, and the ParseException offset is the input's
     * length.
     */
    public static Boolean parseBoolean(final String val) throws ParseException {
        switch (val.toUpperCase()) {
            case "TRUE":
            case "YES":
            case "T":
            case "Y":
            case "1":
                return Boolean.TRUE;
            case "FALSE":
            case "F":
            case "NO":
            case "N":
            case "0":
            case "-1":
                return Boolean.FALSE;
            default:
                throw new ParseException("Unable to convert to Boolean value", val.length());
        }
    }

    

}
