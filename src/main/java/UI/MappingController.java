package UI;

import app.connection.ConnectionContext;
import app.connection.DataManagerDef;
import dialog.Dialogs;
import javafx.scene.control.TextInputDialog;

/**
 * Creates, opens and renames the project's form mappings.
 */
public class MappingController {

    public void createMapping(ConnectionContext project) {
    }

    public void openMapping(DataManagerDef dmd, ConnectionContext project) {
    }

    public void changeIdentifier(DataManagerDef dmd) {
        TextInputDialog dialog = new TextInputDialog(dmd.getIdentifier());
        dialog.setTitle("Change Identifier");
        dialog.setHeaderText(String.format("New identifier for the mapping '%s'", dmd.getIdentifier()));
        dialog.showAndWait().map(String::trim).ifPresent(identifier -> {
            if (identifier.isEmpty()) {
                Dialogs.showError("Change Identifier Failed", "The identifier can not be empty.");
            } else {
                dmd.identifierProperty().set(identifier);
            }
        });
    }
}
