/*
 * Edits a simple mapping's one source field, chosen from the fields of the source form. show lists
 * the fields and then selects the stored one, and apply writes the choice back. editedValues and
 * mappingValues give one-element lists that are compared to detect edits.
 */
package UI;

import app.connection.SimpleFieldMapping;
import java.util.Arrays;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

/**
 * The Simple mapping pane (FieldMappingSimple.fxml): the source field whose value the target takes.
 */
public class SimpleMappingController extends FieldMappingDetailController {

    @FXML private ComboBox<String> cboSourceField;

    @Override
    protected void show() throws Exception {
        listFields(cboSourceField, context.getSourceServer(), mapDefinition.getSourceFormName());
        cboSourceField.setValue(((SimpleFieldMapping) mapping).getSourceField());
    }

    @Override
    protected void apply() {
        ((SimpleFieldMapping) mapping).setSourceField(cboSourceField.getValue());
    }

    @Override
    protected List<Object> editedValues() {
        return Arrays.asList(cboSourceField.getValue());
    }

    @Override
    protected List<Object> mappingValues() {
        return Arrays.asList(((SimpleFieldMapping) mapping).getSourceField());
    }
}
