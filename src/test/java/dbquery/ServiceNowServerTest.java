/*
 * Exercises ServiceNowServer against a StandInInstance loaded from stubs/data/servicenow.xml. It
 * covers credential checks, table and field metadata, record queries and writes, attachments, and
 * the scripted and import set web services the server creates or requires. Each test starts its
 * own instance with a server configured for its URL as admin, and stops the instance afterwards.
 * Several tests reach into instance.table(...) to add rows or to check what the server wrote.
 */
package dbquery;

import static org.junit.jupiter.api.Assertions.*;

import app.expr.Assignment.DataType;
import data.DataSet;
import data.Entry;
import java.io.File;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import logging.Logger;
import migration.MigrateStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import schema.FieldDefinition;
import servicenow.StandInInstance;
import java.util.HashMap;

class ServiceNowServerTest {

    /**
     * sys_id of an incident record in the data file; uploadAttachment uses it as the parent
     * record.
     */
    static final String INCIDENT = "9d385017c611228701d22104cc95c371";

    StandInInstance instance;
    ServiceNowServer server;

    @BeforeEach
    void startInstance() throws Exception {
        instance = new StandInInstance(0, new File("stubs/data/servicenow.xml"));
        instance.start();
        server = new ServiceNowServer(new Logger(Logger.LogLevel.ERROR, System.err));
        server.configure(instance.getUrl(), "admin", "admin");
    }

    @AfterEach
    void stopInstance() {
        instance.stop();
    }

    /**
     * Builds an Entry from names followed by as many values: entry("number", "short_description",
     * "INC0000003", "New laptop") sets number to INC0000003 and short_description to New laptop,
     * all typed VARCHAR. With an odd count the last argument is left unused.
     */
    static Entry entry(String... namesAndValues) {
        Entry e = new Entry(List.of(namesAndValues).subList(0, namesAndValues.length / 2));
        for (int i = 0; i < namesAndValues.length / 2; i++) {
            e.set(namesAndValues[i], namesAndValues[namesAndValues.length / 2 + i], Types.VARCHAR);
        }
        return e;
    }

    @Test
    void checksAccessAndRefusesWrongCredentials() throws Exception {
        server.checkAccess();
        // After reconfiguring with a wrong password, the next checkAccess fails with the HTTP 401
        // status in its message.
        server.configure(instance.getUrl(), "admin", "wrong");
        Exception refused = assertThrows(Exception.class, server::checkAccess);
        assertTrue(refused.getMessage().contains("401"), refused.getMessage());
    }

    @Test
    void listsTablesAndFields() throws Exception {
        assertTrue(server.buildFormMap().containsKey("incident"));
        assertEquals("Incident", server.getFieldCache().getForm("incident").getLabel());
        // The choice row is added before getFields is called, and the test expects its label as
        // the first list entry of priority.
        instance.table("sys_choice").add(new HashMap<>(Map.of("name", "incident", "element", "priority", "value", "5", "label", "5 - Planning", "sequence", "")));
        Map<String, FieldDefinition> fields = server.getFieldCache().getFields("incident");
        assertEquals("5 - Planning", fields.get("priority").listEntries().get(0).getLabel());
        assertTrue(fields.get("number").isMandatory());
        assertEquals(DataType.TIMESTAMP, server.mapFieldType("incident", fields.get("opened_at")));
        assertTrue(server.isReferenceField("incident", "caller_id"));
        assertFalse(server.isReferenceField("incident", "number"));
    }

    @Test
    void queriesInsertsUpdatesDeletesAndBulkCreatesRecords() throws Exception {
        // Queries use ServiceNow encoded query syntax: ^OR joins alternatives, ^ joins conditions
        // with AND, and LIKE matches a substring. The trailing arguments are offset, limit and the
        // fields to return.
        DataSet rows = server.queryTableRows("incident", "priority=1^ORnumber=INC0000001", 0, 10, List.of("number", "priority"));
        assertEquals(List.of("INC0000001", "INC0000002"), rows.stream().map(e -> e.get("number").toString()).toList());
        assertEquals(1, server.queryTableRows("incident", "short_descriptionLIKEjam^active=true", 0, 10, List.of("number")).count());
        // Offset 1 with limit 1 skips the first record of an unfiltered query and returns exactly
        // one.
        assertEquals(1, server.queryTableRows("incident", "", 1, 1, List.of("number")).count());

        String sysId = server.insertRecord("incident", entry("number", "short_description", "INC0000003", "New laptop"), null);
        Entry update = entry("short_description", "New laptop for Ann");
        update.setSysId(sysId);
        assertEquals(sysId, server.updateRecord("incident", update, null));
        // Updating an unknown sys_id returns null rather than throwing.
        update.setSysId("missing");
        assertNull(server.updateRecord("incident", update, null));
        assertEquals("New laptop for Ann",
                server.queryTableRows("incident", "sys_id=" + sysId, 0, 1, List.of("short_description")).first().get("short_description").toString());
        // The second delete of the same sys_id reports false because the record is gone.
        assertTrue(server.deleteRecord("incident", sysId));
        assertFalse(server.deleteRecord("incident", sysId));

        List<Entry> bulk = List.of(entry("number", "INC0000004"), entry("number", "INC0000005"));
        server.bulkCreate(bulk, new ImportTarget("incident", ImportTarget.TargetType.FORM, null));
        assertEquals(MigrateStatus.ResultStatus.CREATED, bulk.get(1).getResponse().getStatus());
        // Four records match: INC0000001 and INC0000002 from the data file and the two
        // bulk-created ones; INC0000003 was deleted above.
        assertEquals(4, server.queryTableRows("incident", "numberLIKEINC", 0, 10, List.of("number")).count());
    }

    @Test
    void uploadsAndReadsAttachmentDataThroughTheWebServices() throws Exception {
        // Creates the attachment-reading web service in the global scope if needed, after which
        // its status under the built name is active.
        ScriptedWebServices.ensureGetAttachmentWs(server, "global", true);
        assertEquals(ScriptedWebServices.STATUS_ACTIVE, ScriptedWebServices.getWebServiceStatus(server,
                ScriptedWebServices.buildWsName(null, ScriptedWebServices.GET_ATTACHMENT_WS_NAME, ScriptedWebServices.GET_ATTACHMENT_VERSION), null));
        // The second argument is the byte count: "Paper stuck in tray 2" is 21 characters, as
        // "boot log" below is 8.
        assertEquals("Paper stuck in tray 2", new String(server.getAttachmentData("a1b2c3d4e5f60718293a4b5c6d7e8f90", 21)));

        server.uploadAttachment("incident", INCIDENT, "log.txt", "text/plain", "boot log".getBytes());
        // The new attachment's sys_id is found in the instance's sys_attachment table by its file
        // name.
        String attachment = instance.table("sys_attachment").stream().filter(a -> "log.txt".equals(a.get("file_name"))).findFirst().get().get("sys_id");
        assertEquals("boot log", new String(server.getAttachmentData(attachment, 8)));
        Exception noParent = assertThrows(Exception.class, () -> server.uploadAttachment("incident", "missing", "x.txt", "text/plain", new byte[1]));
        assertEquals("Attachment target incident:missing not found", noParent.getMessage());
    }

    @Test
    void webServicesAreFoundCreatedActivatedAndRemoved() throws Exception {
        String name = "ITSMB:test_1.0";
        assertEquals(ScriptedWebServices.STATUS_MISSING, ScriptedWebServices.getWebServiceStatus(server, name, null));
        // Before the service exists, ensureWebServiceInScope with false as its last argument
        // refuses instead of creating it.
        Exception notAllowed = assertThrows(Exception.class, () -> ScriptedWebServices.ensureWebServiceInScope(server, name, "d", "execute",
                "script", new String[]{"a"}, new String[]{"b"}, true, "global", "global", false));
        assertTrue(notAllowed.getMessage().startsWith("The Scripted Web Service ITSMB:test_1.0 does not exist or is inactive"));

        String sysId = ScriptedWebServices.createWebService(server, name, "d", "execute", "script", new String[]{"a", "b"}, new String[]{"c"}, true);
        // One-element array used as an out parameter: getWebServiceStatus stores the service's
        // sys_id in it.
        String[] found = {null};
        assertEquals(ScriptedWebServices.STATUS_INACTIVE, ScriptedWebServices.getWebServiceStatus(server, name, found));
        assertEquals(sysId, found[0]);
        // One sys_web_service_input row is expected per input name, here a and b.
        assertEquals(2, instance.table("sys_web_service_input").stream().filter(i -> sysId.equals(i.get("web_service"))).count());
        assertTrue(ScriptedWebServices.activateWebService(server, sysId, true));
        // With the service already present and active, ensureWebService returns its existing
        // sys_id.
        assertEquals(sysId, ScriptedWebServices.ensureWebService(server, name, "d", "execute", "script", new String[0], new String[0], true));
        assertTrue(ScriptedWebServices.removeWebService(server, name, sysId, true));
        assertEquals(ScriptedWebServices.STATUS_MISSING, ScriptedWebServices.getWebServiceStatus(server, name, null));

        // The required name comes from the application name: Acme Bridge becomes the scope
        // x_acme_bridge, followed by migrate_attachments and the version 3.7.
        Exception missing = assertThrows(Exception.class, () -> ScriptedWebServices.requireMigrateAttachmentsWs(server, "Acme Bridge"));
        assertTrue(missing.getMessage().contains("x_acme_bridge_migrate_attachments_3.7"), missing.getMessage());
        ScriptedWebServices.ensureMigrateAttachmentsWs(server, "global", "Acme Bridge", true);
        ScriptedWebServices.requireMigrateAttachmentsWs(server, "Acme Bridge");
    }

    @Test
    void importSetWebServicesAreFoundOrCreated() throws Exception {
        // With false the name is u_incident_n; with true and the scope x_acme_bridge it becomes
        // x_acme_bridge_incident.
        assertEquals("u_incident_n", ImportSetUtils.buildWsName("incident", false, "global"));
        assertEquals("x_acme_bridge_incident", ImportSetUtils.buildWsName("incident", true, "x_acme_bridge"));
        // With its fourth argument false, ensureImportSetWs reports the missing service; with
        // true, the next call creates u_incident, which findImportSetWs then finds.
        Exception missing = assertThrows(Exception.class, () -> ImportSetUtils.ensureImportSetWs(server, "incident", true, false, "global"));
        assertTrue(missing.getMessage().contains("The Import Set Web Service u_incident required for migration"), missing.getMessage());
        assertEquals("u_incident", ImportSetUtils.ensureImportSetWs(server, "incident", true, true, "global"));
        assertEquals("u_incident", ImportSetUtils.findImportSetWs(server, "incident", true, "global"));
        assertEquals("x_acme_bridge", ImportSetUtils.getApplicationScope(server, "Acme Bridge"));

        String wsName = ScriptedWebServices.ensureSyncImportSetWs(server, "global", true);
        assertEquals("ITSMB:sync_import_set_ws_3.7.16", wsName);
    }
}
