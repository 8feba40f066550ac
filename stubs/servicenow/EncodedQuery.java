/*
 * Part of the ServiceNow stand-in (see StandInInstance): matches a record against an encoded query.
 * Terms are joined by ^ (and), ^OR (or with the term before) and ^NQ (or between whole queries);
 * operators: =, !=, >, >=, <, <=, LIKE, ISEMPTY, ISNOTEMPTY.
 */
package servicenow;

import java.util.Map;

class EncodedQuery {

    private static final String[] OPERATORS = {"ISNOTEMPTY", "ISEMPTY", "LIKE", "!=", ">=", "<=", "=", ">", "<"};

    static boolean matches(String query, Map<String, String> record) {
        if (query == null || query.isEmpty()) {
            return true;
        }
        for (String group : query.split("\\^NQ")) {
            boolean all = true;
            for (String andTerm : group.split("\\^(?!OR)")) {
                boolean any = false;
                for (String term : andTerm.split("\\^OR")) {
                    // An ORDERBY term here counts as a match and never sorts anything, whereas
                    // ServiceNow orders the returned records by that field.
                    any |= term.startsWith("ORDERBY") || term.isEmpty() || term(term, record);
                }
                all &= any;
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean term(String term, Map<String, String> record) {
        String op = null;
        int at = -1;
        for (String candidate : OPERATORS) {
            int i = term.indexOf(candidate);
            if (i > 0 && (at < 0 || i < at)) {
                op = candidate;
                at = i;
            }
        }
        if (op == null) {
            return false;
        }
        String value = term.substring(at + op.length());
        String actual = record.getOrDefault(term.substring(0, at), "");
        switch (op) {
            case "ISNOTEMPTY": return !actual.isEmpty();
            case "ISEMPTY": return actual.isEmpty();
            case "LIKE": return actual.contains(value);
            case "!=": return !actual.equals(value);
            case "=": return actual.equals(value);
            default:
                int c = compare(actual, value);
                return op.equals(">=") ? c >= 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c < 0;
        }
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException text) {
            return a.compareTo(b);
        }
    }
}
