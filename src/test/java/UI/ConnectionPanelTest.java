/*
 * Drives the connection panels and the connection dialog through their JavaFX controls after
 * pointing ARServerUser.DATA_PROPERTY at a data file. Each test builds a new ConnectionContext,
 * runs UI work through fx and enters values with type. It catches each alert with dialogAfter so
 * the alert's text can be checked before press closes it. The tests check validation messages,
 * connection test results and what readConnection builds. They also check that OK stores and
 * connects the project server, and that testing or cancelling leaves a stored connection
 * unchanged.
 */
package UI;

import static UI.FxTest.*;
import static org.junit.jupiter.api.Assertions.*;

import app.connection.ConnectParameters.ConnectionRole;
import app.connection.ConnectionContext;
import app.connection.RemedyConnection;
import app.connection.SqlServerConnection;
import com.bmc.arsys.api.ARServerUser;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import app.connection.ConnectParameters;

class ConnectionPanelTest {

    @BeforeAll
    static void standInServer() {
        // Set once before all tests run.
        System.setProperty(ARServerUser.DATA_PROPERTY, "stubs/data/arserver.xml");
    }

    private static void type(Parent root, String id, String text) throws Exception {
        // Looks the control up by its fx:id and sets its text on the FX thread, and the control
        // must be a TextField.
        fx(() -> ((TextField) root.lookup("#" + id)).setText(text));
    }

    @Test
    void remedyPanelValidatesAndTestsTheConnection() throws Exception {
        ConnectionContext project = new ConnectionContext();
        FXMLLoader loader = new FXMLLoader(ConnectionPanelTest.class.getResource("RemedyConnection.fxml"));
        // Loaded and shown on the FX thread. The null connection leaves the fields empty, which
        // the first validation below relies on.
        Parent root = fx(() -> {
            Parent view = loader.load();
            ((ConnectionPanel) loader.getController()).loadConnection(ConnectionRole.SOURCE, null, project, true);
            Stage stage = new Stage();
            stage.setScene(new Scene(view));
            stage.show();
            return view;
        });
        RemedyConnectionController panel = loader.getController();

        // With the server name empty, validation fails and opens an error alert whose text starts
        // with the role label passed in.
        DialogPane invalid = dialogAfter(() -> assertFalse(panel.validateConnection("Source")));
        assertEquals("Source: Remedy Connection Server Name is empty", invalid.getContentText());
        press(invalid, ButtonType.OK);

        type(root, "serverName", "remedy.local");
        type(root, "userName", "Demo");
        type(root, "password", "wrong");
        // A wrong password makes the Test button show the server's error text instead of the
        // success message.
        DialogPane failed = dialogAfter(() -> ((Button) root.lookup("#btnRemedyTest")).fire());
        assertEquals("ERROR (623): Authentication failed; Demo", failed.getContentText());
        press(failed, ButtonType.OK);

        type(root, "password", "secret");
        DialogPane success = dialogAfter(() -> ((Button) root.lookup("#btnRemedyTest")).fire());
        assertEquals("Able to connect to server remedy.local with the given credentials.", success.getContentText());
        press(success, ButtonType.OK);
        // After a successful test the same panel validates, and readConnection returns the server
        // and user that were entered.
        assertTrue(fx(() -> panel.validateConnection("Source")));
        RemedyConnection read = (RemedyConnection) fx(() -> panel.readConnection(project, ConnectionRole.SOURCE, true));
        assertEquals("remedy.local", read.getServerName());
        assertEquals("Demo", read.getUserName());
    }

    @Test
    void theConnectionDialogStoresAndConnectsTheProjectServer() throws Exception {
        ConnectionContext project = new ConnectionContext();
        DialogPane dialog = dialogAfter(() -> {
            try {
                // showAndWait blocks inside dialogAfter until the test presses a button, and its
                // checked exception is wrapped so the action can rethrow it unchecked.
                new ConnectionDialog(project, ConnectionRole.TARGET).showAndWait();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The dialog's type choice lists two kinds of connection.
        assertEquals(2, fx(() -> ((ChoiceBox<?>) dialog.lookup(".choice-box")).getItems().size()));
        type(dialog, "serverName", "remedy.local");
        type(dialog, "userName", "Demo");
        type(dialog, "password", "secret");
        // Pressing OK must store the connection in the project and connect it, and type id 0 and a
        // known form show that the server was reached.
        press(dialog, ButtonType.OK);
        assertEquals("Demo", project.getConnection(ConnectionRole.TARGET).getUserName());
        assertEquals(0, project.getTargetServer().getServer().getTypeId());
        assertTrue(project.getTargetServer().getForms().containsKey("HPD:Help Desk"));
        assertEquals("Target Form", project.localize("Target [#Form#]"));

        // Test then Cancel leaves the project's connection as it was
        ConnectParameters stored = project.getConnection(ConnectionRole.TARGET);
        DialogPane again = dialogAfter(() -> {
            try {
                new ConnectionDialog(project, ConnectionRole.TARGET).showAndWait();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertEquals("remedy.local", fx(() -> ((TextField) again.lookup("#serverName")).getText()));
        type(again, "serverName", "other.local");
        DialogPane tested = dialogAfter(() -> ((Button) again.lookup("#btnRemedyTest")).fire());
        press(tested, ButtonType.OK);
        press(again, ButtonType.CANCEL);
        // After a test followed by Cancel, the project must still hold the very same connection
        // object with its old server name.
        assertSame(stored, project.getConnection(ConnectionRole.TARGET));
        assertEquals("remedy.local", ((RemedyConnection) stored).getServerName());
    }

    @Test
    void sqlServerPanelShowsANewConnectionAndItsTestLeavesEditsUnsaved() throws Exception {
        ConnectionContext project = new ConnectionContext();
        FXMLLoader loader = new FXMLLoader(ConnectionPanelTest.class.getResource("SqlServerConnection.fxml"));
        Parent root = fx(() -> {
            Parent view = loader.load();
            ((ConnectionPanel) loader.getController()).loadConnection(ConnectionRole.SOURCE, null, project, true);
            return view;
        });
        SqlServerConnectionController panel = loader.getController();
        // A panel loaded with no connection reads back the default port 1433.
        assertEquals(1433, ((SqlServerConnection) fx(() -> panel.readConnection(project, ConnectionRole.SOURCE, true))).getPort());

        SqlServerConnection stored = new SqlServerConnection(project, "db.local", "sa", "pw", "1433", "crm", "dbo");
        fx(() -> panel.loadConnection(ConnectionRole.SOURCE, stored, project, true));
        type(root, "dataSource", "other.local");
        press(dialogAfter(() -> ((Button) root.lookup("#btnSQLServerTest")).fire()), ButtonType.OK);
        // Testing an edited panel marks it as changed but leaves the loaded connection's data
        // source unchanged.
        assertTrue(fx(() -> panel.hasChanges()));
        assertEquals("db.local", stored.getDataSource());
    }
}
