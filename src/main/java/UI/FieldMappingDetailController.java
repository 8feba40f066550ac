package UI;

import app.connection.ConnectionContext;
import app.connection.FieldMapDefinition;
import app.connection.FieldMapping;
import common.ErrorDetail;
import dialog.Dialogs;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import app.cache.FieldCache;

/**
 * What the Simple, Reference, Assignment and Lookup panes share: the mapping they edit, its store,
 * the title, and Apply, which validates the edited mapping and stores it.
 */
public abstract class FieldMappingDetailController extends MappingControllerBase {

    @FXML protected Label title;

    protected FieldMapping mapping;

    @Override
    public void loadMapping(ConnectionContext context, FieldMapDefinition definition, FieldMapping mapping) throws Exception {
        this.context = context;
        this.mapDefinition = definition;
        this.mapping = mapping;
        // The title names the mapping type and, in brackets, the target field.
        title.setText(String.format("%s mapping of [%s]", mapping.getMappingType(), mapping.getTargetField()));
        // The fields are set before show(), which reads them.
        show();
    }

    /** Shows the mapping's values in the controls. */
    protected abstract void show() throws Exception;

    /** Writes the controls' values to the mapping. */
    protected abstract void apply() throws Exception;

    /** The values the controls hold and the mapping holds, compared to tell whether there are edits. */
    protected abstract List<Object> editedValues();

    protected abstract List<Object> mappingValues();

    @Override
    public boolean save() {
        try {
            // The controls are written into the mapping first, because validation checks the
            // mapping itself.
            apply();
            List<ErrorDetail> errors = new ArrayList<>();
            if (!mapping.validate(errors, mapping.getTargetField())) {
                // Only the first error is shown.
                Dialogs.showError(context, "Invalid Mapping", errors.get(0).getMessage());
                return false;
            }
            // The mapping is added only once it validates.
            mapDefinition.addMapping(mapping);
            return true;
        } catch (Exception ex) {
            Dialogs.showError(context, "Failed to Apply the Mapping", ex);
            return false;
        }
    }

    @FXML
    protected void handleApplyAction(ActionEvent event) {
        save();
    }

    @Override
    public FieldMapping getMapping() {
        return mapping;
    }

    @Override
    public Node getFocusNode() {
        return parentNode;
    }

    @Override
    public boolean hasChanges() {
        // A mapping that is not the one stored for its target field, such as a new one, counts as
        // changed even when no value was edited.
        return mapping != null && (mapDefinition.getMapping(mapping.getTargetField()) != mapping || !Objects.equals(editedValues(), mappingValues()));
    }

    @Override
    public double getPrefHeight() {
        // Styles are applied first, so the height reflects them before the node is laid out; -1
        // asks for the height at no fixed width.
        parentNode.applyCss();
        return parentNode.prefHeight(-1);
    }

    /** Lists the fields of a form of the source or target server in the combo box. */
    protected static void listFields(ComboBox<String> box, FieldCache server, String form) throws Exception {
        // Without a server the list is empty; otherwise it holds the form's field names.
        box.setItems(FXCollections.observableArrayList(server == null ? List.of() : new ArrayList<>(server.getFields(form).keySet())));
    }
}
