/*
 * Shows and edits a form mapping's attachment settings. init fills the mode list and the
 * comma-joined field names from the definition. handleApplyAction writes the chosen mode index and
 * the parsed names back to that same definition, so init must run before Apply.
 */
package UI;

import app.connection.DataManagerDef;
import java.util.Arrays;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * The options tab (FieldMappingsOptions.fxml): which attachments migrate with the entries.
 */
public class FieldMappingsOptionsController {

    /**
     * The definition stores the mode as an index into this array, so the order of its entries must
     * stay fixed.
     */
    static final String[] ATTACHMENT_MODES = {"No Attachments", "Attachments of the Named Fields", "All Attachments"};

    @FXML private ChoiceBox<String> cboAttachmentMode;
    @FXML private TextField txtAttachmentFields;
    private DataManagerDef definition;

    public void setStage(Stage stage) {
    }

    public void init(DataManagerDef definition) {
        this.definition = definition;
        cboAttachmentMode.setItems(FXCollections.observableArrayList(ATTACHMENT_MODES));
        // The stored mode is used as an index: 0 selects "No Attachments" and 2 selects "All
        // Attachments".
        cboAttachmentMode.getSelectionModel().select(definition.getAttachmentMode());
        txtAttachmentFields.setText(String.join(",", definition.getAttachmentOptions().getFieldNames()));
    }

    @FXML
    private void handleApplyAction(ActionEvent event) {
        definition.setAttachmentMode(cboAttachmentMode.getSelectionModel().getSelectedIndex());
        definition.getAttachmentOptions().getFieldNames().clear();
        // Null text counts as empty, so the stored name list is left cleared.
        String names = txtAttachmentFields.getText() == null ? "" : txtAttachmentFields.getText().trim();
        if (!names.isEmpty()) {
            // Splits on commas and any spaces around them; for example, "Attach1 , Attach2" gives
            // Attach1 and Attach2.
            definition.getAttachmentOptions().getFieldNames().addAll(Arrays.asList(names.split("\\s*,\\s*")));
        }
    }
}
