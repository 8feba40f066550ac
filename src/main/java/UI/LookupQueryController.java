/*
 * Holds one lookup query for the form mapping: init keeps the definition and shows its query,
 * hasChanges compares the text with the stored query, and saveChanges stores the text only after
 * it parses as a target lookup. init must run first, since saveChanges writes to the kept
 * definition.
 */
package UI;

import app.connection.DataManagerDef;
import app.expr.BaseExpression.ExpressionContext;
import app.expr.LookupQualifier;
import dialog.Dialogs;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import util.Constants;

/**
 * The lookup query tab (DMDLookupQuery.fxml): the target lookup that finds the record an entry updates.
 */
public class LookupQueryController {

    @FXML private TextArea txtQuery;
    private DataManagerDef definition;

    public void setStage(Stage stage) {
    }

    public void init(DataManagerDef definition) {
        this.definition = definition;
        txtQuery.setText(definition.getLookupQuery());
    }

    public String getQueryName() {
        return "Target Lookup";
    }

    public boolean hasChanges() {
        // Before init there is no definition, so no changes are reported.
        return definition != null && !Constants.equalValues(txtQuery.getText(), definition.getLookupQuery());
    }

    /** Stores the query when it parses as a target lookup qualifier. */
    public boolean saveChanges() {
        try {
            if (txtQuery.getText() != null && !txtQuery.getText().isBlank()) {
                // Only a parse check: the qualifier object is dropped. Blank text skips it and is
                // stored as typed; a failed parse shows the error and leaves the stored query
                // unchanged.
                new LookupQualifier(ExpressionContext.TARGET_LOOKUP, txtQuery.getText());
            }
            definition.setLookupQuery(txtQuery.getText());
            return true;
        } catch (Exception ex) {
            Dialogs.showError(definition, "Invalid Lookup Query", ex);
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
