/*
 * Loads the entries of a field's value list into a combo box, keyed by each entry's value.
 * getServer picks the server the field is read from, so a subclass can point the same loading at
 * another server.
 */
package Controls;

import app.cache.FieldCache;
import app.connection.ConnectionContext;
import javafx.beans.value.ChangeListener;
import schema.ChoiceValue;

/**
 * The values of a source field's value list, loaded from the project's source server.
 */
public class SourceFieldValueComboBox extends LoadingComboBox<ChoiceValue> {

    public void loadValues(ConnectionContext context, String form, String field, ChangeListener<Number> listener) {
        // The server is resolved before load is called, so the supplier only has to read the
        // field.
        FieldCache server = getServer(context);
        load(() -> server.getField(form, field).listEntries(), listener);
    }

    protected FieldCache getServer(ConnectionContext context) {
        return context.getSourceServer();
    }

    @Override
    protected String keyOf(ChoiceValue item) {
        return item.getValue();
    }
}
