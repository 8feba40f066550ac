package app.cache;

import app.expr.AssignmentValue;
import data.EntryValue;
import dbquery.Server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import logging.Logger;
import schema.FieldDefinition;
import schema.FormInfo;

/**
 * The forms and field definitions read from a server, each read once, and the values of their fields.
 */
public class FieldCache extends Observable {

    private final Server server;
    /**
     * Null until the forms are first read, and again after clear().
     */
    private Map<String, FormInfo> forms = null;
    private final Map<String, Map<String, FieldDefinition>> fields = new HashMap<>();

    public FieldCache(Server server) {
        this.server = server;
    }

    public Server getServer() {
        return server;
    }

    /** Names the server the cache belongs to. */
    public String getKey() {
        return server.getDisplayName();
    }

    public Logger getLogger() {
        return server.getLogger();
    }

    /**
     * Clearing makes the next calls read forms and fields from the server again.
     */
    public void clear() {
        forms = null;
        fields.clear();
    }

    public Map<String, FormInfo> getForms() throws Exception {
        if (forms == null) {
            // The forms are read from the server once; later calls reuse them until clear().
            forms = server.buildFormMap();
        }
        return forms;
    }

    public FormInfo getForm(String form) throws Exception {
        FormInfo info = getForms().get(form);
        if (info == null) {
            // A missing form throws, while a missing field gives null.
            throw new Exception(String.format("Form [%s] not found on %s", form, getKey()));
        }
        return info;
    }

    public Map<String, FieldDefinition> getFields(String form) throws Exception {
        Map<String, FieldDefinition> formFields = fields.get(form);
        // Each form's fields are read once and kept for later calls.
        if (formFields == null) {
            formFields = server.buildFieldMap(form);
            fields.put(form, formFields);
        }
        return formFields;
    }

    /** The definitions of the named fields, in their order; a missing field gives null. */
    public List<FieldDefinition> getFields(String form, List<String> names) throws Exception {
        List<FieldDefinition> list = new ArrayList<>();
        for (String name : names) {
            list.add(getField(form, name));
        }
        return list;
    }

    /** The fields of the form whose name matches (when given) and whose type name is the one given. */
    public List<FieldDefinition> findFields(String form, String namePattern, String typeName, boolean mandatoryOnly,
            String label, String property) throws Exception {
        List<FieldDefinition> found = new ArrayList<>();
        for (FieldDefinition field : getFields(form).values()) {
            // The pattern has to match the whole name, and the type name is compared ignoring
            // case; a null pattern or type matches every field.
            if ((namePattern == null || field.getName().matches(namePattern)) && (typeName == null || typeName.equalsIgnoreCase(field.getTypeName()))
                    && (!mandatoryOnly || field.isMandatory())) {
                found.add(field);
            }
        }
        return found;
    }

    public String getFieldDescription(String form, String name) throws Exception {
        FieldDefinition field = getField(form, name);
        // A field the form lacks is described by its own name.
        return field == null ? name : field.getDescription();
    }

    public FieldDefinition getField(String form, String name) throws Exception {
        // A field the form lacks gives null.
        return getFields(form).get(name);
    }

    /** Converts a field's value as the server returned it to the value expressions work with. */
    public AssignmentValue getValue(String form, String name, EntryValue value) throws Exception {
        return server.convertToValue(form, name, value);
    }
}
