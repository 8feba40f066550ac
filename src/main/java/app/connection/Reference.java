/*
 * Maps a target reference field by naming a source field whose value is matched against a match
 * field of the referenced table. The two names are always set together, and setting them notifies
 * observers so that views showing the mapping can refresh. They are written as two XML children
 * after the base class's content and read back the same way. Validation warns when either name is
 * missing.
 */
package app.connection;

import common.ErrorDetail;
import java.util.List;
import java.util.Set;
import logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A reference field of the target that points at the record of its referenced table whose match field
 * holds the source field's value. Also what a removed mapping leaves broken: 'description' says which.
 */
public class Reference extends FieldMapping {

    /**
     * Free text that names the broken mapping this reference stands for; it is empty by default.
     */
    public String description = "";
    private String sourceField = null;
    private String matchField = null;

    public Reference() {
        type = FieldMappingType.Reference;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getMatchField() {
        return matchField;
    }

    public void setFields(String sourceField, String matchField) {
        this.sourceField = sourceField;
        this.matchField = matchField;
        // setChanged has to come first, because the observer notification that follows is only
        // sent once the object is marked as changed.
        setChanged();
        notifyObservers();
    }

    @Override
    public Set<String> getReferencedFields() {
        // Only the source field is reported, so a null source field gives an empty set.
        return sourceField == null ? Set.of() : Set.of(sourceField);
    }

    @Override
    public String describe() {
        // For example, source field Company with match field name gives "Company -> [name]". If
        // either name is null, the incomplete marker is returned instead.
        return sourceField == null || matchField == null ? "--INCOMPLETE--" : String.format("%s -> [%s]", sourceField, matchField);
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element element = super.toXml(doc, parent);
        appendText(doc, element, "SourceField", sourceField);
        appendText(doc, element, "MatchField", matchField);
        return element;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        super.fromXml(doc, root);
        sourceField = childText(root, "SourceField");
        matchField = childText(root, "MatchField");
    }

    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
        boolean valid = super.validate(errorList, source);
        // If either part is missing, a warning is added and the result is false even when the base
        // check passed. Otherwise the base result stands.
        if (sourceField == null || matchField == null) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "A reference needs a source field and a field to match"), Logger.LogLevel.WARNING));
            return false;
        }
        return valid;
    }
}
