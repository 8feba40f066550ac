package app.expr;

import app.connection.VariableValue;
import java.util.Map;

/**
 * The parser base of the expression nodes: the whole text, the window of it a node covers, the
 * context the expression is written in and the scanning helpers the nodes share.
 */
public class BaseExpression {

    /** Where an expression is written. */
    public enum ExpressionContext {
        ASSIGNMENT,
        SOURCE_LOOKUP,
        TARGET_LOOKUP,
        SOURCE_FILTER,
        TARGET_FILTER
    }

    /** Which values the variables of an expression are taken from. */
    public enum ContextSource {
        EXEC,
        SOURCE,
        TARGET
    }

    protected BaseExpression parent;
    protected ExpressionContext context;
    protected char[] chars;
    protected int pos;
    protected int len;
    private ContextSource contextSource = ContextSource.EXEC;

    protected BaseExpression(ExpressionContext context, String text) {
        this.context = context;
        this.chars = text.toCharArray();
        this.pos = 0;
        this.len = chars.length;
    }

    protected BaseExpression(BaseExpression parent) {
        this.parent = parent;
        if (parent != null) {
            context = parent.context;
            chars = parent.chars;
            pos = parent.pos;
            len = parent.len;
        }
    }

    public BaseExpression(BaseExpression parent, char[] source, int offset, int length) {
        this(parent);
        chars = source;
        pos = offset;
        len = length;
    }

    public ExpressionContext getContext() {
        return context;
    }

    public ContextSource getContextSource() {
        return contextSource;
    }

    /** Sets where the variables' values come from, for this node and the expression it is part of. */
    protected void setContextSource(ContextSource source) {
        contextSource = source;
        if (parent != null) {
            parent.setContextSource(source);
        }
    }

    protected int lastIndex() {
        return pos + len - 1;
    }

    protected String text() {
        return String.copyValueOf(chars, pos, len);
    }

    /** Returns the index of the delimiter closing the one at 'start'; a doubled delimiter stands for itself. */
    protected int findDelimiterEnd(int start) throws Exception {
        char delimiter = chars[start];
        for (int i = start + 1; i <= lastIndex(); i++) {
            if (chars[i] == delimiter) {
                if (i < lastIndex() && chars[i + 1] == delimiter) {
                    i++;
                } else {
                    return i;
                }
            }
        }
        throw new Exception(String.format("Closing %s not found. [position %d]%n%s", delimiter, start + 1, showPosition(start + 1)));
    }

    protected void skipLeading(int count) {
        pos += count;
        len -= count;
    }

    protected void skipTrailing(int count) {
        len -= count;
    }

    protected void trimWhitespace() {
        while (len > 0 && Character.isWhitespace(chars[pos])) {
            skipLeading(1);
        }
        while (len > 0 && Character.isWhitespace(chars[lastIndex()])) {
            skipTrailing(1);
        }
    }

    /** Removes parentheses that enclose the whole window. */
    protected void stripParentheses() throws Exception {
        while (len > 1 && chars[pos] == '(' && findClosingParenthesis(pos) == lastIndex()) {
            skipLeading(1);
            skipTrailing(1);
            trimWhitespace();
        }
    }

    protected int findClosingParenthesis(int start) throws Exception {
        int depth = 0;
        for (int i = start; i <= lastIndex(); i++) {
            i = skipQuoted(i);
            if (chars[i] == '(') {
                depth++;
            } else if (chars[i] == ')' && --depth == 0) {
                return i;
            }
        }
        throw new Exception(String.format("Closing parenthesis not found. [position %d]%n%s", start + 1, showPosition(start + 1)));
    }

    /** Returns the end of the quoted string, field or variable starting at 'i', else 'i'. */
    protected int skipQuoted(int i) throws Exception {
        return (chars[i] == '\'' || chars[i] == '"' || chars[i] == '#') ? findDelimiterEnd(i) : i;
    }

    /** Tells whether the word (such as AND or MOD) stands at 'i', apart from the text around it. */
    protected boolean isWordAt(int i, String word) {
        int end = i + word.length();
        return end <= pos + len && String.copyValueOf(chars, i, word.length()).equals(word)
                && (i == pos || !Character.isLetterOrDigit(chars[i - 1]))
                && (end == pos + len || !Character.isLetterOrDigit(chars[end]));
    }

    /** Shows the whole text with a caret under the (1-based) position. */
    protected String showPosition(int position) {
        StringBuilder caret = new StringBuilder();
        for (int i = 1; i < position; i++) {
            caret.append(' ');
        }
        return String.format("%s%n%s^", new String(chars), caret);
    }

    protected boolean isNumeric() {
        return len > 0 && text().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    protected boolean isInteger() {
        return isNumeric() && text().indexOf('.') < 0;
    }

    /* Defaults for the nodes that hold no variables. */

    public void registerVariables(Map<String, Variable> variableMap) throws Exception {
    }

    public void bindValues(Map<String, VariableValue> variableValues) throws VariableException {
    }

    public boolean usesVariable(String variableIdentifier) {
        return false;
    }

    public boolean isTempVariable() {
        return false;
    }
}
