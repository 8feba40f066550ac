/*
 * Edits a reference mapping: the source field, and the match field in the form that the target
 * field refers to. show lists the source form's fields. It then reads the target field's Reference
 * property to find the referenced form and lists that form's fields. apply stores both choices in
 * one call.
 */
package UI;

import app.connection.Reference;
import java.util.Arrays;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import schema.FieldDefinition;

/**
 * The Reference mapping pane (FieldMappingReference.fxml): the source field whose value finds the
 * referenced record, and the field of the referenced table it is matched with.
 */
public class ReferenceMappingController extends FieldMappingDetailController {

    @FXML private ComboBox<String> cboSourceField;
    @FXML private ComboBox<String> cboMatchField;

    @Override
    protected void show() throws Exception {
        listFields(cboSourceField, context.getSourceServer(), mapDefinition.getSourceFormName());
        // With no target server, or no such target field, the referenced form stays unknown and
        // the match list is not filled.
        FieldDefinition target = context.getTargetServer() == null ? null
                : context.getTargetServer().getField(mapDefinition.getTargetFormName(), mapping.getTargetField());
        String referenced = target == null ? null : target.getProperty("Reference");
        // A missing or empty Reference property leaves the match list unfilled; the stored match
        // field is still set as the value below.
        if (referenced != null && !referenced.isEmpty()) {
            listFields(cboMatchField, context.getTargetServer(), referenced);
        }
        // The values are set after the lists are filled, so each box already holds its choices.
        cboSourceField.setValue(((Reference) mapping).getSourceField());
        cboMatchField.setValue(((Reference) mapping).getMatchField());
    }

    @Override
    protected void apply() {
        ((Reference) mapping).setFields(cboSourceField.getValue(), cboMatchField.getValue());
    }

    @Override
    protected List<Object> editedValues() {
        return Arrays.asList(cboSourceField.getValue(), cboMatchField.getValue());
    }

    @Override
    protected List<Object> mappingValues() {
        return Arrays.asList(((Reference) mapping).getSourceField(), ((Reference) mapping).getMatchField());
    }
}
