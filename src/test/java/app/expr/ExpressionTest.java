/*
 * Exercises the expression parser and evaluator: assignments with bound variables, arithmetic and
 * date math, keywords evaluated on a QueryUtil, lookup qualifiers parsed into condition trees, and
 * the wording of parse and binding errors. An assignment is built from text, its variables are
 * bound, its type is resolved against a target type, and only then is it evaluated. The evaluate
 * helper performs the last two steps for expressions that have no variables.
 */
package app.expr;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.VariableValue;
import app.expr.Assignment.DataType;
import app.expr.Assignment.ExprKind;
import app.expr.BaseExpression.ContextSource;
import app.expr.BaseExpression.ExpressionContext;
import dbquery.QueryUtil;
import java.util.Date;
import java.util.Map;
import org.junit.jupiter.api.Test;
import java.util.Set;

class ExpressionTest {

    private static AssignmentValue evaluate(String text, DataType target) throws Exception {
        Assignment a = new Assignment(ExpressionContext.ASSIGNMENT, text);
        a.resolveType(null, "Form", target);
        return a.evaluate(null, null, "Form", null, null, target);
    }

    @Test
    void concatenatesTextWithABoundVariable() throws Exception {
        Assignment a = new Assignment(ExpressionContext.ASSIGNMENT, "'Ticket ' + #Number#");
        assertEquals(ExprKind.ARITH, a.getKind());
        // Binding keys drop the # delimiters; the integer 42 is then joined to the text as "42".
        a.bindValues(Map.of("Number", new VariableValue("42", DataType.INTEGER)));
        assertEquals(DataType.STRING, a.resolveType(null, "Form", DataType.STRING));
        assertEquals("Ticket 42", a.evaluate(null, null, "Form", null, null, DataType.STRING).asString());
    }

    @Test
    void evaluatesArithmeticByTypeAndPrecedence() throws Exception {
        assertEquals(2, evaluate("17 MOD 5", DataType.INTEGER).asInt());
        // Multiplication binds first: 3 * 4 = 12, plus 2 gives 14.
        assertEquals(14, evaluate("2 + 3 * 4", DataType.INTEGER).asInt());
        // Subtraction groups left to right: (10 - 4) - 3 = 3, where right grouping would give 9.
        assertEquals(3, evaluate("10 - 4 - 3", DataType.INTEGER).asInt());
        assertEquals(20, evaluate("(2 + 3) * 4", DataType.INTEGER).asInt());
        assertEquals("7.5", evaluate("5 + 2.5", DataType.DECIMAL).asDecimal().toPlainString());
        // A quotient that never terminates is rounded to a fixed number of digits instead of
        // failing.
        assertEquals("0.3333333333333333333333333333333333", evaluate("1.0 / 3", DataType.DECIMAL).asDecimal().toPlainString());
        Assignment share = new Assignment(ExpressionContext.ASSIGNMENT, "#Cost# / 4");
        share.bindValues(Map.of("Cost", new VariableValue("12.50", DataType.CURRENCY)));
        assertEquals(DataType.CURRENCY, share.resolveType(null, "Form", DataType.CURRENCY));
        // Under CURRENCY the result keeps the digits it needs, 12.50 / 4 = 3.125, rather than
        // being cut to two decimals.
        assertEquals("3.125", share.evaluate(null, null, "Form", null, null, DataType.CURRENCY).asDecimal().toPlainString());
        assertEquals("", Literal.defaultValueFor(null, DataType.ENUM).evaluateOn((QueryUtil) null).asString());
        // Adding an integer to a date adds days and rolls over the month end: January 30 plus 2
        // gives February 1.
        AssignmentValue date = evaluate("'2024-01-30' + 2", DataType.DATE);
        assertEquals(DataType.DATE, date.dataType);
        assertEquals("2024-02-01", date.asString());
        Exception badTypes = assertThrows(Exception.class, () -> evaluate("'a' MOD 2", DataType.INTEGER));
        assertTrue(badTypes.getMessage().contains("'MOD' not valid"));
    }

    @Test
    void keywordsAreEvaluatedByTheServer() throws Exception {
        Assignment daysAgo = new Assignment(ExpressionContext.ASSIGNMENT, "DAYSAGO(2)");
        assertEquals(ExprKind.KEYWORD, daysAgo.getKind());
        assertEquals(DataType.TIMESTAMP, daysAgo.getDataType());
        long twoDays = 2L * 24 * 3600 * 1000;
        long expected = new Date().getTime() - twoDays;
        // The tolerance is one hour and five seconds on either side of two days before now.
        assertTrue(Math.abs(daysAgo.evaluateOn(new QueryUtil()).asDate().getTime() - expected) < 3_600_000L + 5000);
        assertEquals(Boolean.TRUE, new Assignment(ExpressionContext.ASSIGNMENT, "TRUE").evaluateOn(new QueryUtil()).value);
    }

    @Test
    void qualifiersParseIntoConditionsWithTheirVariables() throws Exception {
        LookupQualifier q = new LookupQualifier(ExpressionContext.SOURCE_FILTER,
                "\"Status\" = 'New' AND (\"Priority\" > #Level# OR NOT \"Closed\" = TRUE)");
        BooleanExpression and = q.getCondition();
        assertEquals(BooleanExpression.Operator.AND, and.getOperator());
        // Each comparison sits in the right side of a BooleanExpression wrapper, so reaching it
        // takes a cast and getRight; the AND's left holds the Status comparison, and its right
        // holds the parenthesised OR.
        Comparison status = (Comparison) ((BooleanExpression) and.getLeft()).getRight();
        assertEquals("Status", status.getLeft().getField().getFieldName());
        assertEquals("New", status.getRight().getLiteral().getText());
        BooleanExpression or = (BooleanExpression) and.getRight();
        assertEquals(BooleanExpression.Operator.OR, or.getOperator());
        Comparison priority = (Comparison) ((BooleanExpression) or.getLeft()).getRight();
        assertEquals(Comparison.RelationalOperator.GREATER, priority.getOperator());
        BooleanExpression not = (BooleanExpression) or.getRight();
        assertEquals(BooleanExpression.Operator.NOT, not.getOperator());
        // Under NOT the operand sits in the right side, and the bare TRUE on the comparison's
        // right parses as a keyword.
        assertEquals(ExprKind.KEYWORD, ((Comparison) ((BooleanExpression) not.getRight()).getRight()).getRight().getKind());
        // Only #...# names become variables; quoted names such as "Status" are fields.
        assertEquals(Set.of("Level"), q.getVariables().keySet());
        assertTrue(q.usesVariable("Level"));
        assertFalse(q.usesVariable("Status"));

        LookupQualifier lookup = new LookupQualifier(ExpressionContext.TARGET_LOOKUP, "\"Parent\" LIKE #SRC.Number# + '%'");
        assertEquals(ContextSource.SOURCE, lookup.getContextSource());
        // The SRC. prefix is stripped from the key and marks the variable as reading the current
        // source record.
        assertTrue(lookup.getVariables().get("Number").isCurrentSource());
        assertTrue(lookup.supportsCurrentFields());
    }

    @Test
    void parseAndBindingErrorsShowWhereTheyAre() throws Exception {
        Exception unknown = assertThrows(Exception.class, () -> new Assignment(ExpressionContext.ASSIGNMENT, "WEEKSAGO(1)"));
        // Position 9 is 1-based: in "WEEKSAGO(1)" it is the opening parenthesis after the unknown
        // keyword.
        assertTrue(unknown.getMessage().startsWith("Keyword not recognised. [position 9]\n"), unknown.getMessage());
        Exception unterminated = assertThrows(Exception.class, () -> new Assignment(ExpressionContext.ASSIGNMENT, "'abc' + 'de"));
        assertTrue(unterminated.getMessage().startsWith("Closing ' not found. [position 9]"), unterminated.getMessage());
        // In "'abc' + 'de" the unclosed quote is the ninth character, so the caret line has eight
        // spaces before the ^.
        assertTrue(unterminated.getMessage().endsWith("        ^"));
        LookupQualifier q = new LookupQualifier(ExpressionContext.SOURCE_FILTER, "\"Id\" = #Missing#");
        // Binding an empty map fails at once, and the exception carries the missing variable.
        VariableException unbound = assertThrows(VariableException.class, () -> q.bindValues(Map.of()));
        assertEquals("Missing", unbound.variable.getName());
        Exception unreplaced = assertThrows(Exception.class,
                () -> new Assignment(ExpressionContext.ASSIGNMENT, "#Missing#").evaluateOn(new QueryUtil()));
        // An assignment that is never bound fails later, at evaluation, with this message.
        assertEquals("Variable Missing has not yet been replaced with a value", unreplaced.getMessage());
    }
}
