/*
 * Parses a condition window into a tree. A top-level OR is split first and AND only when there is
 * none, so AND binds tighter. Each side becomes its own BooleanExpression over a sub-window of the
 * shared character array. A leading NOT wraps the rest, and anything else becomes a Comparison.
 * Registering, binding and looking up variables walk the left side, then the right, and toString
 * parenthesises each side to show the grouping.
 */
package app.expr;

import app.connection.VariableValue;
import java.util.Map;

/**
 * A condition: two conditions joined by AND or OR, a condition negated by NOT, or a comparison
 * (RELOP, held as the right side).
 */
public class BooleanExpression extends BaseExpression {

    public enum Operator {
        AND,
        OR,
        NOT,
        RELOP
    }

    private final Operator operator;
    private BaseExpression left = null;
    private final BaseExpression right;

    public BooleanExpression(BaseExpression parent) throws Exception {
        super(parent);
        trimWhitespace();
        // An empty window, such as the right side of "a AND ", fails here with the position of the
        // gap.
        if (len <= 0) {
            throw new Exception(String.format("Condition expected. [position %d]%n%s", pos + 1, showPosition(pos + 1)));
        }
        // Outer parentheses are removed first because findWord jumps over parenthesised groups, so
        // the OR in "(a OR b)" would otherwise never be found.
        stripParentheses();
        int orPos = findWord("OR");
        // With a top-level OR present, "a AND b OR c" splits at OR into "a AND b" and "c". Because
        // findWord returns the last match, "a OR b OR c" groups to the left as (a OR b) OR c.
        int andPos = orPos >= 0 ? -1 : findWord("AND");
        int split = orPos >= 0 ? orPos : andPos;
        if (split >= 0) {
            operator = orPos >= 0 ? Operator.OR : Operator.AND;
            int opLen = operator.name().length();
            // The right window starts after the operator word: for "x OR y" at 0, split is 2, so
            // the right side starts at 4 with length 6-2-2=2, and the child trims its whitespace.
            left = new BooleanExpression(new BaseExpression(this, chars, pos, split - pos));
            right = new BooleanExpression(new BaseExpression(this, chars, split + opLen, pos + len - split - opLen));
        } else if (isWordAt(pos, "NOT")) {
            operator = Operator.NOT;
            // isWordAt requires NOT to stand apart, so a field text such as NOTE is not taken for
            // NOT; the three letters are skipped.
            right = new BooleanExpression(new BaseExpression(this, chars, pos + 3, len - 3));
        } else {
            operator = Operator.RELOP;
            right = new Comparison(this);
        }
    }

    /** Returns the last place the word stands outside quotes and parentheses, or -1. */
    private int findWord(String word) throws Exception {
        int found = -1;
        for (int i = pos; i <= lastIndex(); i++) {
            if (chars[i] == '(') {
                // Jumping to the closing parenthesis hides any words inside the group from this
                // level.
                i = findClosingParenthesis(i);
            } else if (isWordAt(i, word)) {
                found = i;
            } else {
                // Quoted strings, fields and #variables# are skipped whole, so 'A OR B' inside
                // quotes never splits the condition.
                i = skipQuoted(i);
            }
        }
        return found;
    }

    public Operator getOperator() {
        return operator;
    }

    public BaseExpression getLeft() {
        return left;
    }

    public BaseExpression getRight() {
        return right;
    }

    @Override
    public void registerVariables(Map<String, Variable> variableMap) throws Exception {
        if (left != null) {
            left.registerVariables(variableMap);
        }
        right.registerVariables(variableMap);
    }

    @Override
    public void bindValues(Map<String, VariableValue> variableValues) throws VariableException {
        if (left != null) {
            left.bindValues(variableValues);
        }
        right.bindValues(variableValues);
    }

    @Override
    public boolean usesVariable(String variableIdentifier) {
        return (left != null && left.usesVariable(variableIdentifier)) || right.usesVariable(variableIdentifier);
    }

    @Override
    public String toString() {
        switch (operator) {
            case NOT:
                return String.format("NOT (%s)", right);
            case RELOP:
                return right.toString();
            default:
                return String.format("(%s) %s (%s)", left, operator, right);
        }
    }
}
