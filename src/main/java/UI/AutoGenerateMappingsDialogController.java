/*
 * Collects the options for generating mappings and records whether the user confirmed them. The
 * caller sets the stage and the option list, shows the dialog, then reads isConfirmed and the
 * getters. OK and Cancel both close the stage, but only OK sets confirmed.
 */
package UI;

import java.util.List;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.stage.Stage;

/**
 * The generate mappings dialog (AutoGenerateMappingsDialog.fxml): how targets are matched with source
 * fields, whether existing mappings are replaced and whether system fields are included.
 */
public class AutoGenerateMappingsDialogController {

    @FXML private ChoiceBox<String> cboMatchType;
    @FXML private CheckBox chkOverwrite;
    @FXML private CheckBox chkIncludeSystemFields;
    private Stage stage;
    /**
     * Stays false when the dialog is closed with Cancel or by the window itself.
     */
    private boolean confirmed = false;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setMappingOptions(List<String> options) {
        cboMatchType.setItems(FXCollections.observableArrayList(options));
        // The first option is preselected, so getMatchType gives 0 unless the user changes it.
        cboMatchType.getSelectionModel().select(0);
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * An index into the list given to setMappingOptions; for example, 1 means its second entry.
     */
    public int getMatchType() {
        return cboMatchType.getSelectionModel().getSelectedIndex();
    }

    public boolean isOverwrite() {
        return chkOverwrite.isSelected();
    }

    public boolean isIncludeSystemFields() {
        return chkIncludeSystemFields.isSelected();
    }

    @FXML
    private void handleOkAction(ActionEvent event) {
        confirmed = true;
        stage.close();
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        stage.close();
    }
}
