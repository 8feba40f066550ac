/*
 * Holds one source-to-target value pair of a value field map and serialises it as a ValueMapping
 * XML element with SourceValue and TargetValue children. validate checks the pair on its own.
 * validateFields checks it against the source and target connections' value lists and writes its
 * messages to a caller's buffer instead of error details.
 */
package app.connection;

import common.ErrorDetail;
import java.util.List;
import logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One value of a Value mapping: a source value and the target value it becomes.
 */
public class ValueMapping {

    private final ConnectionContext context;
    private final ValueFieldMap owner;
    private String sourceValue;
    private String targetValue;

    public ValueMapping(ConnectionContext context, ValueFieldMap owner) {
        this(context, owner, null, null);
    }

    public ValueMapping(ConnectionContext context, ValueFieldMap owner, String sourceValue, String targetValue) {
        this.context = context;
        this.owner = owner;
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public String getDescription() {
        // A null target value is shown as empty quotes: source Open with no target gives 'Open' ->
        // ''. A null source value is printed as null.
        return String.format("'%s' -> '%s'", sourceValue, targetValue == null ? "" : targetValue);
    }

    public Element toXml(Document doc, Element parent) {
        Element element = doc.createElement("ValueMapping");
        FieldMapping.appendText(doc, element, "SourceValue", sourceValue);
        FieldMapping.appendText(doc, element, "TargetValue", targetValue);
        // The element is attached to the parent here, so callers must not append the returned
        // element again.
        parent.appendChild(element);
        return element;
    }

    public void fromXml(Document doc, Element element) {
        sourceValue = FieldMapping.childText(element, "SourceValue");
        targetValue = FieldMapping.childText(element, "TargetValue");
    }

    public boolean validate(List<ErrorDetail> errorList, String source) {
        if (sourceValue == null || sourceValue.isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s%s", source, "Source value is empty"), Logger.LogLevel.WARNING));
            return false;
        }
        return true;
    }

    /**
     * Checks the values against the fields' value lists: a source value the source list does not hold has
     * no match, and a target value must be one of an exclusive target list. Messages go to the buffer.
     */
    public boolean validateFields(ConnectionInfo source, ConnectionInfo target, StringBuilder messages) {
        boolean valid = true;
        // The source list is only consulted for a pooled source. A source value that the list
        // lacks is reported as having no match.
        if (source != null && source.isPooled() && !source.hasProperty(sourceValue)) {
            append(messages, String.format("Source value '%s' has no match in the source list", sourceValue));
            valid = false;
        }
        // A null target value is not checked, so an unmapped target passes. The check also needs a
        // target connection whose info is valid.
        if (target != null && target.isValid() && targetValue != null && !target.hasProperty(targetValue)) {
            append(messages, String.format("Target value '%s' is not in the target list", targetValue));
            valid = false;
        }
        // Both checks always run, so a single call can add two messages.
        return valid;
    }

    private static void append(StringBuilder messages, String message) {
        if (messages != null) {
            // Each message ends with a newline. With a null buffer the messages are dropped, but
            // the returned boolean still gives the outcome.
            messages.append(message).append("\n");
        }
    }
}
