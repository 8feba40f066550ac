/*
 * Edits the definition's temporary variables directly, with no separate apply: init keeps the
 * definition, offers the data types with the first one selected and lists the variables, and each
 * add or remove changes the definition and then rebuilds the list from it. setPrefix should come
 * before any add, since the prefix wraps new names.
 */
package UI;

import app.connection.DataManagerDef;
import app.connection.QualifierResult;
import app.expr.Assignment.DataType;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * The temporary variables dialog (ProjectVariableEditor.fxml): adds and removes the form mapping's
 * temporary variables, named between the variable prefix, such as !Total!.
 */
public class ProjectVariableEditorController {

    @FXML private ListView<String> lstVariables;
    @FXML private TextField txtName;
    @FXML private ChoiceBox<DataType> cboType;
    private Stage stage;
    private DataManagerDef definition;
    /**
     * Empty until setPrefix runs, and with an empty prefix names are stored as typed.
     */
    private String prefix = "";

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void init(DataManagerDef definition) {
        this.definition = definition;
        cboType.setItems(FXCollections.observableArrayList(DataType.STRING, DataType.INTEGER, DataType.DECIMAL,
                DataType.DATE, DataType.TIME, DataType.TIMESTAMP));
        cboType.getSelectionModel().select(0);
        refresh();
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    private void refresh() {
        // Rebuilt from the definition's variable names each time, so the list always shows what
        // the definition holds.
        lstVariables.setItems(FXCollections.observableArrayList(definition.getTempVariables().keySet()));
    }

    @FXML
    private void handleAddAction(ActionEvent event) {
        // Null text counts as empty, and a name of only spaces adds nothing.
        String name = txtName.getText() == null ? "" : txtName.getText().trim();
        if (!name.isEmpty()) {
            // With prefix "!", "Total" becomes "!Total!", while "!Total!" is kept as typed.
            String variable = name.startsWith(prefix) && name.endsWith(prefix) ? name : prefix + name + prefix;
            definition.addTempVariable(new QualifierResult.TempVariable(variable, cboType.getValue()));
            txtName.clear();
            refresh();
        }
    }

    @FXML
    private void handleRemoveAction(ActionEvent event) {
        String selected = lstVariables.getSelectionModel().getSelectedItem();
        if (selected != null) {
            definition.removeTempVariable(selected);
            // The field mapping stored under the variable's name goes too, so no mapping is left
            // for a variable that no longer exists.
            definition.getMappingStore().removeMapping(selected);
            refresh();
        }
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        stage.close();
    }
}
