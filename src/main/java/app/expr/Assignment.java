/*
 * Parses one operand of an expression and hands all later work to the parsed part. The constructor
 * trims the text and strips outer parentheses, then splits at an arithmetic operator if one lies
 * outside quotes and parentheses. Otherwise the first character picks a quoted value, a #variable#
 * or a "field", and an unquoted text is either a number or a keyword. kind records which was
 * chosen, and the typed getters cast the operand to match. Evaluation, typing, variable binding
 * and renaming all pass through to the operand.
 */
package app.expr;

import app.cache.FieldCache;
import app.connection.VariableValue;
import data.Entry;
import dbquery.QueryUtil;
import java.util.Map;
import java.util.Set;

/**
 * An operand: a string or number value, a #variable#, a keyword, a "field", or an arithmetic
 * expression of two operands.
 */
public class Assignment extends BaseExpression implements Evaluable, ServerEvaluable {

    public enum DataType {
        NULL,
        STRING,
        INTEGER,
        DECIMAL,
        TIMESTAMP,
        DATE,
        TIME,
        CURRENCY,
        ENUM,
        BOOLEAN,
        CLOB,
        SYSID,
        SYSID_LIST
    }

    public enum ExprKind {
        VALUE,
        VARIABLE,
        FIELD,
        KEYWORD,
        ARITH
    }

    /**
     * Set by parse. Each typed getter below works only for the matching kind; for any other kind
     * its cast throws ClassCastException.
     */
    ExprKind kind;
    private final Evaluable operand;

    public Assignment(ExpressionContext context, String text) throws Exception {
        super(context, text);
        operand = parse();
    }

    public Assignment(BaseExpression parent) throws Exception {
        super(parent);
        operand = parse();
    }

    private Evaluable parse() throws Exception {
        trimWhitespace();
        // An empty or all-blank operand is an error, and its position is shown counting from one.
        if (len <= 0) {
            throw new Exception(String.format("Value expected. [position %d]%n%s", pos + 1, showPosition(pos + 1)));
        }
        stripParentheses();
        // Arithmetic is checked before the first character, so '1' + 2 becomes ARITH with two
        // operands rather than a single value.
        int arithPos = findArithmeticOperator();
        if (arithPos >= 0) {
            kind = ExprKind.ARITH;
            return new ArithmeticExpression(this, arithPos);
        }
        switch (chars[pos]) {
            case '\'':
                kind = ExprKind.VALUE;
                return new Literal(this);
            case '#':
                kind = ExprKind.VARIABLE;
                return new Variable(this);
            case '"':
                kind = ExprKind.FIELD;
                return new FieldExpression(this);
            default:
                // Unquoted text that reads as a number, such as 42, is a value; any other word is
                // taken as a keyword.
                if (isNumeric()) {
                    kind = ExprKind.VALUE;
                    return new Literal(this);
                }
                kind = ExprKind.KEYWORD;
                return new Keyword(this);
        }
    }

    /**
     * Finds the operator to split at, outside quotes and parentheses: the last + or -, else the last
     * *, / or MOD, so that operators of one level group from the left. A sign that opens an operand is
     * not an operator.
     */
    private int findArithmeticOperator() throws Exception {
        int lastAdd = -1;
        int lastMultiply = -1;
        // False at the start and after each operator, so a sign in that place, as in -3 or 2 * -3,
        // counts as part of an operand rather than as a split point.
        boolean operandStarted = false;
        for (int i = pos; i <= lastIndex(); i++) {
            char c = chars[i];
            if (c == '(') {
                // A parenthesised group is skipped as a whole, so operators inside it do not split
                // this level.
                i = findClosingParenthesis(i);
                operandStarted = true;
            } else if (c == '+' || c == '-') {
                if (operandStarted) {
                    lastAdd = i;
                }
                operandStarted = false;
            } else if (c == '*' || c == '/') {
                // * and / are recorded even straight after another operator. They only count when
                // no + or - is found.
                lastMultiply = i;
                operandStarted = false;
            } else if (isWordAt(i, ArithmeticExpression.MOD_SYMBOL) && operandStarted) {
                lastMultiply = i;
                operandStarted = false;
                i += 2;
            } else if (!Character.isWhitespace(c)) {
                // A quoted part is skipped as a whole, so operators inside a string or a field
                // name are ignored.
                i = skipQuoted(i);
                operandStarted = true;
            }
        }
        // Splitting at the last operator of the lowest level groups from the left. For example, 8
        // - 2 - 1 splits into 8 - 2 and 1. 2 + 3 * 4 splits at the +, giving 2 + (3 * 4).
        return lastAdd >= 0 ? lastAdd : lastMultiply;
    }

    public ExprKind getKind() {
        return kind;
    }

    public Literal getLiteral() {
        return (Literal) operand;
    }

    public Variable getVariable() {
        return (Variable) operand;
    }

    public FieldExpression getField() {
        return (FieldExpression) operand;
    }

    public Keyword getKeyword() {
        return (Keyword) operand;
    }

    public ArithmeticExpression getArith() {
        return (ArithmeticExpression) operand;
    }

    @Override
    public AssignmentValue evaluate(FieldCache sourceRec, FieldCache targetRec, String form, Entry sourceEntry, Entry targetEntry,
            DataType targetDataType) throws Exception {
        return operand.evaluate(sourceRec, targetRec, form, sourceEntry, targetEntry, targetDataType);
    }

    /** Evaluates an operand that needs no entry: a value, a bound variable, a keyword, or arithmetic of those. */
    @Override
    public AssignmentValue evaluateOn(QueryUtil svr) throws Exception {
        // Only an operand that implements ServerEvaluable is evaluated without an entry. Any other
        // operand throws, with the expression's text in the message.
        if (operand instanceof ServerEvaluable) {
            return ((ServerEvaluable) operand).evaluateOn(svr);
        }
        throw new Exception(String.format("%s can only be evaluated against an entry", this));
    }

    @Override
    public DataType resolveType(FieldCache sourceRec, String mapName, DataType targetDataType) throws Exception {
        return operand.resolveType(sourceRec, mapName, targetDataType);
    }

    @Override
    public DataType getDataType() throws Exception {
        return operand.getDataType();
    }

    @Override
    public void collectIdentifiers(Set<String> identifiers) {
        operand.collectIdentifiers(identifiers);
    }

    @Override
    public void registerVariables(Map<String, Variable> variableMap) throws Exception {
        operand.registerVariables(variableMap);
    }

    @Override
    public void bindValues(Map<String, VariableValue> variableValues) throws VariableException {
        operand.bindValues(variableValues);
    }

    @Override
    public int renameVariable(String oldIdentifier, String newIdentifier) {
        return operand.renameVariable(oldIdentifier, newIdentifier);
    }

    @Override
    public boolean usesVariable(String variableIdentifier) {
        return operand.usesVariable(variableIdentifier);
    }

    @Override
    public boolean isTempVariable() {
        return operand.isTempVariable();
    }

    @Override
    public String toString() {
        return operand.toString();
    }
}
