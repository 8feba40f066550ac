/*
 * Tests the attachment pipeline's stages against a local ServiceNow instance loaded from
 * servicenow.xml and a Remedy server whose data file is named through a system property. Every
 * worker shares three queues owned by the test: items are taken from pending and end up in ready
 * or in failed. Several cases cut the connection mid-run and check the order in which items return
 * to pending. The lookups produce items, the fetcher and retriever fill in their data, and the
 * creator attaches them to target records. The migrator moves a record's attachments in one
 * scripted web service call, and the last case builds a lookup from a form mapping whose fields
 * must be attachment fields.
 */
package app.attachment;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.ConnectParameters.ConnectionRole;
import app.connection.ConnectionContext;
import app.connection.DataManagerDef;
import app.connection.RemedyConnection;
import app.connection.ServiceNowConnection;
import com.bmc.arsys.api.ARServerUser;
import data.DataSet;
import data.Entry;
import dbquery.ApiServer;
import dbquery.ScriptedWebServices;
import dbquery.ServiceNowServer;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import servicenow.StandInInstance;
import dbquery.ServerConnectionException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import schema.FieldDefinition;

/** The attachment workers and their queues against the Remedy and ServiceNow stand-ins. */
class AttachmentMigrationTest {

    /**
     * Record ids of two incidents and of one attachment in the instance's data file; the tests
     * only compare them as strings.
     */
    static final String PRINTER_JAM = "9d385017c611228701d22104cc95c371";
    static final String MAIL_DOWN = "e8caedcbc0a80164017df472f39eaed1";
    static final String JAM_TXT = "a1b2c3d4e5f60718293a4b5c6d7e8f90";

    StandInInstance instance;
    ServiceNowServer snow;
    /**
     * pending is a LinkedList, so the connection-loss cases can compare its exact order through
     * List.copyOf once items have been put back.
     */
    LinkedList<AttachmentItem> pending = new LinkedList<>();
    Queue<AttachmentItem> ready = new ArrayDeque<>();
    Queue<AttachmentItem> failed = new ArrayDeque<>();

    /**
     * The Remedy data property must be set before any Remedy connection opens. Each test gets a
     * freshly started instance, so rows a test adds to its tables do not reach the next one, and
     * the client reads the URL from the running instance.
     */
    @BeforeEach
    void startInstance() throws Exception {
        System.setProperty(ARServerUser.DATA_PROPERTY, "stubs/data/arserver.xml");
        instance = new StandInInstance(0, new File("stubs/data/servicenow.xml"));
        instance.start();
        snow = new ServiceNowServer(new Logger(Logger.LogLevel.ERROR, System.err));
        snow.configure(instance.getUrl(), "admin", "admin");
    }

    /**
     * Runs after every test, including those that stop the instance themselves to cut the
     * connection.
     */
    @AfterEach
    void stopInstance() {
        instance.stop();
    }

    /**
     * Wires one worker to the shared queues, so assertions can inspect where it moved each item.
     */
    void queues(QueueWorker worker) {
        worker.setPending(pending);
        worker.setReady(ready);
        worker.setFailed(failed);
    }

    /**
     * The map pairs caller_id with the u_photo image field. For the first record the lookup yields
     * the real file, then a skipped placeholder named after the image field it has no image for,
     * and then one item for the second record.
     */
    @Test
    void findsTheParentsAttachmentsAndPlaceholdersForMissingImages() throws Exception {
        AttachmentInfoLookup lookup = new AttachmentInfoLookup(snow, "incident", Map.of("caller_id", "u_photo"), true, false);
        lookup.setEntryIds(List.of(PRINTER_JAM, MAIL_DOWN));
        AttachmentItem jam = lookup.nextAttachment();
        assertEquals("jam.txt", jam.fileName);
        assertEquals(JAM_TXT, jam.sourceAttachmentId);
        assertEquals(21.0, jam.fileSize);
        assertFalse(jam.image);
        AttachmentItem placeholder = lookup.nextAttachment();
        assertTrue(placeholder.skip);
        assertEquals("u_photo", placeholder.fileName);
        assertEquals(PRINTER_JAM, placeholder.sourceEntryId);
        assertEquals(MAIL_DOWN, lookup.nextAttachment().sourceEntryId);
        assertTrue(lookup.isExhausted());

        // a batch whose attachment records fill more than a page is read page by page
        for (int i = 0; i <= AttachmentInfoLookup.pageSize; i++) {
            instance.table("sys_attachment").add(new HashMap<>(Map.of("sys_id", "log" + i, "table_name", "incident",
                    "table_sys_id", MAIL_DOWN, "file_name", "log" + i + ".txt", "content_type", "text/plain", "size_bytes", "1")));
        }
        // Setting the ids again restarts the lookup after it reported itself exhausted above.
        lookup.setEntryIds(List.of(MAIL_DOWN));
        int found = 0;
        while (lookup.nextAttachment() != null) {
            found++;
        }
        assertEquals(AttachmentInfoLookup.pageSize + 2, found);
    }

    /**
     * ensureGetAttachmentWs installs the scripted web service the fetcher calls. Of the three
     * pending items, only the 21-byte file reaches ready with its decoded text intact. The
     * 2e6-byte file fails on size, the unknown "gone" id fails for having no data, and the
     * returned count is 1.
     */
    @Test
    void fetchesServiceNowDataInBatchesAndFailsOversizeItems() throws Exception {
        ScriptedWebServices.ensureGetAttachmentWs(snow, "global", true);
        AttachmentDataFetcher fetcher = new AttachmentDataFetcher(snow, 1);
        queues(fetcher);
        pending.add(new AttachmentItem(null, PRINTER_JAM, PRINTER_JAM, JAM_TXT, 0, "jam.txt", "text/plain", null, 21.0, false));
        pending.add(new AttachmentItem(null, PRINTER_JAM, PRINTER_JAM, "big", 0, "big.iso", "application/x-iso", null, 2e6, false));
        pending.add(new AttachmentItem(null, PRINTER_JAM, PRINTER_JAM, "gone", 0, "gone.txt", "text/plain", null, 5.0, false));
        assertEquals(1, fetcher.processBatch());
        assertEquals("Paper stuck in tray 2", new String(Base64.getDecoder().decode(ready.poll().encodedData)));
        assertEquals("Attachment too large for migration", failed.poll().getErrorMessage());
        assertEquals("No data found for this attachment", failed.poll().getErrorMessage());

        // a lost connection on a direct download puts back the items polled before it
        AttachmentDataFetcher large = new AttachmentDataFetcher(snow, 10);
        queues(large);
        AttachmentItem small = new AttachmentItem(null, PRINTER_JAM, PRINTER_JAM, JAM_TXT, 0, "jam.txt", "text/plain", null, 21.0, false);
        AttachmentItem direct = new AttachmentItem(null, PRINTER_JAM, PRINTER_JAM, "direct", 0, "direct.iso", "application/x-iso", null, 3e6, false);
        pending.addAll(List.of(small, direct));
        instance.stop();
        assertThrows(ServerConnectionException.class, large::processBatch);
        assertEquals(List.of(direct, small), List.copyOf(pending));
    }

    /**
     * processBatch is expected to report 2 for three items. The first entry's jam.txt reaches
     * ready and the other two fail, the 3e6-byte one on size; the second failure's message is not
     * asserted.
     */
    @Test
    void retrievesRemedyAttachmentData() throws Exception {
        ApiServer remedy = new ApiServer(new Logger(Logger.LogLevel.ERROR, System.err));
        remedy.connectToServer("remedy.local", "Demo", "secret", 0);
        AttachmentDataRetriever retriever = new AttachmentDataRetriever(remedy, "HPD:Help Desk", 1);
        queues(retriever);
        pending.add(new AttachmentItem(null, "000000000000001", "000000000000001", "1", 536870913, "jam.txt", "text/plain", null, 21.0, false));
        pending.add(new AttachmentItem(null, "000000000000002", "000000000000002", "2", 536870913, "none.txt", "text/plain", null, 10.0, false));
        pending.add(new AttachmentItem(null, "000000000000001", "000000000000001", "3", 536870913, "big.iso", "text/plain", null, 3e6, false));
        assertEquals(2, retriever.processBatch());
        assertEquals("Paper stuck in tray 2", new String(Base64.getDecoder().decode(ready.poll().encodedData)));
        assertEquals(2, failed.size());
        assertTrue(failed.stream().anyMatch(i -> "Attachment too large for migration".equals(i.getErrorMessage())));
    }

    @Test
    void createsAttachmentsOnTheTargetInBulkAndLargeOnesDirectly() throws Exception {
        // AttachmentItem.note carries the sys_id of the target record, as the count of
        // sys_attachment rows for MAIL_DOWN shows. The large item holds raw bytes through setData
        // and the small one Base64 text, and processBatch is called twice before both are checked
        // in ready.
        AttachmentCreator creator = new AttachmentCreator(snow, "incident");
        creator.setPending(pending);
        creator.setReady(ready);
        creator.setFailed(failed);
        AttachmentItem small = new AttachmentItem(null, "src1", "src1", "s1", 0, "note.txt", "text/plain", null, 5.0, false);
        small.note = MAIL_DOWN;
        small.setEncodedData(Base64.getEncoder().encodeToString("hello".getBytes()));
        AttachmentItem large = new AttachmentItem(null, "src2", "src2", "s2", 0, "large.bin", "application/octet-stream", null, 6e6, false);
        large.note = MAIL_DOWN;
        large.setData(new byte[6_000_000]);
        pending.add(large);
        pending.add(small);
        creator.processBatch();
        creator.processBatch();
        assertEquals(2, ready.size());
        assertTrue(failed.isEmpty());
        assertNotNull(small.targetId);
        assertEquals(2, instance.table("sys_attachment").stream().filter(a -> MAIL_DOWN.equals(a.get("table_sys_id"))).count());

        // a record the target can't insert in a bulk create fails alone, once; the others are attached once each
        AttachmentItem before = item("src3", "before.txt", MAIL_DOWN);
        AttachmentItem orphan = item("src4", "orphan.txt", "missing");
        AttachmentItem after = item("src5", "after.txt", MAIL_DOWN);
        ready.clear();
        pending.addAll(List.of(before, orphan, after));
        assertDoesNotThrow(creator::processBatch);
        assertEquals(List.of(before, after), List.copyOf(ready));
        assertEquals(List.of(orphan), List.copyOf(failed));
        assertEquals(4, instance.table("sys_attachment").stream().filter(a -> MAIL_DOWN.equals(a.get("table_sys_id"))).count());

        // a bulk create that loses the connection puts its batch back, and not the item that did not fit it
        AttachmentItem next = item("src6", "next.txt", MAIL_DOWN);
        AttachmentItem wide = item("src7", "wide.txt", MAIL_DOWN);
        wide.setEncodedData("A".repeat(4_999_999));
        failed.clear();
        pending.addAll(List.of(next, wide));
        instance.stop();
        assertThrows(ServerConnectionException.class, creator::processBatch);
        assertEquals(List.of(wide, next), List.copyOf(pending));
        assertTrue(failed.isEmpty());
    }

    /**
     * Builds a 5-byte text item bound to the given target record, with the Base64 of the file
     * name's bytes as its content.
     */
    static AttachmentItem item(String id, String fileName, String record) {
        AttachmentItem item = new AttachmentItem(null, id, id, id, 0, fileName, "text/plain", null, 5.0, false);
        item.note = record;
        item.setEncodedData(Base64.getEncoder().encodeToString(fileName.getBytes()));
        return item;
    }

    /**
     * huge.bin is 1,100,000 bytes and serves as the oversize file. ws is the name of the scripted
     * migrate service, built from the application scope, service name and version.
     */
    @Test
    void migratesAttachmentsOnTheServerAndReportsOversizeFiles() throws Exception {
        ScriptedWebServices.ensureMigrateAttachmentsWs(snow, "global", "global", true);
        String ws = ScriptedWebServices.buildWsName(ScriptedWebServices.getApplicationScope(snow, "global"),
                ScriptedWebServices.MIGRATE_ATTACHMENTS_NAME, ScriptedWebServices.MIGRATE_ATTACHMENTS_VERSION);
        snow.uploadAttachment("incident", PRINTER_JAM, "huge.bin", "application/octet-stream", new byte[1_100_000]);
        AttachmentMigrator migrator = new AttachmentMigrator(snow, snow, "incident", "incident", true, "", "", 1);
        Entry entry = new Entry(List.of("number"));
        entry.setSourceSysId(PRINTER_JAM);
        entry.setTargetSysId(MAIL_DOWN);
        entry.setHasAttachments(true);

        // the record's image goes to the paired image field, bytes intact; plain files only when asked
        instance.table("sys_attachment").add(new HashMap<>(Map.of("sys_id", "photo1", "table_name", "ZZ_YYincident",
                "table_sys_id", PRINTER_JAM, "file_name", "u_photo", "content_type", "image/png", "size_bytes", "4")));
        instance.table("sys_attachment_doc").add(new HashMap<>(Map.of("sys_attachment", "photo1",
                "data", Base64.getEncoder().encodeToString(new byte[]{1, 2, 3, 4}))));
        AttachmentMigrator images = new AttachmentMigrator(snow, snow, "incident", "incident", false, "u_photo", "u_avatar", 1);
        images.initBatch(ws, List.of(entry));
        images.migrateBatch();
        assertEquals(1, images.getCreateCount());
        String copied = instance.table("sys_attachment").stream().filter(a -> "ZZ_YYincident".equals(a.get("table_name"))
                && MAIL_DOWN.equals(a.get("table_sys_id")) && "u_avatar".equals(a.get("file_name"))).findFirst().get().get("sys_id");
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Base64.getDecoder().decode(instance.table("sys_attachment_doc").stream()
                .filter(d -> copied.equals(d.get("sys_attachment"))).findFirst().get().get("data")));

        // With plain files enabled, the run returns 1, ends COMPLETE, creates one attachment, and
        // stores the size error for huge.bin on the entry. Running the same entry again is
        // expected to count one skip.
        migrator.initBatch(ws, List.of(entry));
        assertEquals(1, migrator.migrateBatch());
        assertEquals(AttachmentMigrator.MigrationStatus.COMPLETE, migrator.getStatus());
        assertEquals(1, migrator.getCreateCount());
        assertEquals(0, migrator.getLastIndex());
        assertEquals("The File huge.bin is too large for migration", entry.getError());
        migrator.initBatch(ws, List.of(entry));
        migrator.migrateBatch();
        assertEquals(1, migrator.getSkipCount());
    }

    /**
     * With attachment mode 2, the lookup matches each imported target entry to its source entry by
     * reference id. It yields the one file in the Attachment field, with its field id and type,
     * and then null. Mode 1 with a non-attachment field name makes the constructor itself throw.
     */
    @Test
    void findsTheFormMappingsRemedyAttachmentFields() throws Exception {
        ConnectionContext project = new ConnectionContext();
        RemedyConnection source = new RemedyConnection(project, "remedy.local", "Demo", "secret", "0");
        project.setConnection(ConnectionRole.SOURCE, source);
        project.connect(ConnectionRole.SOURCE);
        project.setConnection(ConnectionRole.TARGET, new ServiceNowConnection(project, instance.getUrl(), "admin", "admin"));
        project.connect(ConnectionRole.TARGET);
        DataManagerDef dmd = new DataManagerDef("Incidents", "HPD:Help Desk", "incident");
        project.getMappingService().add(dmd);
        dmd.setAttachmentMode(2);

        ApiServer remedy = (ApiServer) project.getSourceServer().getServer();
        LinkedHashMap<String, FieldDefinition> fields = new LinkedHashMap<>();
        fields.put("Attachment", project.getSourceServer().getField("HPD:Help Desk", "Attachment"));
        DataSet sourceData = remedy.fetchEntries(project.getSourceServer().getForm("HPD:Help Desk"), null, 0, 10, fields);
        DataSet targetData = new DataSet(List.of("number"), 2);
        for (Entry src : sourceData) {
            Entry target = new Entry(List.of("number"));
            target.setReferenceId(src.getKey());
            target.setImported(true);
            targetData.add(target);
        }
        AttachmentLookup lookup = new AttachmentLookup(dmd);
        lookup.setDataSets(sourceData, targetData);
        AttachmentItem item = lookup.nextAttachment();
        assertEquals("jam.txt", item.fileName);
        assertEquals(536870913, item.fieldId);
        assertEquals("000000000000001", item.attachmentEntryId);
        assertEquals("text/txt", item.fileType);
        assertNull(lookup.nextAttachment());

        dmd.setAttachmentMode(1);
        dmd.getAttachmentOptions().getFieldNames().add("Status");
        Exception notAttachment = assertThrows(Exception.class, () -> new AttachmentLookup(dmd));
        assertEquals("Field Status on form HPD:Help Desk is not an Attachment Field", notAttachment.getMessage());
    }
}
