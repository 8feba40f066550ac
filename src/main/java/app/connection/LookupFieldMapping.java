/*
 * Holds a lookup mapping: a Lookup naming the form to search, its qualifier and whether it runs on
 * the target server, plus the name of the field whose value the found record supplies. setLookup
 * replaces both together and notifies observers. toXml and fromXml store them as child elements of
 * the FieldMapping element the base class writes. validate checks the target first, then that both
 * parts are set, then that the qualifier parses as a lookup qualifier for its side.
 */
package app.connection;

import app.expr.BaseExpression.ExpressionContext;
import app.expr.LookupQualifier;
import common.ErrorDetail;
import java.util.List;
import logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import schema.FieldDefinition;
import app.cache.FieldCache;

/**
 * A target field that takes a field of the record a lookup query finds.
 */
public class LookupFieldMapping extends FieldMapping {

    /** The lookup query: the form it searches, on the source or the target server, and its qualifier. */
    public static class Lookup {

        private final String form;
        private final String qualifier;
        private final boolean targetLookup;

        public Lookup(String form, String qualifier, boolean targetLookup) {
            this.form = form;
            this.qualifier = qualifier;
            this.targetLookup = targetLookup;
        }

        public String getForm() {
            return form;
        }

        public String getQualifier() {
            return qualifier;
        }

        public boolean isTargetLookup() {
            return targetLookup;
        }
    }

    /**
     * Null until setLookup or fromXml sets it. describe, toXml and validate treat null as an
     * unfinished mapping. getReturnField reads it with no null check, so call that only once a
     * lookup is set.
     */
    private Lookup lookup = null;
    private String returnField = null;

    public LookupFieldMapping() {
        type = FieldMappingType.Lookup;
    }

    public Lookup getLookup() {
        return lookup;
    }

    public void setLookup(Lookup lookup, String returnField) {
        this.lookup = lookup;
        this.returnField = returnField;
        // setChanged must come before notifyObservers, because Observable sends no notice unless
        // the object is marked changed.
        setChanged();
        notifyObservers();
    }

    public String getReturnFieldName() {
        return returnField;
    }

    /** The returned field's definition on the searched server. */
    public FieldDefinition getReturnField() throws Exception {
        // The lookup's side picks the cache: a target lookup reads the field definition from the
        // target server, any other lookup from the source server.
        FieldCache server = lookup.isTargetLookup() ? context.getTargetServer() : context.getSourceServer();
        return server.getField(lookup.getForm(), returnField);
    }

    @Override
    public String describe() {
        return lookup == null ? "--INCOMPLETE--" : String.format("%s.%s WHERE %s", lookup.getForm(), returnField, lookup.getQualifier());
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element element = super.toXml(doc, parent);
        // With no lookup, only the base attributes are written, so a later fromXml finds no
        // LookupForm and leaves lookup null.
        if (lookup != null) {
            appendText(doc, element, "LookupForm", lookup.getForm());
            appendText(doc, element, "Qualifier", lookup.getQualifier());
            appendText(doc, element, "TargetLookup", Boolean.toString(lookup.isTargetLookup()));
            appendText(doc, element, "ReturnField", returnField);
        }
        return element;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        super.fromXml(doc, root);
        String form = childText(root, "LookupForm");
        // Whether a LookupForm element is present decides if a lookup is rebuilt. A missing
        // TargetLookup text parses as false, so that lookup searches the source.
        if (form != null) {
            lookup = new Lookup(form, childText(root, "Qualifier"), Boolean.parseBoolean(childText(root, "TargetLookup")));
            returnField = childText(root, "ReturnField");
        }
    }

    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
        // The base result is kept while the lookup checks still run, so one call can report both
        // an empty target and a bad lookup.
        boolean valid = super.validate(errorList, source);
        if (lookup == null || returnField == null) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "A lookup needs a form, a qualifier and a field to return"), Logger.LogLevel.WARNING));
            return false;
        }
        try {
            // Parsing the qualifier in its side's context is the check itself. Any exception the
            // constructor throws becomes a warning with its message, and the parsed object is not
            // kept.
            new LookupQualifier(lookup.isTargetLookup() ? ExpressionContext.TARGET_LOOKUP : ExpressionContext.SOURCE_LOOKUP, lookup.getQualifier());
        } catch (Exception ex) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, ex.getMessage()), Logger.LogLevel.WARNING));
            return false;
        }
        return valid;
    }
}
