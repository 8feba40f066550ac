package UI;

import app.connection.ConnectParameters;
import app.connection.ConnectParameters.ConnectionRole;
import app.connection.ConnectionContext;

/**
 * A panel that edits one kind of connection: Remedy, ServiceNow, Oracle DB or SQL Server DB.
 */
public interface ConnectionPanel {

    void showTitle(String title);

    void loadConnection(ConnectionRole cRole, ConnectParameters params, ConnectionContext context, boolean loadAuthentication);

    ConnectParameters readConnection(ConnectionContext context, ConnectionRole cRole, boolean loadAuthentication);

    ConnectParameters getConnection();

    void setFieldsEditable(boolean canChange);

    boolean hasChanges();

    boolean isSaveAuthentication();

    boolean hasAuthenticationChanged();

    boolean validateConnection(String sourceMsg);
}
