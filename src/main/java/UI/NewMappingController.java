/*
 * Creates a new form mapping from an identifier plus a source form and a target form, chosen from
 * the forms the two servers list. setProject must run first, because it fills both lists and
 * supplies the mapping service. OK checks the input, adds the mapping to the project, closes the
 * dialog and keeps the mapping for getResult. Cancel closes with getResult still null.
 */
package UI;

import app.connection.ConnectionContext;
import app.connection.DataManagerDef;
import dialog.Dialogs;
import java.util.ArrayList;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * FXML Controller class of the new form mapping dialog (NewDMDMapping.fxml): the identifier and the
 * source and target forms, from the project's servers.
 */
public class NewMappingController {

    @FXML private TextField txtIdentifier;
    @FXML private ComboBox<String> cboSourceForm;
    @FXML private ComboBox<String> cboTargetForm;

    private ConnectionContext project;
    private Stage stage;
    private DataManagerDef result;

    public void setProject(ConnectionContext project) {
        this.project = project;
        try {
            // The form names are copied from the key sets into new lists for the combo boxes.
            cboSourceForm.setItems(FXCollections.observableArrayList(new ArrayList<>(project.getSourceServer().getForms().keySet())));
            cboTargetForm.setItems(FXCollections.observableArrayList(new ArrayList<>(project.getTargetServer().getForms().keySet())));
        } catch (Exception ex) {
            // If a server fails, an error dialog is shown; when the source server fails, the
            // target list is not filled either.
            Dialogs.showError(project, "Failed to List the Forms", ex);
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public DataManagerDef getResult() {
        return result;
    }

    @FXML
    private void handleOkAction(ActionEvent event) {
        // Null text counts as empty and the text is trimmed, so an identifier of only spaces is
        // refused.
        String identifier = txtIdentifier.getText() == null ? "" : txtIdentifier.getText().trim();
        if (identifier.isEmpty() || cboSourceForm.getValue() == null || cboTargetForm.getValue() == null) {
            Dialogs.showError("New Mapping", "Enter an identifier and choose the source and target forms.");
        } else if (project.getMappingService().mappings().stream().anyMatch(m -> m.getIdentifier().equals(identifier))) {
            Dialogs.showError("New Mapping", String.format("A mapping named '%s' exists already.", identifier));
        } else {
            result = new DataManagerDef(identifier, cboSourceForm.getValue(), cboTargetForm.getValue());
            // The new mapping joins the project here, before the dialog closes, so the caller
            // finds it there even without reading getResult.
            project.getMappingService().add(result);
            stage.close();
        }
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        stage.close();
    }
}
