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

    @Test
    void theProjectFileKeepsItsConnectionsAndSavedAuthenticationOnly() throws Exception {
        ConnectionContext project = new ConnectionContext();
        SqlServerConnection source = new SqlServerConnection(project, ConnectionRole.SOURCE, true);
        source.setDataSource("db.local");
        source.setPort(1444);
        source.setDbName("itsm");
        source.setSchema("dbo");
        source.setCredentials("sa", "secret", false);
        ServiceNowConnection target = new ServiceNowConnection(project, ConnectionRole.TARGET, true);
        target.setUrl("http://127.0.0.1:8090");
        target.setCredentials("admin", "admin", true);
        project.setConnection(ConnectionRole.SOURCE, source);
        project.setConnection(ConnectionRole.TARGET, target);
        File file = new File(dir, "p.xml");
        project.save(file);

        ConnectionContext reopened = ConnectionContext.load(file);
        SqlServerConnection s = (SqlServerConnection) reopened.getConnection(ConnectionRole.SOURCE);
        assertEquals(List.of("db.local", "1444", "itsm", "dbo"), List.of(s.getDataSource(), Integer.toString(s.getPort()), s.getDbName(), s.getSchema()));
        assertNull(s.getUserName());
        ServiceNowConnection t = (ServiceNowConnection) reopened.getConnection(ConnectionRole.TARGET);
        assertEquals("http://127.0.0.1:8090", t.getUrl());
        assertEquals("admin", t.getPassword());
        assertTrue(t.isSaveAuthentication());

        RemedyConnection remedy = new RemedyConnection(project, ConnectionRole.SOURCE, true);
        remedy.setServerName("remedy.local");
        remedy.setPort(46262);
        project.setConnection(ConnectionRole.SOURCE, remedy);
        project.save(file);
        RemedyConnection r = (RemedyConnection) ConnectionContext.load(file).getConnection(ConnectionRole.SOURCE);
        assertEquals(List.of("remedy.local", "46262"), List.of(r.getServerName(), Integer.toString(r.getPort())));

        OracleConnectParameters oracle = new OracleConnectParameters(project, ConnectionRole.SOURCE, true);
        oracle.setDataSource("ora.local");
        oracle.setServiceName("ORCL");
        project.setConnection(ConnectionRole.SOURCE, oracle);
        project.save(file);
        OracleConnectParameters o = (OracleConnectParameters) ConnectionContext.load(file).getConnection(ConnectionRole.SOURCE);
        assertEquals(List.of("ora.local", "ORCL", "1521"), List.of(o.getDataSource(), o.getServiceName(), Integer.toString(o.getPort())));
    }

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
