/*
 * Loads the fields of one source form into a combo box through LoadingComboBox, keyed by field
 * name so that selectField can pick an entry by its name.
 */
package Controls;

import app.connection.ConnectionContext;
import java.util.ArrayList;
import javafx.beans.value.ChangeListener;
import schema.FieldDefinition;

/**
 * The fields of a source form, loaded from the project's source server.
 */
public class SourceFieldComboBox extends LoadingComboBox<FieldDefinition> {

    public void loadFields(ConnectionContext context, String form, ChangeListener<Number> listener) {
        // The values of the field map are copied into a new list, and the listener is passed on to
        // load unchanged.
        load(() -> new ArrayList<>(context.getSourceServer().getFields(form).values()), listener);
    }

    public void selectField(String name) {
        select(name);
    }

    @Override
    protected String keyOf(FieldDefinition item) {
        return item.getName();
    }
}
