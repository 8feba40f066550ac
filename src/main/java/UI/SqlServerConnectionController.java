/*
 * Backs an FXML panel that edits a database connection given by data source, database name, port
 * and schema, plus user name, password and a save-authentication flag. loadConnection fills the
 * fields and keeps the given or new parameters object in connection. readConnection writes the
 * fields back into that object, and hasChanges and hasAuthenticationChanged compare against it.
 * validateConnection and the test-button handler build a separate candidate from the field text,
 * so the stored object is left as it is. Those two and hasAuthenticationChanged dereference
 * connection, so a load or read must happen first.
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
import app.connection.SqlServerConnection;
import common.ErrorDetail;
import util.Constants;
import dbquery.SqlServerServer;
import dialog.Dialogs;

/**
 * Edits SQL Server Connection Credentials
 *
 */
public class SqlServerConnectionController implements ConnectionPanel, Initializable
{

    /**
     * Object being edited and returned by getConnection and readConnection. It is null until one
     * of the load or read methods sets it.
     */
    private SqlServerConnection connection = null;

    @FXML
    private Label title;

    @FXML
    private TextField dataSource;

    @FXML
    private TextField dbName;

    @FXML
    private TextField port;

    @FXML
    private TextField userName;

    @FXML
    private PasswordField password;

    @FXML
    private CheckBox chkSaveAuthentication;

    @FXML
    private Button btnSQLServerTest;

    @FXML
    private TextField txtSchema;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
    }

    @FXML
    private void handleSQLServerTestConnection(ActionEvent event)
    {
        try
        {
            // The test builds a throwaway object from the current field text, so the stored
            // connection is unchanged whatever the result.
            SqlServerConnection testConnection = new SqlServerConnection(connection.getContext(), dataSource.getText(), userName.getText(), password.getText(), port.getText(), dbName.getText(), txtSchema.getText());
            SqlServerServer server = new SqlServerServer(null);
            try
            {
                server.connect(testConnection.getDataSource(), testConnection.getPort(), testConnection.getDbName(), testConnection.getSchema(), testConnection.getUserName(), testConnection.getPassword());
                // The connection is reset right after success. The finally block resets again, so
                // a connect that throws is also reset.
                server.reset();
                Dialogs.showInfo("Connection Test Success", String.format("Able to connect to server %s with the given credentials.", testConnection.getDataSource()));
            } catch (Exception e)
            {
                Dialogs.showError("Connection Test Failed", e.getMessage());
            } finally
            {
                server.reset();
            }
        } catch (Exception ex)
        {
            // Failures outside the connect attempt, such as building the candidate, show the
            // message or class name followed by the formatted exception detail.
            Dialogs.showError("Unexpected Error", String.format("%s\n%s", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage(), ErrorDetail.format(ex)));
        }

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
            title.setText(String.format("%s Connection [%s]", cRole.name(), "SQL Server DB"));
            // connection
            if (params == null || !(params instanceof SqlServerConnection))
            {
                // A null or wrongly typed parameters object is replaced with a fresh one from the
                // context and role, so the cast below always holds.
                params = new SqlServerConnection(context, cRole, loadAuthentication);
            }
            {
                this.connection = (SqlServerConnection) params;
                dataSource.setText(connection.getDataSource());
                // Database Name
                dbName.setText(connection.getDbName());
                chkSaveAuthentication.setSelected(this.connection.isSaveAuthentication());
                // username
                userName.setText(connection.getUserName());
                // password
                if (connection.getPassword() == null || connection.getPassword().isEmpty())
                {
                    // A null or empty stored password is shown as an empty field rather than null.
                    password.setText("");
                } else
                {
                    password.setText(connection.getPassword());
                }
                // port
                if (connection.getPort() > 0)
                {
                    // Ports of 0 or less display as blank. For example, a stored 0 shows "" and a
                    // stored 1500 shows "1500".
                    port.setText(Integer.toString(connection.getPort()));
                } else
                {
                    port.setText("");
                }
                txtSchema.setText(connection.getSchema());
            }
        } catch (Exception ex)
        {
            // Any failure while filling the fields is shown here; an exception without a message
            // shows its class name.
            Dialogs
                    .showError("Unexpected Error", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }

    }

    @Override
    public ConnectParameters readConnection(ConnectionContext context, ConnectionRole cRole, boolean loadAuthentication)
    {
        if (this.connection == null)
        {
            // If no load happened yet, a new object is created so the field values can still be
            // stored.
            this.connection = new SqlServerConnection(context, cRole, loadAuthentication);
        }
        connection.setDataSource(dataSource.getText());
        connection.setDbName(dbName.getText());
        connection.setSchema(txtSchema.getText());
        // Credentials are written only when user name, password or the save flag differ. If
        // writing fails, a dialog is shown and the port is still parsed afterwards.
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
            // Blank or non-numeric text throws in parseInt, and the catch stores 0. For example,
            // "12a" stores 0, which a later load shows as a blank field.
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

    @Override
    public void setFieldsEditable(boolean canChange)
    {
        // Data source, database name and port are locked. Schema, credentials and the save flag
        // stay editable.
        dataSource.setEditable(canChange);
        dbName.setEditable(canChange);
        port.setEditable(canChange);
    }

    @Override
    public boolean hasChanges()
    {
        if (connection == null)
        {
            // Nothing loaded means nothing to compare, so false is returned.
            return false;
        }
        int intPort = 0;
        try
        {
            // Port text that does not parse is compared as 0, so a blank field matches a stored 0
            // but differs from a stored 1500.
            intPort = Integer.parseInt(port.getText());
        } catch (Exception e)
        {
            // Do nothing
        }
        // Credentials are not part of this check; hasAuthenticationChanged covers them.
        return !Constants.equalValues(connection.getDataSource(), dataSource.getText())
                || !Constants.equalValues(connection.getDbName(), dbName.getText())
                || !Constants.equalValues(connection.getSchema(), txtSchema.getText())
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
    public boolean validateConnection(String srcMsg)
    {
        // The candidate uses the raw field text, including the port string, so validation sees
        // exactly what was typed without altering the stored object.
        SqlServerConnection candidate = new SqlServerConnection(connection.getContext(), dataSource.getText(), userName.getText(), password.getText(), port.getText(), dbName.getText(), txtSchema.getText());
        List<ErrorDetail> eList = new ArrayList<>();
        if (!candidate.validate(eList, srcMsg))
        {
            // Only the first error collected by validate is displayed.
            Dialogs.showError(connection.getContext(), "Invalid Server Properties", eList.get(0).getMessage());
            return false;
        }
        return true;
    }
}
