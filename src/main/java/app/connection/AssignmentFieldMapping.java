/*
 * Holds a target field mapping whose value comes from an expression string. The string is parsed
 * on demand, both for validation and to collect the field names it refers to. If parsing fails, it
 * yields no referenced fields and a warning in validation. In the XML, the expression is kept as
 * an Expression child element.
 */
package app.connection;

import app.expr.Assignment;
import app.expr.BaseExpression.ExpressionContext;
import common.ErrorDetail;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A target field that takes the value of an expression, such as 'Ticket ' + "Number".
 */
public class AssignmentFieldMapping extends FieldMapping {

    /**
     * Stays null until set or read from XML; describe then shows --INCOMPLETE--.
     */
    private String expression = null;

    public AssignmentFieldMapping() {
        type = FieldMappingType.Assignment;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
        // Observers are told of each set, even when the value does not change.
        setChanged();
        notifyObservers();
    }

    /** The parsed expression. */
    public Assignment parse() throws Exception {
        // A new Assignment is built on every call; the parsed result is not kept.
        return new Assignment(ExpressionContext.ASSIGNMENT, expression);
    }

    @Override
    public Set<String> getReferencedFields() {
        Set<String> fields = new HashSet<>();
        try {
            // An expression that fails to parse yields an empty set rather than an error.
            parse().collectIdentifiers(fields);
        } catch (Exception unparsable) {
        }
        return fields;
    }

    @Override
    public String describe() {
        return expression == null ? "--INCOMPLETE--" : expression;
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element element = super.toXml(doc, parent);
        appendText(doc, element, "Expression", expression);
        return element;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        super.fromXml(doc, root);
        expression = childText(root, "Expression");
    }

    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
        // The base checks run first. A parse failure adds a warning, the source followed by the
        // parser's message (for example "Status: " and then the message), and returns false
        // whatever the base checks gave.
        boolean valid = super.validate(errorList, source);
        try {
            parse();
        } catch (Exception ex) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, ex.getMessage()), Logger.LogLevel.WARNING));
            return false;
        }
        return valid;
    }
}
