package dbquery;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Formats values as the texts that ServiceNow fields take.
 */
public class QueryCondition {

    /** Quotes a text that holds a comma, a quote or a line break, doubling its quotes. */
    public static String formatText(String text) {
        // (?s) lets the dot match line breaks, so a break anywhere also quotes the text; say "hi"
        // becomes "say ""hi""".
        if (text.matches("(?s).*[,\"\\r\\n].*")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    /** A currency text such as "12.50 EUR" or "12.5" as ServiceNow's "EUR;12.50". */
    public static String formatCurrency(String text) {
        com.bmc.arsys.api.CurrencyValue value = CurrencyFormat.format(text);
        // A bare amount takes the default code, so "12.5" gives "USD;12.50".
        return String.format("%s;%s", value.getCurrencyCode(), value.getValue().toPlainString());
    }

    /** A number of seconds as a ServiceNow duration: the date and time that long after 1970-01-01. */
    public static String formatInterval(long seconds) {
        // The epoch second is read in UTC, so the local time zone plays no part: 90061 seconds
        // gives "1970-01-02 01:01:01".
        return String.format("%s", LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }
}
