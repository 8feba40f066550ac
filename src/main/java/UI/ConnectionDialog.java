package UI;

import app.connection.ConnectParameters;
import app.connection.ConnectParameters.ConnectionRole;
import app.connection.ConnectionContext;
import dialog.Dialogs;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;
import java.util.Arrays;

/**
 * Edits the project's source or target connection: the server type and its connection panel.
 * On OK the panel is validated, the connection stored in the project and the server connected; Cancel leaves it as it was.
 */
public class ConnectionDialog extends Dialog<ButtonType> {

    /**
     * TYPES and SERVER_TYPES run in parallel: the same index names the same type, and the TYPES
     * entry also names its panel, such as "OracleConnection.fxml".
     */
    private static final String[] TYPES = {"Remedy", "ServiceNow", "Oracle", "SqlServer"};
    private static final ConnectParameters.ServerType[] SERVER_TYPES = {ConnectParameters.ServerType.REMEDY,
        ConnectParameters.ServerType.SNOW, ConnectParameters.ServerType.ORACLE, ConnectParameters.ServerType.SQL_SERVER};

    private final ConnectionContext project;
    private final ConnectionRole role;
    private final BorderPane content = new BorderPane();
    private final ChoiceBox<String> serverType = new ChoiceBox<>();
    private ConnectionPanel panel;

    public ConnectionDialog(ConnectionContext project, ConnectionRole role) throws Exception {
        this.project = project;
        this.role = role;
        setTitle(String.format("%s Connection", role == ConnectionRole.SOURCE ? "Source" : "Target"));
        // a target is a Remedy or ServiceNow server; databases are sources only
        serverType.getItems().addAll(role == ConnectionRole.SOURCE ? TYPES : new String[]{TYPES[0], TYPES[1]});
        ConnectParameters current = project.getConnection(role);
        // The index of the current type serves for both arrays; with no connection yet the first
        // type, Remedy, is chosen.
        int typeIndex = current == null ? 0 : Arrays.asList(SERVER_TYPES).indexOf(current.getType());
        serverType.getSelectionModel().select(typeIndex);
        // The first panel is shown here because the listener is added only after this selection
        // and so does not hear it.
        showPanel(TYPES[typeIndex]);
        serverType.getSelectionModel().selectedItemProperty().addListener((obs, old, type) -> {
            try {
                showPanel(type);
            } catch (Exception ex) {
                Dialogs.showError(project, "Unexpected Error", ex);
            }
        });
        content.setTop(serverType);
        getDialogPane().setContent(content);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) getDialogPane().lookupButton(ButtonType.OK)).addEventFilter(ActionEvent.ACTION, event -> {
            if (!apply()) {
                event.consume();
            }
        });
    }

    private void showPanel(String type) throws Exception {
        // The FXML is looked up next to this class.
        FXMLLoader loader = new FXMLLoader(getClass().getResource(type + "Connection.fxml"));
        Node view = loader.load();
        panel = loader.getController();
        // the panel edits a copy: only OK stores it in the project
        panel.loadConnection(role, project.copyConnection(role), project, true);
        content.setCenter(view);
        // Before the dialog is shown there is no scene or window to resize.
        if (getDialogPane().getScene() != null && getDialogPane().getScene().getWindow() != null) {
            getDialogPane().getScene().getWindow().sizeToScene();
        }
    }

    /** Validates the panel, stores its connection and connects the server; tells whether that worked. */
    private boolean apply() {
        if (!panel.validateConnection(getTitle())) {
            return false;
        }
        // The connection is stored before connecting, because connect() reads it from the project.
        project.setConnection(role, panel.readConnection(project, role, true));
        try {
            project.connect(role);
        } catch (Exception ex) {
            Dialogs.showError(project, "Connection Failed", ex);
        }
        return true;
    }
}
