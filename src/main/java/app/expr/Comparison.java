/*
 * Splits a comparison window at the first relational operator found outside parentheses and quoted
 * text, then parses each side as an Assignment over its own sub-window of the shared characters. A
 * two-character symbol is taken when '=' follows, or '>' follows '<', and <> is read as
 * NOT_EQUALS. The symbols and the enum are matched by position, which both operatorOf and toString
 * depend on.
 */
package app.expr;

import app.connection.VariableValue;
import java.util.Map;

/**
 * A relational comparison of two operands, such as "Priority" > 2.
 */
public class Comparison extends BaseExpression {

    public enum RelationalOperator {
        EQUALS,
        NOT_EQUALS,
        LESS,
        LESS_EQUALS,
        GREATER,
        GREATER_EQUALS,
        LIKE
    }

    /**
     * The order must match RelationalOperator's declaration, since a symbol's index is used as the
     * enum ordinal.
     */
    private static final String[] SYMBOLS = {"=", "!=", "<", "<=", ">", ">=", "LIKE"};

    private final RelationalOperator operator;
    private final Assignment left;
    private final Assignment right;

    public Comparison(BaseExpression parent) throws Exception {
        super(parent);
        int opPos = -1;
        String symbol = null;
        // The loop stops at the first operator found, so in "a = b = c" the right side is "b = c".
        for (int i = pos; i <= lastIndex() && opPos < 0; i++) {
            if (chars[i] == '(') {
                i = findClosingParenthesis(i);
            } else if ("=!<>".indexOf(chars[i]) >= 0) {
                opPos = i;
                // "a >= 1" gives ">=", "a <> 1" gives "<>" and "a < 1" gives "<". A lone '!' or a
                // pair such as "==" is not in SYMBOLS and is rejected by operatorOf.
                symbol = (i < lastIndex() && chars[i + 1] == '=') || (chars[i] == '<' && i < lastIndex() && chars[i + 1] == '>')
                        ? String.copyValueOf(chars, i, 2) : String.valueOf(chars[i]);
            } else if (isWordAt(i, "LIKE")) {
                opPos = i;
                symbol = "LIKE";
            } else {
                i = skipQuoted(i);
            }
        }
        if (opPos < 0) {
            throw new Exception(String.format("Relational operator expected. [position %d]%n%s", pos + 1, showPosition(pos + 1)));
        }
        // "<>" has no entry in SYMBOLS, so it is mapped before the lookup.
        operator = symbol.equals("<>") ? RelationalOperator.NOT_EQUALS : operatorOf(symbol, opPos);
        left = new Assignment(new BaseExpression(this, chars, pos, opPos - pos));
        // For "a>=1" at 0, opPos is 1, so the right side starts at 3 with length 4-1-2=1.
        right = new Assignment(new BaseExpression(this, chars, opPos + symbol.length(), pos + len - opPos - symbol.length()));
    }

    private RelationalOperator operatorOf(String symbol, int opPos) throws Exception {
        for (int i = 0; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equals(symbol)) {
                return RelationalOperator.values()[i];
            }
        }
        // Positions in messages are 1-based, hence opPos + 1.
        throw new Exception(String.format("Relational operator not recognised. [position %d]%n%s", opPos + 1, showPosition(opPos + 1)));
    }

    public RelationalOperator getOperator() {
        return operator;
    }

    public Assignment getLeft() {
        return left;
    }

    public Assignment getRight() {
        return right;
    }

    @Override
    public void registerVariables(Map<String, Variable> variableMap) throws Exception {
        left.registerVariables(variableMap);
        right.registerVariables(variableMap);
    }

    @Override
    public void bindValues(Map<String, VariableValue> variableValues) throws VariableException {
        left.bindValues(variableValues);
        right.bindValues(variableValues);
    }

    @Override
    public boolean usesVariable(String variableIdentifier) {
        return left.usesVariable(variableIdentifier) || right.usesVariable(variableIdentifier);
    }

    @Override
    public String toString() {
        // A comparison written with <> is shown back as !=.
        return String.format("%s %s %s", left, SYMBOLS[operator.ordinal()], right);
    }
}
