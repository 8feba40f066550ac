/*
 * Translates a parsed lookup qualifier into filter text, in the qualification syntax when the
 * server is an ApiServer and in the caret-joined encoded-query syntax otherwise. encode makes one
 * encoder per call; condition walks the boolean tree recursively, comparison handles each leaf,
 * and operand records every variable in bindings, which encode hands to the QualResult with the
 * filter.
 */
package dbquery;

import app.expr.Assignment;
import app.expr.BaseExpression;
import app.expr.BooleanExpression;
import app.expr.Comparison;
import app.expr.Keyword;
import app.expr.LookupQualifier;
import app.expr.Variable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a lookup qualifier as a ServiceNow encoded query or as a Remedy qualification; each variable
 * becomes a #!#name#!# marker, bound to its name, for the lookups to fill in per entry.
 */
class QualifierEncoder {

    private final boolean remedy;
    /**
     * TypedValue keeps identity equality, so a variable used twice gets two entries, in the order
     * they were met.
     */
    private final Map<Server.TypedValue, String> bindings = new LinkedHashMap<>();

    private QualifierEncoder(boolean remedy) {
        this.remedy = remedy;
    }

    static Server.QualResult encode(Server server, String strQual, boolean isTargetQuery) throws Exception {
        LookupQualifier qual = new LookupQualifier(isTargetQuery ? BaseExpression.ExpressionContext.TARGET_LOOKUP
                : BaseExpression.ExpressionContext.SOURCE_LOOKUP, strQual);
        QualifierEncoder encoder = new QualifierEncoder(server instanceof ApiServer);
        String filter = encoder.condition(qual.getCondition());
        return new Server.QualResult(server.getDisplayName(), qual, filter, encoder.bindings);
    }

    private String condition(BooleanExpression e) throws Exception {
        switch (e.getOperator()) {
            case AND:
                // In the remedy form AND is written inline; the encoded form cannot nest ^NQ
                // inside ^, so and() expands each side's ^NQ groups.
                return remedy ? condition((BooleanExpression) e.getLeft()) + " AND " + condition((BooleanExpression) e.getRight())
                        : and(condition((BooleanExpression) e.getLeft()), condition((BooleanExpression) e.getRight()));
            case OR:
                String left = condition((BooleanExpression) e.getLeft());
                String right = condition((BooleanExpression) e.getRight());
                // ^OR joins a term with the term before it; a side that holds an AND is a whole query, joined by ^NQ
                return left + (remedy ? " OR " : holdsAnd(left) || holdsAnd(right) ? "^NQ" : "^OR") + right;
            case NOT:
                if (remedy) {
                    return "NOT (" + condition((BooleanExpression) e.getRight()) + ")";
                }
                // The encoded-query form has no negation, so NOT fails the whole encode call
                // instead of being dropped.
                throw new Exception("NOT is not supported in ServiceNow lookup queries");
            default:
                return comparison((Comparison) e.getRight());
        }
    }

    private static boolean holdsAnd(String query) {
        // Removing ^OR first leaves a caret only from ^ or ^NQ, so "a=1^ORb=2" counts as no AND
        // while "a=1^b=2" does.
        return query.replace("^OR", "").contains("^");
    }

    /** ServiceNow's AND of two queries: as ^NQ joins whole queries, each query of one side with each of the other. */
    private static String and(String left, String right) {
        List<String> queries = new ArrayList<>();
        // Example: left "a=1^NQb=2" and right "c=3" give "a=1^c=3^NQb=2^c=3".
        for (String l : left.split("\\^NQ")) {
            for (String r : right.split("\\^NQ")) {
                queries.add(l + "^" + r);
            }
        }
        return String.join("^NQ", queries);
    }

    private String comparison(Comparison c) throws Exception {
        if (c.getLeft().getKind() != Assignment.ExprKind.FIELD) {
            throw new Exception(String.format("A lookup condition compares a field with a value: %s", c));
        }
        String field = c.getLeft().getField().getFieldName();
        Assignment right = c.getRight();
        boolean isNull = right.getKind() == Assignment.ExprKind.KEYWORD && right.getKeyword().getKeywordType() == Keyword.KeywordType.NULL;
        // Indexed by ordinal, so this order has to follow RelationalOperator's declaration order,
        // with LIKE last.
        String op = new String[]{"=", "!=", "<", "<=", ">", ">=", remedy ? " LIKE " : "LIKE"}[c.getOperator().ordinal()];
        if (remedy) {
            // Field names are single-quoted with quotes doubled, and a NULL keyword becomes
            // $NULL$: field o'x = NULL gives 'o''x'=$NULL$.
            return String.format("'%s'%s%s", field.replace("'", "''"), op, isNull ? "$NULL$" : operand(right));
        } else if (isNull) {
            return field + (c.getOperator() == Comparison.RelationalOperator.NOT_EQUALS ? "ISNOTEMPTY" : "ISEMPTY");
        }
        // Percent signs are removed from the operand text, literal or marker, so LIKE with "%abc%"
        // gives fieldLIKEabc.
        return field + op + operand(right).replace("%", "");
    }

    private String operand(Assignment a) throws Exception {
        switch (a.getKind()) {
            case VARIABLE:
                Variable v = a.getVariable();
                // Every variable is bound as a STRING, keeping its temporary flag for
                // QualResult.hasTempVars.
                bindings.put(new Server.TypedValue(v.getName(), Assignment.DataType.STRING, v.isTemporary()), v.getName());
                return DbQueryBuilder.VARIABLE_DELIMITER + v.getName() + DbQueryBuilder.VARIABLE_DELIMITER;
            case VALUE:
                String text = a.getLiteral().getText();
                // Only string literals in the remedy form are double-quoted, with quotes doubled:
                // a"b becomes "a""b"; other text passes unchanged.
                return remedy && a.getLiteral().getDataType() == Assignment.DataType.STRING ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
            default:
                throw new Exception(String.format("A lookup condition compares a field with a value or a variable: %s", a));
        }
    }
}
