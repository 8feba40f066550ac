/*
 * Backs an FXML panel that edits an API server connection: server name, port, user name, password
 * and a save-authentication flag. loadConnection fills the fields and keeps the given or newly
 * created object in connection. readConnection writes the fields back into that object, and the
 * two change checks compare the fields with it. validateConnection and the test button build a
 * separate candidate from the field text and leave the stored object alone. The test handler also
 * catches a class-loading error separately from ordinary exceptions. validateConnection, the test
 * handler and hasAuthenticationChanged read connection, so a load or read must come first.
 */
package UI;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import app.connection.ConnectParameters;
import app.connection.ConnectParameters.ConnectionRole;
import app.connection.ConnectionContext;
import app.connection.RemedyConnection;
import common.ErrorDetail;
import util.Constants;
import dbquery.ApiServer;
import dialog.Dialogs;

/**
 * Edits ITSM Connection Credentials
 */
public class RemedyConnectionController implements ConnectionPanel, Initializable
{

    /**
     * Object being edited, shared by all methods. It stays null until loadConnection or
     * readConnection assigns it.
     */
    private RemedyConnection connection = null;

    @FXML
    private Label title;

    @FXML
    private TextField serverName;

    @FXML
    private TextField userName;

    @FXML
    private PasswordField password;

    @FXML
    private TextField port;

    @FXML
    private Button btnRemedyTest;
    @FXML
    private CheckBox chkSaveAuthentication;

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {

    }

    @Override
    public void showTitle(String title)
    {
        this.title.setText(title);
    }

    @Override
    public void loadConnection(ConnectionRole cRole, ConnectParameters params, ConnectionContext context, boolean loadAuthentication)
    {
        try
        {
            title.setText(String.format("%s Connection [%s]", cRole.name(), "Remedy"));
            // connection
            if (params == null || !(params instanceof RemedyConnection))
            {
                // A null or mismatched parameters object is swapped for a fresh one from the
                // context and role, which keeps the following cast valid.
                params = new RemedyConnection(context, cRole, loadAuthentication);
            }
            {
                this.connection = (RemedyConnection) params;
                // Server Name
                serverName.setText(connection.getServerName());
                // Save Authentication
                chkSaveAuthentication.setSelected(this.connection.isSaveAuthentication());
                // username
                userName.setText(connection.getUserName());
                // password
                if (connection.getPassword() == null || connection.getPassword().isEmpty())
                {
                    // A null or empty stored password becomes an empty field rather than null.
                    password.setText("");
                } else
                {
                    password.setText(connection.getPassword());
                }
                // port
                if (connection.getPort() > 0)
                {
                    // Ports of 0 or less show as blank. For example, a stored 0 shows "" and a
                    // stored 8080 shows "8080".
                    port.setText(Integer.toString(connection.getPort()));
                } else
                {
                    port.setText("");
                }
            }
        } catch (Exception ex)
        {
            Dialogs.showError("Unexpected Error", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
    }

    @Override
    public ConnectParameters readConnection(ConnectionContext context, ConnectionRole cRole, boolean loadAuthentication)
    {
        if (this.connection == null)
        {
            // Reading before any load still works, because the fields are written into a freshly
            // created object.
            this.connection = new RemedyConnection(context, cRole, loadAuthentication);
        }
        connection.setServerName(serverName.getText());
        // Credentials are pushed only when one of the three authentication inputs differs from
        // what is stored. A failure shows a dialog but does not stop the port from being read.
        if (hasAuthenticationChanged())
        {            
            try
            {
                connection.setCredentials(userName.getText(), password.getText(), chkSaveAuthentication.isSelected());
            } catch (Exception ex)
            {
                Dialogs.showError(context, "Failure while setting Authentication", ex);
            }
        }
        try
        {
            // Text that is not a valid int, including an empty field, throws, and the catch stores
            // 0 as the unset port.
            int pt = Integer.parseInt(port.getText());
            connection.setPort(pt);
        } catch (Exception e)
        {
            connection.setPort(0);
        }
        return connection;
    }

    @Override
    public ConnectParameters getConnection()
    {
        return connection;
    }

    @FXML
    public void handleRemedyTestConnection(ActionEvent event)
    {
        try
        {
            RemedyConnection testConnection = new RemedyConnection(connection.getContext(), serverName.getText(), userName.getText(), password.getText(), port.getText());
            ApiServer server = new ApiServer(null);
            try
            {
                server.connectToServer(testConnection.getServerName(), testConnection.getUserName(), testConnection.getPassword(), testConnection.getPort());
                // Once the connection succeeds it is reset before the dialog is shown. The finally
                // block resets again so a failed connect is also reset.
                server.reset();
                Dialogs.showInfo("Connection Test Success", String.format("Able to connect to server %s with the given credentials.", testConnection.getServerName()));
            } catch (Exception e)
            {
                Dialogs.showError("Connection Test Failed", e.getMessage());
            } finally
            {
                server.reset();
            }
        } catch (NoClassDefFoundError linkError)
        {
            Dialogs.showError("AR System API is not correctly linked.", "Set the path to the API library using the ITSM Bridge configuration tool, then restart ITSM Bridge.");
        } catch (Exception ex)
        {
            Dialogs.showError("Unexpected Error", String.format("%s\n%s", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage(), ErrorDetail.format(ex)));
        }
    }

    @Override
    public void setFieldsEditable(boolean canChange)
    {
        // Only server name and port are locked; the credential fields and save flag remain
        // editable.
        serverName.setEditable(canChange);
        port.setEditable(canChange);
    }

    @Override
    public boolean hasChanges()
    {
        if (connection == null)
        {
            return false;
        }
        int intPort = 0;
        try
        {
            // A port that does not parse is compared as 0, so a blank field matches a stored 0.
            intPort = Integer.parseInt(port.getText());
        } catch (Exception e)
        {
            // Do nothing
        }
        // Credentials are not considered here; hasAuthenticationChanged handles them.
        return !Constants.equalValues(connection.getServerName(), serverName.getText())
                || connection.getPort() != intPort;
    }

    
    @Override
    public boolean isSaveAuthentication()
    {
        return chkSaveAuthentication.isSelected();
    }

    @Override
    public boolean hasAuthenticationChanged()
    {
        return !Constants.equalValues(password.getText(), connection.getPassword())
                || !Constants.equalValues(userName.getText(), connection.getUserName())
                || chkSaveAuthentication.isSelected() != connection.isSaveAuthentication();
    }

    @Override
    public boolean validateConnection(String sourceMsg)
    {                
        // The candidate is built from the current text, with the port passed as typed, so
        // validation cannot change the stored object.
        RemedyConnection candidate = new RemedyConnection(connection.getContext(), serverName.getText(), userName.getText(), password.getText(),  port.getText());
        List<ErrorDetail> eList = new ArrayList<>();
        if (!candidate.validate(eList, sourceMsg))
        {
            // Only the first error in the list is reported to the user.
            Dialogs.showError(connection.getContext(), "Invalid Server Properties", eList.get(0).getMessage());
            return false;
        }
        return true;
    }
}
