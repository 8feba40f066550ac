/*
 * Maps a target field straight to the value of one source field. The field name is set with
 * observer notification and written to and read from a SourceField XML child after the base
 * content. Both the description and the validation work from that single name.
 */
package app.connection;

import common.ErrorDetail;
import java.util.List;
import java.util.Set;
import logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A target field that takes the value of a source field.
 */
public class SimpleFieldMapping extends FieldMapping {

    private String sourceField = null;

    public SimpleFieldMapping() {
        type = FieldMappingType.Simple;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
        setChanged();
        notifyObservers();
    }

    @Override
    public Set<String> getReferencedFields() {
        return sourceField == null ? Set.of() : Set.of(sourceField);
    }

    @Override
    public String describe() {
        // Returns the source field name itself, or the incomplete marker while no name is set.
        return sourceField == null ? "--INCOMPLETE--" : sourceField;
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element element = super.toXml(doc, parent);
        appendText(doc, element, "SourceField", sourceField);
        return element;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        super.fromXml(doc, root);
        sourceField = childText(root, "SourceField");
    }

    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
        boolean valid = super.validate(errorList, source);
        // A null name and an empty name both count as missing. Either one adds a warning labelled
        // with the source and returns false, whatever the base check returned.
        if (sourceField == null || sourceField.isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "No source field specified"), Logger.LogLevel.WARNING));
            return false;
        }
        return valid;
    }
}
