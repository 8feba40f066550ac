/*
 * Checks connection settings: what survives saving and reloading the project file, the messages
 * validate adds for empty required values, and how connect refuses the database kinds.
 */
package app.connection;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.ConnectParameters.ConnectionRole;
import common.ErrorDetail;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionsTest {

    @TempDir
    File dir;

    /**
     * Remedy credentials are set with saving off and ServiceNow's with saving on. After load, the
     * Remedy user name is null while the ServiceNow password comes back.
     */
    @Test
    void theProjectFileKeepsItsConnectionsAndSavedAuthenticationOnly() throws Exception {
        ConnectionContext project = new ConnectionContext();
        RemedyConnection source = new RemedyConnection(project, ConnectionRole.SOURCE, true);
        source.setServerName("remedy.local");
        source.setPort(46262);
        source.setCredentials("Demo", "secret", false);
        ServiceNowConnection target = new ServiceNowConnection(project, ConnectionRole.TARGET, true);
        target.setUrl("http://127.0.0.1:8090");
        target.setCredentials("admin", "admin", true);
        project.setConnection(ConnectionRole.SOURCE, source);
        project.setConnection(ConnectionRole.TARGET, target);
        File file = new File(dir, "p.xml");
        project.save(file);

        ConnectionContext reopened = ConnectionContext.load(file);
        RemedyConnection s = (RemedyConnection) reopened.getConnection(ConnectionRole.SOURCE);
        assertEquals(List.of("remedy.local", "46262"), List.of(s.getServerName(), Integer.toString(s.getPort())));
        assertNull(s.getUserName());
        ServiceNowConnection t = (ServiceNowConnection) reopened.getConnection(ConnectionRole.TARGET);
        assertEquals("http://127.0.0.1:8090", t.getUrl());
        assertEquals("admin", t.getPassword());
        assertTrue(t.isSaveAuthentication());
    }

    /**
     * The four failing calls append to one shared list, so the expected messages are in call
     * order, each prefixed with the label passed in. Remedy adds two messages and the others one
     * each. A passing call still returns true even though the list already holds errors.
     */
    @Test
    void connectionsRefuseAnEmptyServerOrUser() {
        ConnectionContext project = new ConnectionContext();
        List<ErrorDetail> errors = new ArrayList<>();
        assertFalse(new RemedyConnection(project, "", "", "", "0").validate(errors, "Source"));
        assertFalse(new ServiceNowConnection(project, "http://x", "", "").validate(errors, "Target"));
        assertFalse(new SqlServerConnection(project, "db", "sa", "", "1433", "", "dbo").validate(errors, "Source"));
        assertFalse(new OracleConnectParameters(project, "", "hr", "", "1521", "ORCL", "").validate(errors, "Source"));
        assertEquals(List.of("Source: Remedy Connection Server Name is empty", "Source: Remedy Connection User Name is empty",
                "Target: SNow Connection User Name is empty", "Source: SQL Server DB Connection Service Name is empty",
                "Source: Oracle DB Connection Data Source is empty"), errors.stream().map(ErrorDetail::getMessage).toList());
        assertTrue(new ServiceNowConnection(project, "http://x", "admin", "admin").validate(errors, "Target"));
    }

    /**
     * Both database kinds are refused in connect, and only the start of the message is checked.
     */
    @Test
    void databaseConnectionsRefuseWithTheLicenceMessage() {
        ConnectionContext project = new ConnectionContext();
        project.setConnection(ConnectionRole.SOURCE, new SqlServerConnection(project, "db", "sa", "pw", "1433", "itsm", "dbo"));
        Exception refused = assertThrows(Exception.class, () -> project.connect(ConnectionRole.SOURCE));
        assertTrue(refused.getMessage().startsWith("Licence Restriction"));
        project.setConnection(ConnectionRole.SOURCE, new OracleConnectParameters(project, "ora", "hr", "pw", "1521", "ORCL", "HR"));
        assertTrue(assertThrows(Exception.class, () -> project.connect(ConnectionRole.SOURCE)).getMessage().startsWith("Licence Restriction"));
    }
}
