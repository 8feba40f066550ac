/*
 * Supplies the shared date formats and turns keywords into values: NULL, TRUE, FALSE, DATE and
 * TIME return at once, the relative keywords shift the current time back by an evaluated amount,
 * and any other type falls through to the current timestamp. Server inherits all of this.
 */
package dbquery;

import app.expr.AssignmentValue;
import app.expr.Assignment.DataType;
import app.expr.Keyword;
import app.expr.Keyword.KeywordType;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The value formats of queries and the evaluation of keywords; every server is one.
 */
public class QueryUtil {

    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    public boolean supportsKeyword(KeywordType type) {
        return true;
    }

    public AssignmentValue evaluateKeyword(Keyword keyword) throws Exception {
        Calendar now = Calendar.getInstance();
        // The parameter is evaluated against this object as an int; with no parameter the shift is
        // zero, so DAYSAGO alone gives the current time.
        int amount = keyword.getParameter() == null ? 0 : keyword.getParameter().evaluateOn(this).asInt();
        switch (keyword.getKeywordType()) {
            case NULL:
                return new AssignmentValue();
            case TRUE:
                return new AssignmentValue(Boolean.TRUE);
            case FALSE:
                return new AssignmentValue(Boolean.FALSE);
            case DATE:
                // Formatting and re-parsing drops the time of day, leaving midnight of today in
                // the default time zone.
                return new AssignmentValue(DATE_FORMAT.parse(DATE_FORMAT.format(now.getTime())), DataType.DATE);
            case TIME:
                return new AssignmentValue(now.getTime(), DataType.TIME);
            case DAYSAGO:
                // Calendar.add carries into larger fields, so stepping back past the first of a
                // month lands in the previous month.
                now.add(Calendar.DAY_OF_MONTH, -amount);
                break;
            case MONTHSAGO:
                now.add(Calendar.MONTH, -amount);
                break;
            case YEARSAGO:
                now.add(Calendar.YEAR, -amount);
                break;
            case HOURSAGO:
                now.add(Calendar.HOUR_OF_DAY, -amount);
                break;
            case MINUTESAGO:
                now.add(Calendar.MINUTE, -amount);
                break;
            default:
        }
        return new AssignmentValue(now.getTime(), DataType.TIMESTAMP);
    }
}
