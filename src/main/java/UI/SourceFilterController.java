/*
 * Keeps two values apart: the text area is the draft and the filter property the applied filter,
 * which the form mapping takes. refresh resets both from the definition, applyChanges moves a
 * draft that parses into the property, and revert copies the property back to the draft. None of
 * these writes to the definition, so init must run before refresh or applyChanges can read from
 * it.
 */
package UI;

import app.connection.DataManagerDef;
import app.expr.BaseExpression.ExpressionContext;
import app.expr.LookupQualifier;
import dialog.Dialogs;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import util.Constants;

/**
 * The source filter tab (DMDSourceFilter.fxml): the qualifier that selects the source entries to migrate.
 */
public class SourceFilterController {

    @FXML private TextArea txtFilter;
    /**
     * Starts empty, but init's refresh replaces it with the definition's filter.
     */
    private final StringProperty filter = new SimpleStringProperty("");
    private DataManagerDef definition;

    public void setStage(Stage stage) {
    }

    public void init(DataManagerDef definition) {
        this.definition = definition;
        refresh();
    }

    /** The applied filter; the form mapping takes it when it changes. */
    public StringProperty getFilterProperty() {
        return filter;
    }

    public void refresh() {
        filter.set(definition.getSourceFilter());
        txtFilter.setText(definition.getSourceFilter());
    }

    public boolean hasChanges() {
        // Compares the draft with the applied filter, not with the definition, so an applied
        // filter the definition has not yet taken counts as no change.
        return definition != null && !Constants.equalValues(txtFilter.getText(), filter.get());
    }

    /** Applies the filter when it parses as a qualifier. */
    public boolean applyChanges() {
        try {
            if (txtFilter.getText() != null && !txtFilter.getText().isBlank()) {
                // Only a parse check; blank text skips it and is applied as typed, and a failed
                // parse keeps the applied filter.
                new LookupQualifier(ExpressionContext.SOURCE_FILTER, txtFilter.getText());
            }
            filter.set(txtFilter.getText());
            return true;
        } catch (Exception ex) {
            Dialogs.showError(definition, "Invalid Source Filter", ex);
            return false;
        }
    }

    @FXML
    private void handleApplyAction(ActionEvent event) {
        applyChanges();
    }

    @FXML
    private void handleRevertAction(ActionEvent event) {
        // Drops unapplied edits by restoring the last applied filter.
        txtFilter.setText(filter.get());
    }

    public void dispose() {
    }
}
