package schema;

import dbquery.Server;
import java.util.HashMap;
import java.util.Map;
import javafx.util.Callback;

/**
 * A form (or table or view) of a server, with its properties.
 */
public class FormInfo {

    private final Server server;
    private final String name;
    private final String type;
    private String description;
    private final Map<String, String> properties = new HashMap<>();
    private Callback<FormInfo, String> labelCallback;

    public FormInfo(Server server, String name, String type, String description) {
        this.server = server;
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** Returns the property, or an empty text for a missing one when 'emptyIfMissing'. */
    public String getProperty(String key, boolean emptyIfMissing) {
        String value = properties.get(key);
        return value == null && emptyIfMissing ? "" : value;
    }

    public void setLabelCallback(Callback<FormInfo, String> labelCallback) {
        this.labelCallback = labelCallback;
    }

    public String getLabel() {
        return labelCallback == null ? name : labelCallback.call(this);
    }

    /** The form's fields as the server defines them, keyed by name. */
    public Map<String, FieldDefinition> getFields() throws Exception {
        return server.getFieldCache().getFields(name);
    }

    public FieldDefinition getField(String fieldName) throws Exception {
        return getFields().get(fieldName);
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
