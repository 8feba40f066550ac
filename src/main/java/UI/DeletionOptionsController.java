/*
 * Moves the two deletion options between the controls and the form mapping definition: init keeps
 * the definition and ties the qualifier field to the check box, load copies the definition's
 * values into the controls, and saveChanges writes them back only once the qualifier parses. init
 * has to run before refreshAll, hasChanges or saveChanges, since they read the kept definition.
 */
package UI;

import app.connection.DataManagerDef;
import app.expr.BaseExpression.ExpressionContext;
import app.expr.LookupQualifier;
import dialog.Dialogs;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import util.Constants;

/**
 * The deletions tab (DMDDeletionOptions.fxml): whether target records no source entry matches are
 * deleted, limited by a target qualifier.
 */
public class DeletionOptionsController {

    @FXML private CheckBox chkDeleteUnmatched;
    @FXML private TextField txtDeletionQualifier;
    private DataManagerDef definition;

    public void setStage(Stage stage) {
    }

    public void init(DataManagerDef definition) {
        this.definition = definition;
        // The binding keeps the qualifier field disabled while the box is unchecked; its text
        // stays in place and is still compared and saved with the unchecked box.
        txtDeletionQualifier.disableProperty().bind(chkDeleteUnmatched.selectedProperty().not());
    }

    public void load(DataManagerDef definition) {
        chkDeleteUnmatched.setSelected(definition.isDeleteUnmatched());
        txtDeletionQualifier.setText(definition.getDeletionQualifier());
    }

    public void refresh() {
    }

    public void refreshAll() {
        load(definition);
    }

    public boolean hasChanges() {
        // Before init the definition is null, so the tab reports no changes.
        return definition != null && (chkDeleteUnmatched.isSelected() != definition.isDeleteUnmatched()
                || !Constants.equalValues(txtDeletionQualifier.getText(), definition.getDeletionQualifier()));
    }

    /** Stores the options when the qualifier parses as a target filter. */
    public boolean saveChanges() {
        try {
            String qualifier = txtDeletionQualifier.getText();
            if (qualifier != null && !qualifier.isBlank()) {
                // The parsed qualifier is thrown away; building it only checks the text, and a
                // failure jumps to the catch before anything is stored. A null or blank qualifier
                // skips the check and is stored as it stands.
                new LookupQualifier(ExpressionContext.TARGET_FILTER, qualifier);
            }
            definition.setDeletionOptions(chkDeleteUnmatched.isSelected(), qualifier);
            return true;
        } catch (Exception ex) {
            // On failure both options stay as they were in the definition, even if the check box
            // changed.
            Dialogs.showError(definition, "Invalid Deletion Qualifier", ex);
            return false;
        }
    }

    @FXML
    private void handleApplyAction(ActionEvent event) {
        saveChanges();
    }

    public void close() {
    }
}
