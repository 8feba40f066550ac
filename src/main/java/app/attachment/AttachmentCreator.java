/*
 * Moves attachment payloads into the target server's queue table, taking items from a shared
 * pending list and sorting them into ready and failed queues. The three queues must be set through
 * the setters before processBatch, which otherwise throws; clearQueues drops them again. Each
 * processBatch call takes up to BATCH_SIZE pending items. Items already holding binary data, or
 * whose encoded text exceeds MAX_PAYLOAD, are uploaded one at a time. The rest are packed into one
 * bulk create, and any entries it rejects are retried as single inserts. On a connection failure,
 * unfinished items go back on pending and the exception is rethrown, except during the
 * single-insert retries.
 */
package app.attachment;

import data.Entry;
import logging.Logger;
import schema.FieldDefinition;

import dbquery.ImportTarget;
import dbquery.ServerConnectionException;
import dbquery.ServiceNowServer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AttachmentCreator {

    /**
     * Table that receives every attachment record, both in the bulk create and in the
     * single-insert retries.
     */
    private static final String QUEUE_TABLE = "ecc_queue";

    private static final String AGENT_FIELD = "agent";
    private static final String TOPIC_FIELD = "topic";
    private static final String NAME_FIELD = "name";
    private static final String SOURCE_FIELD = "source";
    private static final String PAYLOAD_FIELD = "payload";

    private static final String CREATOR_SOURCE_ID = "AttachmentCreator";
    private static final String CREATOR_ACTION_ID = "AttachmentCreator";

    public static final int BATCH_SIZE = 100;
    /**
     * Counted against totalPayload, which adds encoded characters for batched items and decoded
     * bytes for items uploaded on their own.
     */
    private static final int MAX_PAYLOAD = 5000000;

    /**
     * This order fixes the Entry value indices used in processBatch and addAttachmentRecord: 0
     * agent, 1 topic, 2 name, 3 source, 4 payload.
     */
    private static final String[] QUERY_FIELDS = new String[]{ AGENT_FIELD, TOPIC_FIELD, NAME_FIELD, SOURCE_FIELD, PAYLOAD_FIELD };

    private final String parentForm;
    private final ServiceNowServer server;
    private final List<FieldDefinition> fieldDefs;
    private final static List<String> FIELD_NAMES  = Arrays.asList(QUERY_FIELDS);

    private final Logger log;

    /**
     * A LinkedList because items are put back at the front (addFirst) as well as the back
     * (addLast).
     */
    private LinkedList<AttachmentItem> pending = null;
    private Queue<AttachmentItem> ready = null;
    private Queue<AttachmentItem> failed = null;

    private final ImportTarget createRequest;

    /**
     * Fetches the definitions of the five queue fields once and builds the bulk-create target from
     * them; any failure from the field cache propagates out of the constructor.
     */
    public AttachmentCreator(ServiceNowServer targetServer, String parentForm) throws Exception {

        // Get the field definitions once and hold for bulk injection of attachments
        fieldDefs = targetServer.getFieldCache().getFields(QUEUE_TABLE, FIELD_NAMES);
        this.parentForm = parentForm;
        this.server = targetServer;
        this.log = targetServer.getLogger();
        this.createRequest = new ImportTarget(QUEUE_TABLE, ImportTarget.TargetType.FORM, fieldDefs);
    }

    public void setPending(LinkedList<AttachmentItem> attachmentQueue) {
        this.pending = attachmentQueue;
    }

    public void setReady(Queue<AttachmentItem> attachmentQueue) {
        this.ready = attachmentQueue;
    }

    public void setFailed(Queue<AttachmentItem> attachmentQueue) {
        this.failed = attachmentQueue;
    }

    public void processBatch() throws Exception {

        if (pending == null || ready == null || failed == null) {
            throw new Exception("Attachment Creator Queues not initialised");
        }

        List<Entry> createData = new ArrayList<>(BATCH_SIZE);
        // Keyed by sourceAttachmentId, which is also set as each entry's reference id, so
        // bulk-create responses can be matched back to their items.
        Map<String, AttachmentItem> inProgressMap = new HashMap<>(BATCH_SIZE);

        int totalPayload = 0;
        int batchPayload = 0;

        // Ends after BATCH_SIZE iterations or once totalPayload reaches MAX_PAYLOAD; a discarded
        // null element also uses up one iteration.
        for (int i=0; i < BATCH_SIZE && totalPayload < MAX_PAYLOAD; i++){

            // Peek rather than poll, so an item that does not fit stays at the head for the next
            // call.
            AttachmentItem item = pending.peek();

            // A LinkedList can hold nulls: a null at the head of a non-empty list is dropped,
            // while an empty list ends the batch.
            if (item == null){
                if (pending.size() > 0) {
                    pending.poll();
                    continue;
                } else {
                    break;
                }
            }

            // Registered before any upload so that a connection failure requeues this item along
            // with the rest.
            inProgressMap.put(item.sourceAttachmentId, item);

            // Example: an item with 6,000,000 encoded characters exceeds 5,000,000, so it is
            // decoded and uploaded alone instead of joining the bulk batch.
            if (item.data == null && item.encodedData.length() > MAX_PAYLOAD) {
                // Too large for a batch payload, decode to binary and upload it on its own
                item.decodeData();
            }

            if (item.data != null) {
                try {
                    // Taking this out of the batch for now
                    pending.poll();
                    totalPayload += item.data.length;
                    String targetAttachmentID = uploadAttachment(item);
                    log.logFormat(Logger.LogLevel.DETAIL, "Large Attachment Migration[payload=%d]",item.data.length);
                    if (targetAttachmentID != null) {
                        item.markMigrated(targetAttachmentID);
                        ready.add(item);
                    } else{
                        item.markError("REST Web service returned success, but Attachment ID could not be found in response");
                        failed.add(item);
                    }
                    inProgressMap.remove(item.sourceAttachmentId);
                } catch (ServerConnectionException connectException) {
                    requeueInProgress(inProgressMap);
                    throw connectException;
                } catch (Exception ex) {
                    item.markError(ex.getMessage());
                    // remove returns the item itself, so the item is filed as failed and leaves
                    // the in-progress map in one step.
                    failed.add(inProgressMap.remove(item.sourceAttachmentId));
                }
            } else {
                // Example: with 4,000,000 already collected, a 2,000,000-character item would
                // reach 6,000,000, so the batch closes. The item was never polled and stays at the
                // head of pending. It is taken out of the map so a requeue cannot add it a second
                // time.
                if (totalPayload + item.encodedData.length() > MAX_PAYLOAD){
                    inProgressMap.remove(item.sourceAttachmentId);
                    break;
                }

                // Agent and topic carry the creator ids. Name packs "fileName:fileType", source
                // packs "parentForm:note", and payload holds the Base64 text.
                Entry entry = new Entry(FIELD_NAMES);
                entry.setValue(0, CREATOR_SOURCE_ID, 1);
                entry.setValue(1, CREATOR_ACTION_ID, 1);
                entry.setValue(2, String.format("%s:%s", item.fileName, item.fileType), 1);
                entry.setValue(3, String.format("%s:%s", this.parentForm, item.note), 1);
                entry.setValue(4, item.encodedData, 1);
                entry.setReferenceId(item.sourceAttachmentId);

                createData.add(entry);
                pending.poll();
                totalPayload += item.encodedData.length();
                // batchPayload counts only bulk entries and is used for the log line; totalPayload
                // also includes single uploads.
                batchPayload += item.encodedData.length();
            }
        }

        if (createData.size() > 0) {

            log.logFormat(Logger.LogLevel.DETAIL, "Attachment Data Migration - Start [%d records, payload=%d]", createData.size(), batchPayload);

            // Try to bulk create all of the attachments on the target instance. Entries that are not created are
            // then inserted one by one
            try {
                // After this call, each entry's response status and sys id are read below.
                server.bulkCreate(createData, createRequest);
            } catch (ServerConnectionException connectException) {
                 requeueInProgress(inProgressMap);
                 throw connectException;
            } catch (Exception ex) {
                // By this point, single uploads have already left the map, so only the batched
                // entries are failed here. The method then returns without checking entries one by
                // one.
                for (AttachmentItem item : inProgressMap.values()) {
                    log.log(String.format("Bulk Create Failure on table %s. Attachments were not migrated", QUEUE_TABLE), Logger.LogLevel.WARNING);
                    item.markError(ex.getMessage());
                    failed.add(item);
                }
                return;
            }

            LinkedList<Entry> failures = new LinkedList<>();

            // Check to see if the bulk insert was successful and if not place the item on a failed list
            for (Entry entry : createData) {

                AttachmentItem item = inProgressMap.get(entry.getReferenceId());

                // Any status other than CREATED is retried below with a single insert.
                switch (entry.getResponse().getStatus()) {
                    case CREATED:
                        ready.add(item);
                        item.markMigrated(entry.getSysId());
                        inProgressMap.remove(item.sourceAttachmentId);
                        if (log.isDetailEnabled()) log.log(String.format("Attachment %s added to entry %s", item.fileName, item.targetId), Logger.LogLevel.DETAIL);
                        break;
                    default:
                        failures.add(entry);
                }
            }

            // Try to add the failed attachments to their individual records
            if (failures.size() > 0) {
                for (Entry entry : failures) {

                    // Removing the item here empties the map as each retry completes.
                    AttachmentItem item = inProgressMap.remove(entry.getReferenceId());

                    // Add the attachment data to the ECC Queue one entry at a time
                    try {
                        this.addAttachmentRecord(entry);
                        item.markMigrated(entry.getSysId());
                        ready.add(item);
                    } catch (ServerConnectionException connectException) {
                        // On a connection failure the item goes to the front of pending, and the
                        // loop continues with the remaining failures instead of rethrowing.
                        pending.addFirst(item);
                    } catch (Exception ex) {
                        item.markError(ex.getMessage());
                        failed.add(item);
                    }
                }
            }
        }
    }

    /**
     * Inserts the same entry with the cached field definitions. Exceptions reach the retry loop,
     * which files the item as ready, failed or requeued.
     */
    private void addAttachmentRecord(Entry entry) throws Exception {

        this.server.insertRecord(QUEUE_TABLE, entry, this.fieldDefs);

        // Values 2 and 3 are the name ("fileName:fileType") and source ("parentForm:note") fields.
        if (log.isDetailEnabled()) log.logFormat(Logger.LogLevel.DETAIL, "Attachment %s added to entry %s", entry.getValue(2), entry.getValue(3));
    }

    /**
     * Appends only items not already marked as errors to the tail of pending; the map is cleared
     * either way.
     */
    private void requeueInProgress(Map<String, AttachmentItem> inProgressMap) {

        for(AttachmentItem item : inProgressMap.values()) {
            if(!item.hasError()) {
                pending.addLast(item);
            }
        }
        inProgressMap.clear();
    }

    public void clearQueues(){
        pending = null;
        ready = null;
        failed = null;
    }

    /**
     * URL-encodes the file name as UTF-8, then sends the decoded bytes to parentForm with the
     * item's note. A null return is treated by processBatch as a failure.
     */
    private String uploadAttachment(final AttachmentItem item) throws Exception {

        String targetAttachmentID = this.server.uploadAttachment(this.parentForm, item.note,
                URLEncoder.encode(item.fileName,"UTF-8"), item.fileType, item.data);

        if (log.isDetailEnabled()) log.logFormat(Logger.LogLevel.DETAIL, "Attachment %s added to entry %s", targetAttachmentID, item.note);

        return targetAttachmentID;
    }
}
