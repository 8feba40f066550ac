package app.cache;

import app.expr.AssignmentValue;
import data.EntryValue;
import dbquery.Server;
import java.util.HashMap;
import java.util.Map;
import schema.FieldDefinition;

/**
 * The field definitions of a server's forms, read once per form, and the values of their fields.
 */
public class FieldCache {

    private final Server server;
    private final String formName;
    private final Map<String, Map<String, FieldDefinition>> fields = new HashMap<>();

    public FieldCache(Server server, String formName) {
        this.server = server;
        this.formName = formName;
    }

    public Server getServer() {
        return server;
    }

    public String getFormName() {
        return formName;
    }

    public Map<String, FieldDefinition> getFields(String form) throws Exception {
        Map<String, FieldDefinition> formFields = fields.get(form);
        if (formFields == null) {
            formFields = server.buildFieldMap(form);
            fields.put(form, formFields);
        }
        return formFields;
    }

    public FieldDefinition getField(String form, String name) throws Exception {
        return getFields(form).get(name);
    }

    /** Converts a field's value as the server returned it to the value expressions work with. */
    public AssignmentValue getValue(String form, String name, EntryValue value) throws Exception {
        return server.convertToValue(form, name, value);
    }
}
