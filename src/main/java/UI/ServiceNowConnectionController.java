/*
 * Backs an FXML panel that edits a URL-based service connection: server URL, user name, password
 * and a save-authentication flag, with no port. loadConnection stores the given or newly created
 * object in connection and then fills the fields. readConnection writes the URL and any changed
 * credentials back into that object. hasChanges and hasAuthenticationChanged compare the fields
 * with it, while validateConnection and the test button work on a separate candidate built from
 * the field text. connection must be set by a load or read before validateConnection, the test
 * handler or hasAuthenticationChanged runs.
 */
package UI;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import app.connection.ConnectParameters;
import app.connection.ConnectParameters.ConnectionRole;
import app.connection.ConnectionContext;
import app.connection.ServiceNowConnection;
import common.ErrorDetail;
import logging.Logger;
import util.Constants;
import dbquery.ServiceNowServer;
import dialog.Dialogs;

/**
 * Edits Service Now Connection Credentials
 *
 */
public class ServiceNowConnectionController implements ConnectionPanel, Initializable
{

    @FXML
    private Label title;

    @FXML
    private TextField serverURL;

    @FXML
    private TextField userName;

    @FXML
    private PasswordField password;
    @FXML
    private CheckBox chkSaveAuthentication;

    /**
     * Object being edited. Unlike the other fields it is not injected from FXML, and it stays null
     * until loadConnection or readConnection sets it.
     */
    private ServiceNowConnection connection;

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
            // connection
            if (params == null || !(params instanceof ServiceNowConnection))
            {
                // Here connection is assigned before the title and fields are touched, so it is
                // already set even if a later step throws.
                this.connection = new ServiceNowConnection(context, cRole, loadAuthentication);
            } else
            {
                this.connection = (ServiceNowConnection) params;
            }
            title.setText(String.format("%s Connection [%s]", cRole.name(), "Service Now"));
            // url
            serverURL.setText(connection.getUrl());

            // username
            userName.setText(connection.getUserName());
            // Save Authentication
            chkSaveAuthentication.setSelected(connection.isSaveAuthentication());
            // password
            if (connection.getPassword() == null || connection.getPassword().isEmpty())
            {
                // A null and an empty stored password both show as an empty field.
                password.setText("");
            } else
            {
                password.setText(connection.getPassword());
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
            // Without an earlier load, a fresh object is created so the field values still have a
            // target.
            this.connection = new ServiceNowConnection(context, cRole, loadAuthentication);
        }
        connection.setUrl(serverURL.getText());
        // Credentials are written only when user name, password or the save flag differ from the
        // stored values. A failure is reported in a dialog and the object is still returned.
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
        return connection;
    }

    @Override
    public ConnectParameters getConnection()
    {
        return connection;
    }

    @FXML
    public void handleSNowTestConnection(ActionEvent event)
    {
        try
        {
            // The test works on a throwaway object from the current fields, so the stored
            // connection is never touched by it.
            ServiceNowConnection testConnection = new ServiceNowConnection(connection.getContext(), serverURL.getText(), userName.getText(), password.getText());
            ServiceNowServer server = new ServiceNowServer(new Logger("", false));
            try
            {
                server.configure(testConnection.getUrl(), testConnection.getUserName(), testConnection.getPassword());
                // Success is reported only if both configure and checkAccess return without
                // throwing.
                server.checkAccess();
                Dialogs.showInfo("Connection Test Success", String.format("Able to connect to the server at %s with the given credentials.", testConnection.getUrl()));
            } catch (Exception e)
            {
                Dialogs.showError("Connection Test Failed", e.getMessage());
            } finally
            {
                // reset runs whether the access check succeeded or threw.
                server.reset();
            }
        } catch (Exception ex)
        {
            // Failures outside the test attempt show only the message, or the class name when
            // there is none.
            Dialogs.showError("Unexpected Error", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
    }

    @Override
    public void setFieldsEditable(boolean canChange)
    {
        // Only the URL is locked; the credentials and save flag stay editable.
        serverURL.setEditable(canChange);
    }

    @Override
    public boolean hasChanges()
    {
        if (connection == null)
        {
            // With nothing loaded there is nothing to compare, so no change is reported.
            return false;
        }
        // Only the URL is compared; credential edits are detected by hasAuthenticationChanged.
        return !Constants.equalValues(connection.getUrl(), serverURL.getText()) ;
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
        ServiceNowConnection candidate = new ServiceNowConnection(connection.getContext(), serverURL.getText(), userName.getText(),  password.getText());
        List<ErrorDetail> eList = new ArrayList<>();
        if (!candidate.validate(eList, sourceMsg))
        {
            // When validation fails, only the first collected error is shown.
            Dialogs.showError(connection.getContext(), "Invalid Server Properties", eList.get(0).getMessage());
            return false;
        }
        return true;
    }
}
