/*
 * Edits a lookup mapping: the form searched, whether that search runs on the target server, the
 * qualifier and the returned field. show fills the controls from the mapping and lists the form's
 * fields on the chosen server. apply builds a new Lookup from the controls. editedValues and
 * mappingValues list the four values in the same order so they can be compared.
 */
package UI;

import app.connection.LookupFieldMapping;
import java.util.Arrays;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * The Lookup mapping pane (FieldMappingLookup.fxml): the form searched on the source or the target
 * server, the qualifier that finds the record, and the field returned.
 */
public class LookupMappingController extends FieldMappingDetailController {

    @FXML private TextField txtLookupForm;
    @FXML private CheckBox chkTargetLookup;
    @FXML private TextArea txtQualifier;
    @FXML private ComboBox<String> cboReturnField;

    @Override
    protected void show() throws Exception {
        LookupFieldMapping.Lookup lookup = ((LookupFieldMapping) mapping).getLookup();
        // A mapping with no lookup yet shows an empty form, an empty qualifier and an unchecked
        // target box.
        txtLookupForm.setText(lookup == null ? null : lookup.getForm());
        chkTargetLookup.setSelected(lookup != null && lookup.isTargetLookup());
        txtQualifier.setText(lookup == null ? null : lookup.getQualifier());
        // The return fields are listed before the stored return field is set, so the combo box
        // already holds the form's fields.
        listReturnFields();
        cboReturnField.setValue(((LookupFieldMapping) mapping).getReturnFieldName());
        // When the form field loses focus, the return fields are listed again for the form now
        // typed, on the server the check box picks.
        txtLookupForm.focusedProperty().addListener((obs, was, is) -> {
            if (!is) {
                try {
                    listReturnFields();
                } catch (Exception notAForm) {
                    cboReturnField.getItems().clear();
                }
            }
        });
    }

    private void listReturnFields() throws Exception {
        // With no form named, the list is left as it was.
        if (txtLookupForm.getText() != null && !txtLookupForm.getText().isEmpty()) {
            listFields(cboReturnField, chkTargetLookup.isSelected() ? context.getTargetServer() : context.getSourceServer(), txtLookupForm.getText());
        }
    }

    @Override
    protected void apply() {
        ((LookupFieldMapping) mapping).setLookup(new LookupFieldMapping.Lookup(txtLookupForm.getText(), txtQualifier.getText(),
                chkTargetLookup.isSelected()), cboReturnField.getValue());
    }

    @Override
    protected List<Object> editedValues() {
        return Arrays.asList(txtLookupForm.getText(), chkTargetLookup.isSelected(), txtQualifier.getText(), cboReturnField.getValue());
    }

    @Override
    protected List<Object> mappingValues() {
        LookupFieldMapping.Lookup lookup = ((LookupFieldMapping) mapping).getLookup();
        // The values follow the order of editedValues. With no lookup, a false target flag and
        // nulls stand for the empty pane.
        return lookup == null ? Arrays.asList(null, false, null, null)
                : Arrays.asList(lookup.getForm(), lookup.isTargetLookup(), lookup.getQualifier(), ((LookupFieldMapping) mapping).getReturnFieldName());
    }
}
